/*
 * Adds dependencies to e from the outgoing associations of visited elements. Each target outside
 * globalUserElement is mapped by elementGraphModel to that element or an ancestor, taking first of
 * the result. A new association of the same type is created when that element is not already in
 * ancs.
 */
package obvanix.analyzerbase.data

class AppendDependenciesVisitor(private val globalUserElement: Element,
                                private val elementGraphModel: ElementGraphModel,
                                private val ancs: MutableList<Element>,
                                private val e: Element) : TraverseVisitor {
    override fun visit(globalInnerUserElement: Element) {
        globalInnerUserElement.outgoing?.let { eas ->
            for (globalEa in eas) {
                val toAncs = globalEa.to!!.fetchAncestorElementsWithoutRoot()
                // Targets that have globalUserElement among their ancestors are skipped.
                if (!toAncs.contains(globalUserElement)) {
                    elementGraphModel.getElementOrAncestor(globalEa.to!!, toAncs)?.first?.let { targetGP ->
                        if (!ancs.contains(targetGP)) {
                            // New dependency found
                            SElementAssociation(e, targetGP, globalEa.type).initElems()
                        }
                    }
                }
            }
        }
    }
}
