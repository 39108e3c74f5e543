/*
 * Callback that receives the target graph model after it has loaded.
 */
package obvanix.analyzerbase.data

interface ModelLoadObserver {
    fun loaded(targetModel: GraphModelInterface)
}
