/*
 * Groups the paths of visited elements whose name contains filter under that name in m. Two
 * matching elements named Foo give m["Foo"] a two-path list in visit order.
 */
package obvanix.analyzerbase.data

class DuplicateNameVisitor(private val filter: String, private val m: MutableMap<String, MutableList<String>>) : TraverseVisitor {
    override fun visit(e: Element) {
        if (e.name.contains(filter)) {
            if (m.containsKey(e.name)) {
                m[e.name]!!.add(e.buildPath())
            } else {
                val newlist = ArrayList<String>()
                newlist.add(e.buildPath())
                m[e.name] = newlist
            }
        }
    }
}
