/*
 * Function object that ignores its key and returns a fresh, empty HashMap.
 */
package obvanix.analyzerbase.data

internal object EmptyMetadataMapFactory : (String) -> MutableMap<String, String> {
    override fun invoke(it: String): MutableMap<String, String> = HashMap()
}
