package obvanix.analyzerbase.graphalgo

import obvanix.analyzerbase.data.SElementAssociation

/**
 * Dependency that counts how many times it occurs.
 */
class OccurrenceSElementAssociation(
        x: OccurrenceElement,
        y: OccurrenceElement,
        deptype: String) : SElementAssociation(x, y, deptype) {

    /**
     * Starts at 1, counting the creation itself; the factory increments it on each repeat.
     */
    internal var n = 1

    fun occurrence(): Int {
        return n
    }

}
