package obvanix.analyzerapi.interfaces

/**
 * Unlike the model variant, output is only the returned human readable summary.
 */
interface AnalyzerToFileInterface : AnalyzerInterface {

	/**
	 * Carries out the analysis.
	 *
	 * @param files List of Strings, each a full path to file for the analyzer to analyze
	 * @param analysisContext Map<Object, Object> that contains a (context-specific) map of objects that an analyzer might need.
	 * @return String a human readable summary string of the result
	 */
	fun analyze(files: List<String>, analysisContext: Map<*, *>): String
}
