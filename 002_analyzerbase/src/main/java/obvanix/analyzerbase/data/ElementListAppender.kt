package obvanix.analyzerbase.data

/**
 * Appends every element it receives to the shared list it was built with.
 */
class ElementListAppender(val res: ArrayList<obvanix.analyzerbase.data.Element>) :
	(obvanix.analyzerbase.data.Element) -> Unit {
	override fun invoke(it: obvanix.analyzerbase.data.Element) {
		res.add(it)
	}


}
