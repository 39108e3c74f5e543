/*
 * Function object that appends each Element it is invoked with to the supplied list, so results
 * build up in the caller's list.
 */
package obvanix.analyzerbase.data

class ElementListAppender(val res: ArrayList<Element>) :
	(Element) -> Unit {
	override fun invoke(it: Element) {
		res.add(it)
	}


}
