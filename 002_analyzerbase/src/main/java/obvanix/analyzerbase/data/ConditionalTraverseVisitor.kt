/*
 * Declares a callback that visits one Element, returns a Boolean and is declared to throw
 * StoppedTraversingException.
 */
package obvanix.analyzerbase.data

interface ConditionalTraverseVisitor {
	@Throws(StoppedTraversingException::class)
	fun visit(e: Element): Boolean
}
