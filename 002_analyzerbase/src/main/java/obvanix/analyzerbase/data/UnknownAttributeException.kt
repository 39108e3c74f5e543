/*
 * Exception that keeps the list of unknown attribute names and, when built with three arguments,
 * also the set of known names.
 */
package obvanix.analyzerbase.data

import obvanix.analyzerbase.util.Util

class UnknownAttributeException : Exception {
    private var unknownAttributes: List<String>? = null
    private var attributeNames: HashSet<String>? = null

    constructor(string: String, unknownAttributes: List<String>, attributeNames: HashSet<String>) : super(string) {
        this.unknownAttributes = unknownAttributes
        this.attributeNames = attributeNames
    }

    /**
     * Builds its message by joining the names with ", "; attributeNames stays null.
     */
    constructor(unknown: List<String>) :
            super("Unknown attribute: " + Util.joinList(unknown, ", "))

    {
        this.unknownAttributes = unknown
    }
}
