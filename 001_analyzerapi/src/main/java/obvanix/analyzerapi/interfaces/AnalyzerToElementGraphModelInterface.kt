package obvanix.analyzerapi.interfaces

import obvanix.analyzerbase.data.ElementGraphModel

/**
 * Results go into the model passed in rather than a return value, so the caller owns and reads
 * theOutputModel after analyze returns.
 */
interface AnalyzerToElementGraphModelInterface : AnalyzerInterface {

	/**
	 * Carries out the analysis. The implementing class must parse all the files listed in files,
	 * and save the acquired elements and relations from it to theOutputModel.
	 *
	 * @param files List of Strings, each a full path to file for the analyzer to analyze
	 * @param analysisContext Map<Object, Object> that contains a (context-specific) map of objects that an analyzer might need.
	 * @param theOutputModel the model that receives the analysis results
	 */
	fun analyze(files: List<String>, analysisContext: Map<*, *>, theOutputModel: ElementGraphModel)
}
