/*
 * Appends all outgoing associations of each visited element to eas, keeping duplicates and visit
 * order.
 */
package obvanix.analyzerbase.data

class CollectOutgoingVisitor(
        private val eas: ArrayList<SElementAssociation>
) : TraverseVisitor {
    override fun visit(e: Element) {
        if (e.outgoing != null) {
            eas.addAll(e.outgoing!!)
        }
    }
}
