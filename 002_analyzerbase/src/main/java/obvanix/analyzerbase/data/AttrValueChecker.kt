/*
 * Contract for a single-value test on a string attribute value.
 */
package obvanix.analyzerbase.data

interface AttrValueChecker {
    fun checkAttrValue(value1: String): Boolean
}
