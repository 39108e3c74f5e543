/*
 * Contract for a typed dependency between two node paths. It gives its count and its endpoint
 * paths, either whole or cut to a detail level, holds its own attributes, and looks up endpoint
 * attributes through a model.
 */
package obvanix.analyzerbase.data

interface ISElementAssociation {
    fun fetchToLevelCount(): Int
    fun fetchFromLevelCount(): Int
    fun fetchFromPath(): String
    fun fetchToPath(): String
    fun fetchType(): String
    fun fetchUsedElementAttribute(a: String, model: GraphModelInterface): String?
    fun toContains(s: String): Boolean
    fun toContainsElementEndingWith(s: String): Boolean
    fun fetchCount(): Int
    fun addAttribute(a: String, v: String, tempModel: GraphModelInterface?)
    fun toHumanString(): String
    fun hasAttribute(attr: String): Boolean
    fun fetchAttribute(aName: String): String?
    fun fetchFromPath(detail: Int): String
    fun fetchToPath(detail: Int): String
}
