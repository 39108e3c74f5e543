/*
 * Appends visited non-leaf elements to out, the complement of leaf collection.
 */
package obvanix.analyzerbase.data

class ParentCollectorVisitor(private val out: MutableList<Element>) : TraverseVisitor {
    override fun visit(e: Element) {
        if (!e.isLeaf)
            out.add(e)
    }
}
