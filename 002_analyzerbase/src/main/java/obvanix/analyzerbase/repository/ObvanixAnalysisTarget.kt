package obvanix.analyzerbase.repository

import java.util.Comparator
import java.util.HashSet

import obvanix.analyzerbase.util.DateUtil

class ObvanixAnalysisTarget(var name: String, val obvanixAnalysisList: MutableList<ObvanixAnalysis>) {
    init {
        for (a in obvanixAnalysisList) {
            a.target = this
        }
        val du = DateUtil()
        // Sorts in place, so the caller's list is reordered and index 0 becomes the newest commit.
        if (obvanixAnalysisList.size > 0) {
            // newest commit first
            obvanixAnalysisList.sortWith(Comparator<ObvanixAnalysis> { o1, o2 ->
                val t1 = du.getCommitEpoch(o1.commitTimeAsFull)
                val t2 = du.getCommitEpoch(o2.commitTimeAsFull)
                // Arguments are swapped to give descending order by commit epoch.
                return@Comparator t2.compareTo(t1)
            })
        }
    }

    var project: ObvanixProject? = null

    /**
     * Correct only while the list stays sorted; addAnalysis keeps it newest first, but an analysis
     * added to obvanixAnalysisList directly is not sorted in.
     */
    fun getLatestObvanixAnalysis(): ObvanixAnalysis? = if (obvanixAnalysisList.size > 0) obvanixAnalysisList[0] else null

    fun fetchTargetCategory(): String {
        val categories = HashSet<String>()
        for (obvanixAnalysis in obvanixAnalysisList) {
            categories.add(obvanixAnalysis.analysisCategory)
        }
        return fetchHighestPriorityCategory(categories)
    }

    /**
     * Matches a name in which "/" was encoded as "__slash__".
     */
    fun nameEquals(target: String): Boolean = name == target || name == target.replace("__slash__", "/")

    fun addAnalysis(a:ObvanixAnalysis) {
        // newest commit first: insert before the first older analysis
        val du = DateUtil()
        val i = obvanixAnalysisList.indexOfFirst { du.getCommitEpoch(it.commitTimeAsFull) < du.getCommitEpoch(a.commitTimeAsFull) }
        obvanixAnalysisList.add(if (i == -1) obvanixAnalysisList.size else i, a)
        a.target = this
    }

    companion object {
        /**
         * This is a mutable var, so reassigning it changes the priority for all callers.
         */
        var categoryPriorityList: List<String> = listOf("master", "long-living", "topic", "unknown")

        /**
         * Priority order for code-quality analysis target category:
         * [master, long-living, topic, unknown]
         */
        fun fetchHighestPriorityCategory(categories: Set<String>): String {
            for (category in categoryPriorityList) {
                if (categories.contains(category)) {
                    return category
                }
            }
            // Categories that are not in the priority list, and an empty set, fall back to
            // "unknown".
            return "unknown"
        }
    }
}
