/*
 * Sends GET and POST requests to a JSON REST service through the global Unirest client, turns HTTP
 * status codes and connection failures into RestAPI exceptions, and manages the JVM proxy system
 * properties. Each send method first calls initSSLContextIfNecessary. For an https URL, and only
 * once per SSLContextInited cycle, that call builds an Apache HttpClient with an SSL socket
 * factory and the current proxy properties and installs it in Unirest. The request then runs, and
 * checkResponseStatus throws for any status but 200, while handleConnectionError turns a
 * UnirestException into a RestAPIError. applyProxySettings rewrites the proxy properties and
 * clears the flag, so the next https request rebuilds the client with them. queryLastModifiedDate
 * and the init*Auth helpers work on plain URLConnections instead of Unirest.
 */
package obvanix.analyzerbase.util

import com.mashape.unirest.http.HttpResponse
import com.mashape.unirest.http.JsonNode
import com.mashape.unirest.http.Unirest
import com.mashape.unirest.http.exceptions.UnirestException
import com.mashape.unirest.request.GetRequest

import java.io.IOException
import java.net.Authenticator
import java.net.ConnectException
import java.net.URL
import java.net.URLConnection
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

import org.apache.http.HttpHost
import org.apache.http.auth.AuthScope
import org.apache.http.auth.AuthSchemeProvider
import org.apache.http.auth.UsernamePasswordCredentials
import org.apache.http.config.RegistryBuilder
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import org.apache.http.impl.auth.BasicSchemeFactory
import org.apache.http.impl.client.BasicCredentialsProvider
import org.apache.http.impl.client.HttpClients
import org.apache.http.impl.client.ProxyAuthenticationStrategy
import org.json.JSONException
import org.json.JSONObject

object WebUtil {

    /**
     * Shared by every send method: it is set after the first https client setup attempt, even a
     * failed one, and only resetSSLContextInited (also called by applyProxySettings) clears it.
     */
    private var SSLContextInited = false

    @Throws(RestAPIError::class, RestAPIUnauthenticated::class, RestAPIForbidden::class)
    fun sendJSONPostRequest(url: String, data: Map<String, String>, authToken: CharArray?, doNotUseSystemProxySettings: Boolean, versionString: String): JsonNode? {

        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        headers["accept"] = "application/json"

        headers["Version"] = versionString

        if (authToken != null) {
            headers["Auth-Token"] = String(authToken)
        }

        return sendPostRequest(url, headers, data, doNotUseSystemProxySettings)
    }

    @Throws(RestAPIError::class, RestAPIForbidden::class, RestAPIUnauthenticated::class)
    fun sendPostRequest(url: String, headers: Map<String, String>?, data: Map<String, String>?, doNotUseSystemProxySettings: Boolean): JsonNode? {

        initSSLContextIfNecessary(url, doNotUseSystemProxySettings)

        println("Making the request..---")

        var responseBodyString: String? = null
        // Stays "" whenever asJson throws, because that happens before a response exists, so the
        // catch path reports an empty status.
        var responseStatus = ""
        try {


            val t1 = System.currentTimeMillis()
            val request = Unirest.post(url)

            // A null or empty map adds no headers; entries are applied in the map's iteration
            // order.
            if (headers != null && !headers.isEmpty()) {
                for ((key, value) in headers) {
                    request.header(key, value)
                }
            }

            val t2 = System.currentTimeMillis()

            if (data != null && !data.isEmpty()) {
                // Each entry becomes a string member of a JSON object, e.g. {"user" to "a"} is
                // sent as {"user":"a"}; a null or empty map sends no body.
                request.body(JSONObject(data))
            }

            val t3 = System.currentTimeMillis()
            val response = request.asJson()
            val t4 = System.currentTimeMillis()

            // The three delays are header setup, body serialization, and the round trip plus JSON
            // parsing, e.g. "0 1 240".
            println("Log in delay: $url delays: ${t2-t1} ${t3-t2} ${t4-t3}")

            // Formatted as code and reason, e.g. "404 Not Found", for use in error messages.
            responseStatus = "${response.status} ${response.statusText}"

            var errorMsg: String? = null
            // The server's "error" text is read only when the body parsed to a JSON object; if it
            // is not a string, the JSONException is logged and errorMsg stays null, so
            // checkResponseStatus falls back to its default text.
            if (response.body != null && response.body.`object` != null && response.body.`object`.has("error")) {
                try {
                    errorMsg = response.body.`object`.getString("error")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    System.err.println("JSONException ERROR!!")
                }
            }
            // Throws for every status other than 200, so execution continues past this call only
            // on 200.
            checkResponseStatus(response, errorMsg)

            if (response.status == 200) {
                return response.body
            }

        } catch (ue: UnirestException) {

            try {

                // The same URL is posted again without headers or body, reading raw text, so that
                // handleConnectionError has a response body to inspect.
                responseBodyString = Unirest.post(url).asString().body

                handleConnectionError(url, responseBodyString!!, responseStatus, ue)
            } catch (e: UnirestException) {
                // Used when the second attempt also fails: the message joins the exception's text
                // with its cause, e.g. "timeout java.net.SocketTimeoutException".
                var msg = e.message
                if (e.cause != null) {
                    msg += " " + e.cause.toString()
                }
                throw RestAPIError("Error accessing the service. $msg  ", url, responseStatus, "", null)
            }

        }

        return null
    }

    @Throws(RestAPIError::class)
    private fun handleConnectionError(url: String, responseBody: String, responseStatus: String, ue: UnirestException) {

        if (ue.message!!.contains("SSLHandshakeException")) {
            throw RestAPIError("Error accessing the service via SSL", url, responseStatus, "", null)
        }

        if (ue.message!!.contains("UnknownHost")) {
            var msg = "Connectivity error. Unknown host in URL $url"
            // Adds the four JVM proxy properties to the message, so a wrong proxy host or port
            // shows up next to the unknown-host error.
            val proxyInfo = collectProxyInfo()
            msg += "\n\nCurrent proxy settings are:\n${proxyInfo.replace("\n", "\n")}"
            throw RestAPIError(msg, url, responseStatus, responseBody, null)
        }

        // First lines of the response body; currently not reported anywhere
        var beginningOfResponse = ""
        // Splitting "a\nb\n\n" yields ["a","b"] after trailing empty entries are dropped; the loop
        // below keeps at most the first three lines.
        val responseBodySplitted = responseBody.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        for (i in 0 until Math.min(responseBodySplitted.size, 3)) {
            beginningOfResponse += (responseBodySplitted[i] + '\n')
        }

        // Each level must be non-null and differ from the one above it, so the walk stops at a
        // cause that refers to itself; only the third-level message is compared against org.json's
        // "A JSONArray text must start with '['" error.
        if (ue.cause != null && ue != ue.cause) {
            if (ue.cause!!.cause != null) {
                if (ue.cause != ue.cause!!.cause) {
                    if (ue.cause!!.cause!!.cause != null) {
                        if (ue.cause!!.cause!!.cause !== ue.cause!!.cause) {
                            if (ue.cause!!.cause!!.cause!!.message!!.contains("A JSONArray text must start")) {
                                throw RestAPIError("The service is not available, please contact support to get the service online.",
                                        url, responseStatus, responseBody, ue)
                            }
                        }
                    }
                }
            }
        }

        throw RestAPIError("Error accessing the service.\n\nPlease contact support.", url, responseStatus, responseBody, ue)
    }

    /**
     * Each line starts with a space and ends with a newline; unset properties print as empty
     * values.
     */
    private fun collectProxyInfo(): String {
        var proxyInfo = ""
        proxyInfo += " HTTP proxy: " + emptyIfNull(System.getProperty("http.proxyHost")) + '\n'
        proxyInfo += " HTTP proxy port: " + emptyIfNull(System.getProperty("http.proxyPort")) + '\n'
        proxyInfo += " HTTPS proxy: " + emptyIfNull(System.getProperty("https.proxyHost")) + '\n'
        proxyInfo += " HTTPS proxy port: " + emptyIfNull(System.getProperty("https.proxyPort")) + '\n'
        return proxyInfo
    }

    private fun emptyIfNull(s: String?): String {
        return s ?: ""

    }

    @Throws(RestAPIError::class, RestAPIUnauthenticated::class, RestAPIForbidden::class)
    fun sendGetRequest(url: String, authToken: CharArray?, versionString: String, doNotUseSystemProxySettings: Boolean): String? {

        initSSLContextIfNecessary(url, doNotUseSystemProxySettings)

        var responseBody = ""
        var responseStatus = ""

        // t1 is taken after the SSL setup, so the logged duration covers only the request itself.
        val t1 = System.currentTimeMillis()
        try {

            val request = Unirest.get(url)

            request.header("accept", "application/json")

            addVersionAndToken(request, versionString, authToken)
            val response = request.asString()

            responseStatus = "${response.status} ${response.statusText}"

            println("URL: $url Response: $responseStatus")

            println("Body:")

            responseBody = response.body

            val t2 = System.currentTimeMillis()

            println("Request J dur " + (t2 - t1))

            var errorMsg: String? = null
            checkResponseStatus(response, errorMsg)

            // checkResponseStatus lets only 200 through, so this returns response.body.
            return if (response.status == 200) {
                response.body
            } else responseBody

        } catch (ue: UnirestException) {

            // Always throws; responseBody and responseStatus are still "" here, because asString
            // failed before they were assigned.
            handleConnectionError(url, responseBody, responseStatus, ue)
        }

        return null
    }

    @Throws(RestAPIError::class, RestAPIUnauthenticated::class, RestAPIForbidden::class)
    fun sendJSONGetRequest(url: String, authToken: CharArray?, versionString: String, doNotUseSystemProxySettings: Boolean): JsonNode? {
        // Taken before initSSLContextIfNecessary, so the logged duration includes any client setup
        // as well as the first request.
        val t1 = System.currentTimeMillis()

        initSSLContextIfNecessary(url, doNotUseSystemProxySettings)

        var responseBody = ""
        var responseStatus = ""

        println("Making the request -..")
        try {

            val request = Unirest.get(url)

            request.header("accept", "application/json")

            addVersionAndToken(request, versionString, authToken)

            val responseString = request.asString()

            responseStatus = "${responseString.status} ${responseString.statusText}"

            println("URL: $url Response: $responseStatus")

            println("Body:")

            responseBody = responseString.body
            println(responseBody)

            println("Headers:")
            val headers = responseString.headers
            println(headers)

            val t2 = System.currentTimeMillis()

            println("Request J dur " + (t2 - t1))

            // A second network round trip; its status, not the logged one, decides success or
            // failure.
            val response = request.asJson()

            var errorMsg: String? = null
            if (response.body != null && response.body.`object` != null && response.body.`object`.has("error")) {
                try {
                    errorMsg = response.body.`object`.getString("error")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    System.err.println("JSONException ERROR: " + e.message)
                }
            }
            checkResponseStatus(response, errorMsg)


            if (response.status == 200) {
                return response.body
            }
        } catch (ue: UnirestException) {
            handleConnectionError(url, responseBody, responseStatus, ue)
        }

        return null
    }

    /**
     * Shared by both GET methods: Version is always sent, and Auth-Token only for a non-null
     * token.
     */
    fun addVersionAndToken(request: GetRequest, versionString: String, authToken: CharArray?) {
        request.header("Version", versionString)

        if (authToken != null) {
            request.header("Auth-Token", String(authToken))
        }
    }

    @Throws(RestAPIUnauthenticated::class, RestAPIForbidden::class, RestAPIError::class)
    private fun checkResponseStatus(response: HttpResponse<*>, errorMsg: String?) {

        // Local copy, so the defaults can be filled in without touching the parameter.
        var errorMsg = errorMsg
        when (response.status) {
            200 -> return
            401 -> {
                if (errorMsg == null) {
                    errorMsg = "Authentication failed!"
                }
                throw RestAPIUnauthenticated(errorMsg, null)
            }
            403 -> {
                if (errorMsg == null) {
                    errorMsg = "Authentication failed!"
                }
                throw RestAPIForbidden(errorMsg, null)
            }
            else -> {
                val msgResponse = " response = " + response.status + " " + response.statusText
                if (errorMsg == null) {
                    errorMsg = "REST API: error occured, $msgResponse"
                } else {
                    errorMsg += "\n $msgResponse"
                }
                throw RestAPIError(errorMsg, null)
            }
        }

    }

    fun initSSLContextIfNecessary(url: String, doNotUseSystemProxySettings: Boolean) {

        val t1 = System.currentTimeMillis()

        // http URLs never trigger setup and use whatever client Unirest already has.
        if (url.startsWith("https") && !SSLContextInited) {
            try {
                val p = "SSL"

                initSslContextForProtocol(p, doNotUseSystemProxySettings)

                println("SSL context ready for $p")

            } catch (e: Exception) {
                System.err.println("Problem setting up SSLContext " + e.message)
            }

            SSLContextInited = true

            val t2 = System.currentTimeMillis()

            println("SSLContext initialized in ${t2-t1}")
        }
    }

    @Throws(NoSuchAlgorithmException::class, KeyManagementException::class)
    private fun initSslContextForProtocol(protocol: String, doNotUseSystemProxySettings: Boolean) {
        print("initSslContextForProtocol")
        val sc = SSLContext.getInstance(protocol)

        // null trust managers select the platform's default certificate validation
        sc.init(null, null, SecureRandom())
        val sslsf = SSLConnectionSocketFactory(
                sc)

        val clientBuilder = HttpClients.custom().setSSLSocketFactory(sslsf)

        // Lets the builder pick up the JVM's proxy and related system properties unless the caller
        // opted out.
        if (!doNotUseSystemProxySettings) {
            clientBuilder.useSystemProperties()
        }

        // The "true" string is what applyProxySettings writes; in that case the https proxy host
        // and port are set explicitly, regardless of doNotUseSystemProxySettings.
        if (System.getProperties()["https.proxySet"] == "true") {
            val port = Integer.parseInt(System.getProperty("https.proxyPort"))
            clientBuilder.setProxy(HttpHost(System.getProperty("https.proxyHost"), port))
            // Basic proxy authentication is added only for a non-empty https.proxyUser; the
            // credentials come from the http.* user and password, which applyProxySettings sets to
            // the same values.
            if (System.getProperty("https.proxyUser").length > 0) {
                clientBuilder.setProxyAuthenticationStrategy(ProxyAuthenticationStrategy())
                val authProviders = RegistryBuilder.create<AuthSchemeProvider>()
                        .register("Basic", BasicSchemeFactory()).build()
                clientBuilder.setDefaultAuthSchemeRegistry(authProviders)
                val credsProvider = BasicCredentialsProvider()
                // AuthScope.ANY offers these credentials to any host and realm that challenges.
                credsProvider.setCredentials(AuthScope.ANY, UsernamePasswordCredentials(System.getProperty("http.proxyUser"), System.getProperty("http.proxyPassword")))
                clientBuilder.setDefaultCredentialsProvider(credsProvider)

            }
        }

        val httpClient = clientBuilder.build()

        Unirest.setHttpClient(httpClient)
    }

    fun queryLastModifiedDate(s: String, user: String, password: CharArray): String {
        // Returns the first Last-Modified header value, or "" when the header is absent, the
        // connection is refused, or another IOException occurs.
        var res: String = ""
        var url: URL? = null
        var conn: URLConnection? = null
        try {
            url = URL(s)
            try {
                conn = url.openConnection()

                // Only https connections get credentials; plain http requests go out without them.
                if (conn is HttpsURLConnection) {
                    // this is where https auth is ok
                    val hn = DownloadFileBasicAuth.initForSsl()
                    initBasicAuth(hn, conn, user, password)
                }
                // Reading the header fields opens the connection, so connect failures surface
                // here.
                val mm = conn.headerFields
                if (mm != null) {
                    // The match ignores case, and the null key that URLConnection uses for the
                    // status line never matches.
                    val lm = mm.filterKeys { "Last-Modified".equals(it, ignoreCase = true) }.values.firstOrNull()
                    if (lm != null && lm.size > 0) {
                        res = lm.get(0)

                    }
                }
            } catch (ce: ConnectException) {
                // ConnectException is a subclass of IOException and is caught first, so a refused
                // connection is logged briefly while other IO errors print a stack trace.
                System.err.println("Connection error $ce, continuing with local model..")
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return res
    }

    fun initBasicAuth(hostnameVerifier: HostnameVerifier, conn: URLConnection, user: String,
                      password: CharArray?) {

        if (password == null) {
            System.err.println("Cannot set https auth")

            if (conn is HttpsURLConnection) {
                conn.setHostnameVerifier(hostnameVerifier)
            }
        } else {
            (conn as HttpsURLConnection).setHostnameVerifier(hostnameVerifier)
            // StringBuffer.append(CharArray) appends the characters themselves, e.g. user "u" and
            // password "p" give "u:p"; Kotlin's toByteArray encodes it as UTF-8.
            val v = StringBuffer(user).append(":").append(password).toString()
            conn.setRequestProperty("Authorization", "Basic " + Util.base64encode(v.toByteArray()))
        }
    }

    /**
     * Follows the same pattern as initBasicAuth, but sends the token as an Auth-Token header; a
     * non-null token requires an HttpsURLConnection.
     */
    fun initHttpsConnection(hostnameVerifier: HostnameVerifier, conn: URLConnection, authToken: CharArray?) {

        if (authToken == null) {
            System.err.println("Cannot set auth token")

            if (conn is HttpsURLConnection) {
                conn.setHostnameVerifier(hostnameVerifier)
            }
        } else {
            (conn as HttpsURLConnection).setHostnameVerifier(hostnameVerifier)
            conn.setRequestProperty("Auth-Token", String(authToken))
        }
    }

    /**
     * Makes the next https request rebuild and reinstall the Unirest client.
     */
    fun resetSSLContextInited() {
        SSLContextInited = false
    }

    fun applyProxySettings(proxyEnabled: Boolean, proxyServer: String?, proxyPort: String?,
                           nonProxyHosts: String?,
                           proxyUser: String?, proxyPass: String?) {
        if (proxyEnabled) {

            resetSSLContextInited()

            println("Setting proxy..")
            println("Existing settings: ")
            println("Existing settings: HTTP: " + System.getProperty("http.proxyHost") + " port: " + System.getProperty("http.proxyPort"))
            println("Existing settings: HTTPS: " + System.getProperty("https.proxyHost") + " port: " + System.getProperty("https.proxyPort"))
            println("Setting new proxy: host: $proxyServer port: $proxyPort")

            System.getProperties()["http.proxyHost"] = proxyServer ?: ""
            System.getProperties()["https.proxyHost"] = proxyServer ?: ""
            // A null port leaves the previous port properties unchanged.
            if (proxyPort != null) {
                System.getProperties()["http.proxyPort"] = proxyPort
                System.getProperties()["https.proxyPort"] = proxyPort
            }

            System.getProperties()["http.nonProxyHosts"] = nonProxyHosts ?: ""
            System.getProperties()["https.nonProxyHosts"] = nonProxyHosts ?: ""

            // When the proxy is enabled, proxyUser and proxyPass must be non-null, or "!!" throws;
            // an empty user skips basic proxy authentication here and in
            // initSslContextForProtocol.
            System.setProperty("http.proxyUser", proxyUser!!)
            System.setProperty("http.proxyPassword", proxyPass!!)
            System.setProperty("https.proxyUser", proxyUser)
            System.setProperty("https.proxyPassword", proxyPass)
            // The "true" strings are what initSslContextForProtocol compares against.
            System.getProperties()["http.proxySet"] = "true"
            System.getProperties()["https.proxySet"] = "true"

            if (proxyUser.length > 0) {
                // Installed JVM-wide only for a non-empty user, so it affects every URLConnection
                // in the process.
                Authenticator.setDefault(ProxyPropertiesAuthenticator())
            }

        } else {
            // Properties are set to empty strings rather than removed, and proxySet becomes
            // "false", so a rebuilt client sets no explicit proxy.
            System.getProperties()["http.proxyHost"] = ""
            System.getProperties()["https.proxyHost"] = ""
            System.getProperties()["http.proxyPort"] = ""
            System.getProperties()["https.proxyPort"] = ""

            System.getProperties()["http.nonProxyHosts"] = ""
            System.getProperties()["https.nonProxyHosts"] = ""

            System.setProperty("http.proxyUser", "")
            System.setProperty("http.proxyPassword", "")
            System.setProperty("https.proxyUser", "")
            System.setProperty("https.proxyPassword", "")
            System.getProperties()["http.proxySet"] = "false"
            System.getProperties()["https.proxySet"] = "false"
        }
    }

}
