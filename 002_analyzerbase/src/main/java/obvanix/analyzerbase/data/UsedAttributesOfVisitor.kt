/*
 * Adds to usedOnes each of attributeNames that occurs in a visited element's attributes; elements
 * with null elemAttrs match nothing.
 */
package obvanix.analyzerbase.data

class UsedAttributesOfVisitor(private val attributeNames: Collection<String>, private val usedOnes: MutableSet<String>) : TraverseVisitor {
    override fun visit(e: Element) {
        for (attrName in attributeNames) {
            if (e.elemAttrs?.containsKey(attrName) == true) {
                usedOnes.add(attrName)
            }
        }
    }
}
