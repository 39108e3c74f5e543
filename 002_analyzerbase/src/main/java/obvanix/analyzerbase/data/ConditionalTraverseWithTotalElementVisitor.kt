package obvanix.analyzerbase.data

/**
 * Same as ConditionalTraverseVisitor, but each call also receives the element the traversal is
 * running over.
 */
interface ConditionalTraverseWithTotalElementVisitor {
	@Throws(StoppedTraversingException::class)
	fun visit(element: obvanix.analyzerbase.data.Element, totalElement: obvanix.analyzerbase.data.Element): Boolean
}
