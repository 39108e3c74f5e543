/*
 * Adds a visited element whose name matches elementName to the caller's output list, then throws.
 */
package obvanix.analyzerbase.data

class FirstElementByNameVisitor internal constructor(
    private val elementName: String,
    private val output: ArrayList<Element>
) : TraverseVisitor {

    override fun visit(e: Element) {
        if (e.nameEquals(elementName)) {
            output.add(e)
            // The exception leaves visit at once, so callers must catch it.
            throw StoppedTraversingException()
        }
    }
}
