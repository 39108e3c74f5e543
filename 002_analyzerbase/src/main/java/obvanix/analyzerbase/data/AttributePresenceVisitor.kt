/*
 * Sets has[0] when a visited element carries attribute first, then throws
 * StoppedTraversingException; the flag is written first, so the result outlives the throw.
 */
package obvanix.analyzerbase.data

class AttributePresenceVisitor(private val first: String, private val has: BooleanArray) : TraverseVisitor {
    override fun visit(e: Element) {
        if (e.containsAttribute(first)) {
            has[0] = true
            throw StoppedTraversingException()
        }
    }
}
