/*
 * Exception for a failed REST call that can carry the URL, response status and response body, and
 * joins them into one report text.
 */
package obvanix.analyzerbase.util

class RestAPIError(message: String, innerException: Exception?) : Exception(message) {
    var url = ""
    var responseStatus = ""
    var responseBody = ""

    /**
     * Exception(message) leaves the cause unset, so it is attached here; after this, initCause
     * cannot be called again, even when null was given.
     */
    init {
        initCause(innerException)
    }

    constructor(message: String, url: String, responseStatus: String, responseBody: String, innerException: Exception?) : this(message, innerException) {
        this.responseBody = responseBody
        this.url = url
        this.responseStatus = responseStatus
    }

    /**
     * Empty fields are skipped; a missing cause message leaves a blank line after the main
     * message.
     */
    fun getFullMsg(): String {
        var nestedException = ""
        if (this.cause != null && this.cause!!.message != null) {
            nestedException = this.cause!!.message.toString()
        }
        var msg = message + " \n" + nestedException + "\n\nPlease copy this to clipboard with Ctrl-A and Ctrl-C, for sharing with the tech support.\n\n"
        if (url.isNotEmpty()) {
            msg += "URL: $url\n\n"
        }
        if (responseStatus.isNotEmpty()) {
            msg += "Request response: $responseStatus\n\n"
        }
        if (responseBody.isNotEmpty()) {
            msg += "Response body: $responseBody\n\n"
        }
        return msg
    }
}
