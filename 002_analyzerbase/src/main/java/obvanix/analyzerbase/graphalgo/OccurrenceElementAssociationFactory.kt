/*
 * Returns the edge of the given type from x to y, and reuses an existing one from x.outgoing,
 * counting it up, instead of creating a duplicate.
 */
package obvanix.analyzerbase.graphalgo

/**
 * Increases the association value with the number of occurrences (word association).
 */
class OccurrenceElementAssociationFactory {

    fun createOrGet(x: OccurrenceElement, y: OccurrenceElement, deptype: String): OccurrenceSElementAssociation {
        if (x.outgoing != null) {
            for (e in x.outgoing!!) {
                // Both ends are matched by identity and the type by string equality. The cast
                // throws if a matching edge is of another class.
                if (e.from === x && e.to === y && e.fetchType() == deptype) {
                    val oe = e as OccurrenceSElementAssociation
                    oe.n++
                    return oe
                }
            }
        }
        // A new edge starts with a count of 1.
        val ea = OccurrenceSElementAssociation(x, y, deptype)
        ea.initElems()
        return ea
    }

}
