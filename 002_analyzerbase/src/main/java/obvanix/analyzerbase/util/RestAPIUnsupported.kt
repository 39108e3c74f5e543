/*
 * Takes only a message; innerException starts null and the constructor sets no cause.
 */
package obvanix.analyzerbase.util

class RestAPIUnsupported(message: String) : Exception(message) {
    var innerException: Exception? = null
}
