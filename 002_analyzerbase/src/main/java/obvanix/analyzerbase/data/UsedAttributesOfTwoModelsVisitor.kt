/*
 * Adds to usedOnes each name in attributeNames found in the attributes of tElement. The parameter
 * e is not read, and the set collapses repeats across visits.
 */
package obvanix.analyzerbase.data

class UsedAttributesOfTwoModelsVisitor(private val attributeNames: Collection<String>, private val usedOnes: MutableSet<String>) : TwoModelsTraversing {
    override fun visit(e: Element, tElement: Element) {
        for (attrName in attributeNames) {
            if (tElement.elemAttrs?.containsKey(attrName) == true) {
                usedOnes.add(attrName)
            }
        }
    }
}
