/*
 * Abstract traverser whose subclasses must supply the next path string and run a MapVisitor over
 * node attribute maps.
 */
package obvanix.analyzerbase.data

abstract class ElemTraverser {
	abstract fun nextPath(): String

	abstract fun traverseNodesAttrMapFilter(mapVisitor: MapVisitor)
}
