/*
 * Walks every element of the model and hands each element's attribute map to the visitor,
 * remembering that element so nextPath can report its path.
 */
package obvanix.analyzerbase.data

/**
 * Traverses ElementGraphModel elements
 */
class ElementGraphModelElemTraverser(private val model: GraphModelInterface) : ElemTraverser() {

    private var current: Element? = null

    override fun nextPath(): String {
        // Throws if called before any element has been visited, because current is still null.
        return current!!.buildPath()
    }

    override fun traverseNodesAttrMapFilter(mapVisitor: MapVisitor) {
        for (elem in (model as ElementGraphModel).getElementIterator()) {
            current = elem
            mapVisitor.visit(elem.elemAttrs)
        }
    }
}
