/*
 * Per-element callback; a thrown StoppedTraversingException propagates out of RootElement's
 * traversal.
 */
package obvanix.analyzerbase.data

interface TraverseVisitor {
    @Throws(StoppedTraversingException::class)
    fun visit(e: Element)
}
