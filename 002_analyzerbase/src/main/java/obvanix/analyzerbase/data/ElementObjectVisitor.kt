/*
 * Visitor receiving an element and a value, returning a result; may stop traversal.
 */
package obvanix.analyzerbase.data

interface ElementObjectVisitor {
    @Throws(StoppedTraversingException::class)
    fun visit(e: Element, i: Any): Any
}
