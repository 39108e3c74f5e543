/*
 * Callback told when a task finishes, either normally or with an exception.
 */
package obvanix.analyzerapi.interfaces

interface CompletedListener {
    fun completed()
    fun completedWithError(ex: Exception)
}
