package obvanix.analyzerbase.data

/**
 * Always yields a new empty mutable map, so each key gets its own attribute map.
 */
object CSVHandlerParseRegularAttributeFileMClosure : (String) -> Map<String, String> {
	override fun invoke(it: String): Map<String, String> {
		return mutableMapOf()
	}


}
