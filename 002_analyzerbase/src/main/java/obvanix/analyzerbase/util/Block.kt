/*
 * Holds a piece of text and a flag marking whether it is a code block.
 */
package obvanix.analyzerbase.util

class Block(
        internal var text: String, isCodeBlock: Boolean
) {
    internal var isCodeBlock: Boolean = false

    init {
        this.text = text
        this.isCodeBlock = isCodeBlock
    }
}
