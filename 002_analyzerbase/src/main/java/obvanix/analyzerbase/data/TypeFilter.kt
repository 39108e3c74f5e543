/*
 * Predicate that keeps associations whose type matches type through typeEquals.
 */
package obvanix.analyzerbase.data

class TypeFilter(private val type: String) : (SElementAssociation) -> Boolean {
    override operator fun invoke(ea: SElementAssociation) = ea.typeEquals(type)
}
