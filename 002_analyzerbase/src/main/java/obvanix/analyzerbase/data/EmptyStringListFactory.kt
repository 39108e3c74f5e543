package obvanix.analyzerbase.data

/**
 * Returns a new empty string list on each call, ignoring key, so no two results share storage.
 */
object EmptyStringListFactory : (String) -> List<String> {
    override operator fun invoke(key: String): List<String> = ArrayList<String>()
}
