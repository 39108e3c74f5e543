/*
 * Hands out one file path per call; AnalyzerThread stops at null.
 */
package obvanix.analyzerapi.analyzerservice

interface FileLister {
    fun file(): String?
}
