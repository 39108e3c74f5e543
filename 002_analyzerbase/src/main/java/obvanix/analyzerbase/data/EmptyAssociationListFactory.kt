package obvanix.analyzerbase.data

/**
 * Ignores the key and returns a new empty list on each call, so callers never share one instance.
 */
object EmptyAssociationListFactory : (Int) -> List<SElementAssociation> {
    override operator fun invoke(key: Int): List<SElementAssociation> = ArrayList<SElementAssociation>()
}
