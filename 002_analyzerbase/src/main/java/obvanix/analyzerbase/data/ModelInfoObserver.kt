/*
 * Callback for a changed model path's information; the alias may be null.
 */
package obvanix.analyzerbase.data

interface ModelInfoObserver {
    fun informChangedModelInfo(modelPath: String, alias: String?)
}
