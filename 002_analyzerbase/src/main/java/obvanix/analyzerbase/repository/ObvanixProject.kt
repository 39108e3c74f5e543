/*
 * Models a project that owns a list of analysis targets, and builds such projects from the REST
 * API. The companion first fetches the project array. For each project it then queries the
 * analyses grouped by target name, turns each entry into an ObvanixAnalysis and wraps each
 * non-empty group in a target. Building a project, or calling addTarget, sets each target's
 * project back-reference. populatePrioritizedObvanixAnalysisTargetList reorders the targets by the
 * shared category priority list, and sendFeedback posts a composed text message. The network calls
 * build their URLs from AppCredentials.domain and pass the token, the version string and the proxy
 * flag on to WebUtil.
 */
package obvanix.analyzerbase.repository

import org.json.JSONArray
import org.json.JSONObject
import obvanix.analyzerbase.connectivity.AppCredentials
import obvanix.analyzerbase.util.ProgressInterface
import obvanix.analyzerbase.util.RestAPIError
import obvanix.analyzerbase.util.RestAPIForbidden
import obvanix.analyzerbase.util.RestAPIUnauthenticated
import obvanix.analyzerbase.util.WebUtil

class ObvanixProject(var name: String, val projectId: String, internal val obvanixAnalysisTargetList: MutableList<ObvanixAnalysisTarget>) {

    /**
     * Links every target passed to the constructor back to this project, so each target can reach
     * its owner from the start.
     */
    init {
        for (t in obvanixAnalysisTargetList) {
            t.project = this
        }
    }

    fun getObvanixAnalysisTargetList(): MutableList<ObvanixAnalysisTarget> {
        return obvanixAnalysisTargetList
    }

    /**
     * Compares the id only; a null pid never matches, because projectId is non-null.
     */
    fun equalsUid(pid: String?): Boolean {
        return projectId == pid
    }

    /**
     * Groups the targets by category in a hash map, then joins the groups in the order of
     * categoryPriorityList, keeping the original order within each category. Targets whose
     * category is absent from the priority list are left out, so the result can be shorter than
     * the stored list. Example: targets A(x), B(y), C(x) with priority [y, x] give [B, A, C].
     */
    fun populatePrioritizedObvanixAnalysisTargetList(): MutableList<ObvanixAnalysisTarget> {
        // Map categories to target lists
        val categoryTargetListMap = HashMap<String, ArrayList<ObvanixAnalysisTarget>>()

        for (obvanixAnalysisTarget in obvanixAnalysisTargetList) {
            val category = obvanixAnalysisTarget.fetchTargetCategory()

            if (!categoryTargetListMap.containsKey(category)) {
                val targetList = ArrayList<ObvanixAnalysisTarget>()
                targetList.add(obvanixAnalysisTarget)
                categoryTargetListMap[category] = targetList
            } else {
                categoryTargetListMap[category]!!.add(obvanixAnalysisTarget)
            }
        }
        // Prioritize
        val targetList = ArrayList<ObvanixAnalysisTarget>()
        for (category in ObvanixAnalysisTarget.categoryPriorityList) {
            if (categoryTargetListMap.containsKey(category)) {
                targetList.addAll(categoryTargetListMap[category]!!)
            }
        }
        return targetList
    }

    /**
     * Sets the back-reference in the same way init does for the constructor list.
     */
    fun addTarget(t: ObvanixAnalysisTarget) {
        obvanixAnalysisTargetList.add(t)
        t.project = this
    }

    override fun toString(): String {
        return name
    }

    companion object {

        @Throws(RestAPIError::class, RestAPIUnauthenticated::class, RestAPIForbidden::class)
        fun fetchObvanixProjectList(authToken: CharArray,
                                      pi: ProgressInterface, versionString: String,
                                      doNotUseSystemProxySettings: Boolean):
                MutableList<ObvanixProject> {

            val obvanixProjectList = ArrayList<ObvanixProject>()
            val projectsArr = queryProjects(authToken, versionString, doNotUseSystemProxySettings)

            // Progress is reported before each project is handled, so 4 projects give phases 0,
            // 25, 50 and 75; the loop never reports 100.
            for (i in 0 until projectsArr.length()) {
                val completed = i.toFloat() / projectsArr.length()

                val now = Math.round(completed * 100f)
                pi.progressPhase(now)

                val project = projectsArr.getJSONObject(i)
                val projectId = project.getString("id")
                val projectName = project.getString("name")

                // Makes one extra request per project; the result is an object whose keys are
                // target names and whose values are arrays of analyses.
                val analysisResult = queryProjectAnalysisTargets(projectId,
                        authToken, versionString, doNotUseSystemProxySettings)

                val obvanixAnalysisTargetList = ArrayList<ObvanixAnalysisTarget>()

                val targets = analysisResult.keys()
                while (targets.hasNext()) {
                    val target = targets.next()
                    val analyses = analysisResult.getJSONArray(target)
                    val obvanixAnalysisList = ArrayList<ObvanixAnalysis>()

                    for (j in 0 until analyses.length()) {
                        val analysis = analyses.getJSONObject(j)
                        val analysisUrl = analysis.getString("url")
                        if (analysisUrl.endsWith("version.csv")
                                || analysisUrl.endsWith("git")
                                || analysisUrl.endsWith("file_listing.txt.zip")) {
                            // Skip version, git and file listing entries
                            continue
                        }
                        val analysisCommitTimeStr = analysis.getString("commit_time")
                        val analysisCategory = analysis.getString("category")

                        val obvanixAnalysis = ObvanixAnalysis(analysisUrl, analysisCommitTimeStr, analysisCategory, -1L, -1L)
                        obvanixAnalysisList.add(obvanixAnalysis)
                    }
                    // A target whose entries were all skipped is dropped, so no project holds an
                    // empty target.
                    if (!obvanixAnalysisList.isEmpty()) {
                        val obvanixAnalysisTarget = ObvanixAnalysisTarget(target, obvanixAnalysisList)
                        obvanixAnalysisTargetList.add(obvanixAnalysisTarget)
                    }
                }
                val obvanixProject = ObvanixProject(projectName,
                        projectId, obvanixAnalysisTargetList)
                obvanixProjectList.add(obvanixProject)

            }

            // Reported after the loop; with zero projects this is the only progress update.
            pi.progressPhase(90)
            pi.setText("Sync ready, updating UI")

            return obvanixProjectList
        }

        @Throws(RestAPIError::class, RestAPIUnauthenticated::class, RestAPIForbidden::class)
        fun sendFeedback(feedbackMessage: String, rating: String?, ratingValue: Int?,
                         authToken: CharArray, versionInfo: String,
                         doNotUseSystemProxySettings: Boolean) {
            val data = HashMap<String, String>()
            // Builds a plain-text body from the feedback, the rating label or "No rating", the
            // star value or "No rating", and the version info after a blank gap. The body is sent
            // as the single "message" field.
            var msg = "Feedback: $feedbackMessage\n"
            msg += "Selected rating: "
            if (rating != null) {
                msg += rating + '\n'
            } else {
                msg += "No rating\n"
            }
            msg += "Rating stars: "
            if (ratingValue != null) {
                msg += ratingValue.toString() + '\n'
            } else {
                msg += "No rating\n"
            }
            msg += "\n\nApp version, JRE:\n " + versionInfo
            data["message"] = msg
            WebUtil.sendJSONPostRequest("${AppCredentials.domain!!}/api/feedback",
                    data, authToken, doNotUseSystemProxySettings, versionInfo)
        }

        /**
         * The response is read as a JSON array; a null response fails at the !! with a
         * NullPointerException.
         */
        @Throws(RestAPIError::class, RestAPIUnauthenticated::class, RestAPIForbidden::class)
        fun queryProjects(authToken: CharArray, versionString: String, doNotUseSystemProxySettings: Boolean): JSONArray {
            return WebUtil.sendJSONGetRequest("${AppCredentials.domain!!}/api/projects",
                    authToken, versionString, doNotUseSystemProxySettings)!!.getArray()
        }

        @Throws(RestAPIError::class, RestAPIUnauthenticated::class, RestAPIForbidden::class)
        fun queryProjectAnalysisTargets(projectId: String,
                                        authToken: CharArray, versionString: String, doNotUseSystemProxySettings: Boolean): JSONObject {

            // The request carries per_target_limit=3, and the response is read as a JSON object
            // keyed by target name, which fetchObvanixProjectList iterates.
            return WebUtil.sendJSONGetRequest("${AppCredentials.domain}/api/projects/$projectId/analyses?per_target_limit=3",
                    authToken, versionString, doNotUseSystemProxySettings)!!.getObject()
        }
    }
}
