/*
 * Accepts an element only when it has attr, operator is "=", and its value equals value exactly;
 * any other operator rejects.
 */
package obvanix.analyzerbase.data

class AttributeValueFilter(private val attr: String, private val operator: String, private val value: String) : SElementFilter {
    override fun filter(e: Element): Boolean {
        if (e.containsAttribute(attr) && operator == "=") {
            return e.fetchAttrValue(attr) == value
        }
        return false
    }
}
