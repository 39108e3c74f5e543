package obvanix.analyzerapi.interfaces

import obvanix.analyzerbase.data.Element

/**
 * Per stage, beforeFileByFileAnalysis and afterFileByFileAnalysis bracket the analyzeFile calls,
 * which may come from several threads at once.
 */
interface HookedAnalysis {
	fun beforeFileByFileAnalysis(analysisContext: Map<*, *>, stageNumber: Int)

	/*
     * This is called with the filePath and relevant fileElement for that
     * file path, trusting that the analysis will produce the correct data
     * for that element.
     */
	fun analyzeFile(filePath: String, fileElement: Element, analysisContext: Map<*, *>, stageNumber: Int)

	fun afterFileByFileAnalysis(analysisContext: Map<*, *>, stageNumber: Int)
}
