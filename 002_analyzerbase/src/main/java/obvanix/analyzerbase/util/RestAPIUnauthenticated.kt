/*
 * Stores the inner exception in a field, not as cause, so cause stays null.
 */
package obvanix.analyzerbase.util

class RestAPIUnauthenticated(message: String, innerException: Exception?) : Exception(message) {
    var innerException: Exception? = null
    init {
        this.innerException = innerException
    }
}
