package obvanix.analyzerbase.data

/**
 * Association predicate that accepts every association.
 */
internal object AcceptAllAssociationsFilter : (SElementAssociation) -> Boolean {

    /**
     * Ignores its argument, so every association passes.
     */
    override fun invoke(association: SElementAssociation): Boolean {
        return true
    }
}
