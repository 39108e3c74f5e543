/*
 * Runnable worker that takes file paths from a FileLister until it returns null, and hands each
 * path whose extension is accepted, with its Element from filePathToElement, to the HookedAnalysis
 * for the given stage.
 */
package obvanix.analyzerapi.analyzerservice

import obvanix.analyzerapi.interfaces.HookedAnalysis
import obvanix.analyzerbase.data.Element

class AnalyzerThread(private val threadName: String, // The name toString gives
                     private val remainingFiles: FileLister, // This is the list of files to take paths from
                     private val ha: HookedAnalysis,
                     private val analysisContext: Map<*, *>,
                     private val stageNumber: Int,
					 private val filePathToElement: Map<String, Element>,
					 private val extensions: List<String>) : Runnable {

    override fun run() {
        analyzeRemainingFiles()
    }

    private fun analyzeRemainingFiles() {

        var filePath = this.remainingFiles.file()
        while (filePath != null) {
        	// Takes the text after the last dot, so "src/A.kt" gives "kt"; a path with no dot
        	// gives the whole path.
        	val fileExt = filePath.substring(filePath.lastIndexOf(".")+1)
        	// An empty extensions list accepts every file.
        	if (this.extensions.size < 1 || this.extensions.contains(fileExt)) {
        		ha.analyzeFile(filePath, filePathToElement[filePath]!!, analysisContext, stageNumber)
        	}
        	filePath = this.remainingFiles.file()
        }
    }

    override fun toString(): String {
        return this.threadName
    }
}
