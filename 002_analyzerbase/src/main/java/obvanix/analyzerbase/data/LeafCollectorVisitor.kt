/*
 * Appends visited leaf elements to out; non-leaf elements are skipped.
 */
package obvanix.analyzerbase.data

class LeafCollectorVisitor(private val out: MutableList<Element>) : TraverseVisitor {
    override fun visit(e: Element) {
        if (e.isLeaf)
            out.add(e)
    }
}
