package obvanix.analyzerbase.graphalgo

import obvanix.analyzerbase.data.Element

/**
 * Counts how many times an element is discovered.
 */
class OccurrenceElement(parent: Element, n: String) : Element(parent, n) {

    /**
     * Starts at 1 because the first creation already counts as one occurrence.
     */
    internal var n = 1

    fun occurrence(): Int {
        return n
    }

    fun increase() {
        n++
    }

}
