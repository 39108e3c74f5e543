/*
 * Builds and parses REST paths for analyses and their model files, and holds one analysis's file
 * listing. The companion functions turn analysis-file paths into a (project id, target, commit
 * time) triple and back into analysis and model-file URLs, trying the current model file name
 * before the legacy one. An instance learns its model file URL from fetchAndSetFileUrlList or
 * setModelFileUrl. Until then, getModelfileUrl and toString log a warning and hasModelFile is
 * false. The target field is assigned by ObvanixAnalysisTarget.
 */
package obvanix.analyzerbase.repository

import java.util.regex.Matcher
import java.util.regex.Pattern

import org.json.JSONArray

import obvanix.analyzerbase.connectivity.AppCredentials
import obvanix.analyzerbase.data.ObvanixEngineError
import obvanix.analyzerbase.data.Triple
import obvanix.analyzerbase.repository.ModelRepositoryConstants.MODEL_FILE_LOCATION
import obvanix.analyzerbase.repository.ModelRepositoryConstants.MODEL_FILE_LOCATION_LEGACY
import obvanix.analyzerbase.util.RestAPIError
import obvanix.analyzerbase.util.RestAPIForbidden
import obvanix.analyzerbase.util.RestAPIUnauthenticated
import obvanix.analyzerbase.util.WebUtil

class ObvanixAnalysis(val url: String, val commitTimeAsFull: String,
                        val analysisCategory: String, var modelSize:Long?, val modelFileUpdatedAt:Long?) {

    companion object {
        /**
         * Each pattern captures project id, target and commit time as groups 1 to 3; the local
         * forms lack the "/api" prefix.
         */
        private val LOCAL_MODEL_PATTERN_LEGACY = "/projects/([a-z0-9\\-]+)/analysis-file/([a-z0-9\\-\\.\\+_]+)/([0-9\\-\\_Z:\\+]+)/" + MODEL_FILE_LOCATION_LEGACY

        private val MODEL_FILE_PATTERN_LEGACY = "/api/projects/([a-z0-9\\-]+)/analysis-file/([a-z0-9\\-\\.\\+_]+)/([0-9\\-\\_Z:\\+]+)/" + MODEL_FILE_LOCATION_LEGACY

        private val LOCAL_MODEL_PATTERN = "/projects/([a-z0-9\\-]+)/analysis-file/([a-z0-9\\-\\.\\+_]+)/([0-9\\-\\_Z:\\+]+)/" + MODEL_FILE_LOCATION

        private val MODEL_FILE_PATTERN = "/api/projects/([a-z0-9\\-]+)/analysis-file/([a-z0-9\\-\\.\\+_]+)/([0-9\\-\\_Z:\\+]+)/" + MODEL_FILE_LOCATION

        @Throws(RestAPIError::class, RestAPIUnauthenticated::class, RestAPIForbidden::class)
        fun getAnalysisFileListing(url: String, authToken: CharArray, versionString: String,
                                   doNotUseSystemProxySettings: Boolean): JSONArray {
            // The configured domain is prefixed to the relative url; a null domain or a null
            // response throws NullPointerException instead of yielding an empty array.
            return WebUtil.sendJSONGetRequest(AppCredentials.domain!! + url, authToken, versionString, doNotUseSystemProxySettings)!!.array
        }

        fun extractFromUrl(activeModelPath: String): Triple<String, String, String>? {
            // matches() requires the whole string to fit, and the legacy pattern is tried only
            // when the current one fails.
            var m = Pattern.compile(MODEL_FILE_PATTERN, Pattern.CASE_INSENSITIVE).matcher(activeModelPath)
            if (!m.matches()) {
                m = Pattern.compile(MODEL_FILE_PATTERN_LEGACY, Pattern.CASE_INSENSITIVE).matcher(activeModelPath)
            }
            return if (m.matches()) {
                handleMatch(m)
            } else null
        }

        fun extractFromLocalModelPath(activeModelPath: String): Triple<String, String, String>? {
            var m = Pattern.compile(LOCAL_MODEL_PATTERN, Pattern.CASE_INSENSITIVE).matcher(activeModelPath)
            // find() accepts the pattern anywhere in the path, so a local directory prefix before
            // "/projects/" is allowed.
            var found = m.find()
            if (!found) {
                m = Pattern.compile(LOCAL_MODEL_PATTERN_LEGACY, Pattern.CASE_INSENSITIVE).matcher(activeModelPath)
                found = m.find()
            }
            return if (found) {
                handleMatch(m)
            } else null
        }

        /**
         * Returns null when the commit-time group contains "version" or "git", so callers treat it
         * like no match.
         */
        private fun handleMatch(m: Matcher): Triple<String, String, String>? {
            val projectId = m.group(1)
            val target = m.group(2)
            val commitTimeStr = m.group(3)
            if (commitTimeStr.contains("version") || commitTimeStr.contains("git")) {
                System.err.println("Erroneous data " + m.group(1) + "   -  " + m.group(2) + "   -  " + m.group(3))
                return null
            }
            return Triple<String,String,String>(projectId, target, commitTimeStr)
        }

        fun produceAnalysisUrl(t: Triple<String, String, String>?): String? {
            // A null triple gives null, so extractFromUrl results can be passed straight in;
            // ("p1", "dev", "c") gives "/api/projects/p1/analyses/dev/c".
            return if (t != null) "/api/projects/" + t.x + "/analyses/" + t.y + "/" + t.z else null
        }

        fun getCandidateModelfileUrl(url: String): String {
            // "/api/projects/p1/analyses/dev/c" becomes "/api/projects/p1/analysis-file/dev/c/"
            // plus MODEL_FILE_LOCATION; every "/analyses/" occurrence is replaced.
            return url.replace("/analyses/", "/analysis-file/") + "/$MODEL_FILE_LOCATION"
        }
    }

    private var modelfileUrl: String? = null
    val fileUrlList: MutableList<String> = ArrayList()
    var target: ObvanixAnalysisTarget? = null

    init {
        // Only logs; the object is still constructed with the suspicious commit time.
        if (commitTimeAsFull.contains("version") || commitTimeAsFull.contains("git")) {
            System.err.println("Erroneous data: url, committime, cat: " + url + "   -  " + commitTimeAsFull + "   -  " + analysisCategory)
        }
    }

    @Throws(RestAPIError::class, RestAPIUnauthenticated::class, RestAPIForbidden::class, ObvanixEngineError::class)
    fun fetchAndSetFileUrlList(authToken: CharArray, versionString: String,
                               doNotUseSystemProxySettings: Boolean): List<String> {
        val fileListing = getAnalysisFileListing(url, authToken, versionString, doNotUseSystemProxySettings)
        // Clearing stops repeated fetches from piling up entries, but modelfileUrl is not reset,
        // so a value found earlier survives a later listing.
        fileUrlList.clear()
        for (k in 0 until fileListing.length()) {
            val fileListingResultObj = fileListing.getJSONObject(k)
            val fileUrl = fileListingResultObj.getString("url")
            fileUrlList.add(fileUrl)
            // A current-name entry, with or without ".zip", always wins and a later one overwrites
            // an earlier one. This replaces a legacy entry that was seen first.
            if (fileUrl.endsWith(MODEL_FILE_LOCATION)
                    || fileUrl.endsWith( MODEL_FILE_LOCATION.replace(".zip", "")) ) {
                modelfileUrl = fileUrl
            } else if (modelfileUrl == null && (fileUrl.endsWith(MODEL_FILE_LOCATION_LEGACY) || fileUrl.endsWith(MODEL_FILE_LOCATION_LEGACY.replace(".zip", "")))) {
                // select legacy only, when the new one does not surface
                modelfileUrl = fileUrl
            }
        }
        // Thrown only after the whole listing is stored, so fileUrlList is still filled for the
        // warning output.
        if (modelfileUrl == null) {
            throw ObvanixEngineError("Cannot find the model file itself, please try another model.")
        }
        return fileUrlList
    }

    fun getModelfileUrl(): String? {
        if (modelfileUrl == null) {
            System.err.println("Warning: modelfileUrl is null " + target + " " + fileUrlList)
        }
        return modelfileUrl
    }

    fun setModelFileUrl(modelFileUrl:String) {
        this.modelfileUrl = modelFileUrl
    }

    override fun toString(): String {
        // Returns an empty string rather than null when no model file is known.
        if (modelfileUrl == null) {
            System.err.println("Warning: modelfileUrl is null " + target + " " + fileUrlList)
            return ""
        }
        return modelfileUrl!!
    }

    fun hasModelFile(): Boolean
    {
        return modelfileUrl != null
    }
}
