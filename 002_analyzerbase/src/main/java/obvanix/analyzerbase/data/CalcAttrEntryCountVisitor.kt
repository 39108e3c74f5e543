/*
 * Sums attribute entry counts of visited elements into attributeCount[0]; elements with null
 * elemAttrs add nothing.
 */
package obvanix.analyzerbase.data

class CalcAttrEntryCountVisitor(private val attributeCount: IntArray) : TraverseVisitor {
    override fun visit(e: Element) {
        if (e.elemAttrs != null) {
            attributeCount[0] = attributeCount[0] + e.elemAttrs!!.size
        }
    }
}
