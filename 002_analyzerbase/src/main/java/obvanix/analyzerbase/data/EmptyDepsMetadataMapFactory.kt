/*
 * Singleton function that ignores its String argument and returns a new empty map, typed as a
 * read-only Map.
 */
package obvanix.analyzerbase.data

object EmptyDepsMetadataMapFactory : (String) -> Map<String, String> {
	override fun invoke(it: String): Map<String, String> {
		return mutableMapOf()
	}


}
