package obvanix.analyzerbase.repository

/**
 * Sorts the targets by the commit time of their latest analysis, newest first
 */
internal object ModelRepositoryPopulateModelsListSortedClosure2 : Comparator<ObvanixAnalysisTarget> {
    override fun compare(t1: ObvanixAnalysisTarget, t2: ObvanixAnalysisTarget): Int {
        val t1LatestAnalysis = t1.getLatestObvanixAnalysis()
        val t2LatestAnalysis = t2.getLatestObvanixAnalysis()
        // Arguments are swapped for newest first; a target with no latest analysis throws
        // NullPointerException instead of sorting last.
        return t2LatestAnalysis!!.commitTimeAsFull.compareTo(t1LatestAnalysis!!.commitTimeAsFull)
    }
}
