/*
 * Adds each visited element that is a leaf to finalTargetNodes, in visit order.
 */
package obvanix.analyzerbase.data

class FinalTargetCollector(private val finalTargetNodes: ArrayList<Element>) : TraverseVisitor {
    override fun visit(e: Element) {
        if (e.isLeaf) {
            finalTargetNodes.add(e)
        }
    }
}
