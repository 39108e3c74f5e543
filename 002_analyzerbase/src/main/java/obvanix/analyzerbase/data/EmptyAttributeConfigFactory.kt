/*
 * Singleton function that ignores its String argument and returns a new empty mutable map on every
 * call.
 */
package obvanix.analyzerbase.data

object EmptyAttributeConfigFactory : (String) -> MutableMap<String, String> {
	override fun invoke(it: String): MutableMap<String, String> {
		return mutableMapOf()
	}


}
