/*
 * Keeps associations whose type matches that of ea, read through fetchType on each call.
 */
package obvanix.analyzerbase.data

class TypeOfAssociationFilter(private val ea: SElementAssociation) : (SElementAssociation) -> Boolean {
    override operator fun invoke(otherAssoc: SElementAssociation) = otherAssoc.typeEquals(ea.fetchType())
}
