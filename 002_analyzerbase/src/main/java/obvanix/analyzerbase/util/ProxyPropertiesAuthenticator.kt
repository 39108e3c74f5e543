package obvanix.analyzerbase.util

import java.net.Authenticator
import java.net.PasswordAuthentication

/**
 * Answers proxy authentication requests with the http.proxyUser / http.proxyPassword or
 * https.proxyUser / https.proxyPassword system properties, chosen by the requesting protocol.
 * Requests from servers, and proxies without a configured user, get null.
 */
class ProxyPropertiesAuthenticator : Authenticator() {
    override fun getPasswordAuthentication(): PasswordAuthentication? {
        if (requestorType != RequestorType.PROXY) {
            return null
        }
        // Any protocol other than https, in any letter case, falls back to the http properties.
        val prefix = if (requestingProtocol.equals("https", ignoreCase = true)) "https" else "http"
        val user = System.getProperty("$prefix.proxyUser")
        if (user.isNullOrEmpty()) {
            return null
        }
        // A user with no password property gets an empty password rather than no answer.
        val password = System.getProperty("$prefix.proxyPassword") ?: ""
        return PasswordAuthentication(user, password.toCharArray())
    }
}
