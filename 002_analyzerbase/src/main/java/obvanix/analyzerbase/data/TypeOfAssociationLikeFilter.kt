/*
 * Keeps associations of the same type as assoc, fetching assoc's type anew on each call and
 * comparing through typeEquals.
 */
package obvanix.analyzerbase.data

class TypeOfAssociationLikeFilter(private val assoc: SElementAssociation) : (SElementAssociation) -> Boolean {
    override operator fun invoke(otherAssoc: SElementAssociation) = otherAssoc.typeEquals(assoc.fetchType())
}
