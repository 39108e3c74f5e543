/*
 * Holds process-wide login details; user and domain are trimmed on assignment, and a null stays
 * null.
 */
package obvanix.analyzerbase.connectivity

object AppCredentials {
    var user: String? = ""
        set(value) {
            field = value?.trim()
        }
    var domain: String? = ""
        set(value) {
            field = value?.trim()
        }

    var password: CharArray? = null
    var authToken: CharArray? = null
}
