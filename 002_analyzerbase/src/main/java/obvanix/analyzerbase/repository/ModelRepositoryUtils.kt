/*
 * Resolves Model files to local paths and obtains repository auth tokens. getModel first looks for
 * an existing file under the download directory and only then delegates to FileHandling to fetch a
 * delta directive or a newer file. fetchAndSetRemoteAuthenticationToken wraps
 * fetchAuthenticationToken and stores the token in the shared AppCredentials state, whose user and
 * password must already be set. getModel takes its token as a parameter instead of reading
 * AppCredentials, so callers pass it through themselves.
 */
package obvanix.analyzerbase.repository

import java.io.File
import java.util.LinkedHashMap
import java.util.regex.Pattern

import obvanix.analyzerbase.connectivity.AppCredentials
import obvanix.analyzerbase.data.ObvanixEngineError
import obvanix.analyzerbase.util.AuthenticationFailure
import obvanix.analyzerbase.util.FileHandling
import obvanix.analyzerbase.util.MessageInterface
import obvanix.analyzerbase.util.ProgressInterface
import obvanix.analyzerbase.util.ResourceForbidden
import obvanix.analyzerbase.util.RestAPIError
import obvanix.analyzerbase.util.RestAPIForbidden
import obvanix.analyzerbase.util.RestAPIUnauthenticated
import obvanix.analyzerbase.util.WebUtil

/**
 * Helpers for fetching Models and auth tokens from a Model Repository.
 */
object ModelRepositoryUtils {
    /**
     * The default remote Model Repository server
     */
    fun defaultRepositoryDomain(): String {
        return  ModelRepositoryConstants.DEFAULT_REMOTE_SERVER
    }

    /**
     * Fetches an auth token with the stored credentials and stores it in [AppCredentials].
     */
    @Throws(RestAPIError::class, RestAPIUnauthenticated::class, RestAPIForbidden::class)
    fun fetchAndSetRemoteAuthenticationToken(versionString: String, doNotUseSystemProxySettings: Boolean) {
        println("Fetching auth token")
        val startTime = System.currentTimeMillis()
        // The non-null assertions throw if user or password was never set on AppCredentials.
        AppCredentials.authToken = (
                fetchAuthenticationToken(ModelRepository.AUTH_TOKEN_URL,
                        AppCredentials.user!!,
                        AppCredentials.password!!,
                        doNotUseSystemProxySettings, versionString)
        )
        val duration = System.currentTimeMillis() - startTime
        println("Fetch auth token took $duration ms.")
    }

    /**
     * Returns a local path to the Model, downloading it when it is not available locally
     */
    @Throws(InterruptedException::class, AuthenticationFailure::class, ResourceForbidden::class)
    fun getModel(
            modelPath: String, offline: Boolean, pi: ProgressInterface?, urlBase: String, downloadDir: String,
            mi: MessageInterface, authToken: CharArray?, versionString: String): String {
        println("getModel modelPath=$modelPath")
        var localFilePath: String?
        try {
            // Downloads are stored under downloadDir + modelPath.
            val localPath = File(downloadDir, modelPath).path
            // For a zipped path the extracted file wins: for example "m.xml.zip" first checks
            // "m.xml", then the zip itself. Every ".zip" in the whole path is removed, not only
            // the suffix.
            if (modelPath.endsWith(".zip")) {
                if (File(localPath.replace(".zip", "")).exists()) {
                    return localPath.replace(".zip", "")
                } else if (File(localPath).exists()) {
                    return localPath
                }
            } else {
                if (File(localPath).exists()) {
                    return localPath
                }
            }
        } catch (e: Exception) {
            // A failed local check is only logged, and the method goes on to download.
            System.err.println(" Error occurred during model path check " + e)
        }

        val serverZipPath = urlBase + modelPath

        // The current phase is saved so that the downloads below can change the progress phase and
        // it can be restored afterwards.
        var originalPhase = 0
        if (pi != null) {
            originalPhase = pi.currentPhase()
        }

        // Delta directives skip the offline flag, message interface and auth token.
        if (modelPath.endsWith(".delta")) {
            // Delta directives do not use the offline flag, the message interface or the auth
            // token.
            localFilePath = FileHandling().downloadDeltaDirective(modelPath, pi, downloadDir, serverZipPath,versionString)
                    ?: throw ObvanixEngineError("Could not download required content")
        } else {
            // The auth token is required here, and the assertion throws if it is null.
            localFilePath = FileHandling().downloadFileIfNewer(modelPath, versionString, offline, serverZipPath, pi,
                    downloadDir, mi, authToken!!)
            if (localFilePath == null) {
                throw ObvanixEngineError("Could not download required content")
            }
        }
        if (pi != null) {
            // Restores the phase saved before the download.
            pi.progressPhase(originalPhase)
        }
        return localFilePath
    }

    /**
     * Logs in with the given credentials and returns the auth token.
     */
    @Throws(RestAPIError::class, RestAPIUnauthenticated::class, RestAPIForbidden::class)
    fun fetchAuthenticationToken(url: String?, username: String, password: CharArray, doNotUseSystemProxySettings: Boolean, versionString: String): CharArray {
        // The URL must be non-null, and the SSL context is set up before the request is sent.
        WebUtil.initSSLContextIfNecessary(url!!, doNotUseSystemProxySettings)


        println("Making the request..--")

        val data = LinkedHashMap<String, String>()
        data.put("email", username)
        // The char array is copied into a String so it fits the string map.
        data.put("password", String(password))
        data.put("remember_me", "true")

        val json = WebUtil.sendJSONPostRequest(url, data, null, doNotUseSystemProxySettings, versionString)

        // The response must contain "auth_token" as a string; otherwise the cast or assertion
        // throws.
        return (json!!.getObject().get("auth_token") as String).toCharArray()
    }

    /**
     * Returns the first UUID-like segment of a path with at least four segments.
     */
    fun extractProjectIdFromModelPath(modelPath: String): String? {
        // Trailing empty segments are dropped, but a leading "/" still yields an empty first
        // segment that is counted.
        val splitted = modelPath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (splitted.size >= 4) {
            // Only lowercase hex matches, so "P/3f2a9c10-1b2c-4d5e-8f90-a1b2c3d4e5f6/t/m.zip"
            // returns its second segment.
            val p = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
            for (s in splitted) {
                val m = p.matcher(s)
                if (m.matches()) {
                    return s
                }
            }
        }
        // Returned when there are fewer than four segments or no segment matches.
        return null
    }
}
