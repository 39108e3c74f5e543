/*
 * Contract for deciding whether one attribute value matches another string.
 */
package obvanix.analyzerbase.data

interface AttrValueComparator {
    fun attrValueMatches(value1: String, compareTo: String): Boolean
}
