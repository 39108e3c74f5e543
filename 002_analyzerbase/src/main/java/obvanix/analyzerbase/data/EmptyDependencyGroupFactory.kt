/*
 * Function object that ignores its key and returns a fresh, empty dependency list.
 */
package obvanix.analyzerbase.data

internal object EmptyDependencyGroupFactory : (String) ->MutableList<ISElementAssociation> {
    override fun invoke(it: String): MutableList<ISElementAssociation> = mutableListOf()
}
