package obvanix.analyzerbase.data

/**
 * Binds a partial path so each element can be asked to resolve it; a null result means no match
 * under that element.
 */
class PartialPathResolver(val n: String) : (obvanix.analyzerbase.data.Element) -> obvanix.analyzerbase.data.Element? {
	override fun invoke(c: obvanix.analyzerbase.data.Element): Element? {
		return c.recurseWithPartialPath(n)
	}


}
