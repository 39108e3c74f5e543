/*
 * Callback that receives an element together with its counterpart from a second model.
 */
package obvanix.analyzerbase.data

interface TwoModelsTraversing {
    @Throws(StoppedTraversingException::class)
    fun visit(e: Element, tElement: Element)
}
