/*
 * Function object that resolves partialPath from each Element it receives via
 * recurseWithPartialPath and returns that call's possibly null result.
 */
package obvanix.analyzerbase.data

class PartialPathResolver(val partialPath: String) : (Element) -> Element? {
	override fun invoke(c: Element): Element? {
		return c.recurseWithPartialPath(partialPath)
	}


}
