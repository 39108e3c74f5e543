/*
 * Declares a visit callback that takes an Element plus a totalElement, returns a Boolean and may
 * throw StoppedTraversingException.
 */
package obvanix.analyzerbase.data

interface ConditionalTraverseWithTotalElementVisitor {
	@Throws(StoppedTraversingException::class)
	fun visit(element: Element, totalElement: Element): Boolean
}
