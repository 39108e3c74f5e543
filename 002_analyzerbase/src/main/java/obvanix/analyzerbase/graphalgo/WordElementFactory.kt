/*
 * Keeps one OccurrenceElement for each exact word string under a fixed parent and counts how often
 * each word is requested.
 */
package obvanix.analyzerbase.graphalgo

import java.util.HashMap
import obvanix.analyzerbase.data.Element

/**
 * Small helper class to create unique word elements and count their occurrences.
 */
class WordElementFactory(private val parent: Element) {
    private val elementMap = HashMap<String, OccurrenceElement>()

    /**
     * Returns the live map rather than a copy, so later createOrGet calls show up in it.
     */
    fun getElements(): Map<String, OccurrenceElement> {
        return elementMap
    }

    /**
     * The first request for "user" creates the element with occurrence 1, and a second request
     * returns the same element with occurrence 2. Keys are case-sensitive.
     */
    fun createOrGet(n: String): OccurrenceElement {
        if (elementMap.containsKey(n)) {
            val e = elementMap[n]
            e!!.increase()
            return e
        }
        val e = OccurrenceElement(parent, n)
        elementMap[n] = e
        return e
    }
}
