package obvanix.analyzerbase.repository

/**
 * Sorts the targets by the commit time of their latest analysis, newest first
 */
internal object TargetNewestAnalysisFirstComparator : Comparator<ObvanixAnalysisTarget> {
    /**
     * Both targets' latest analyses are looked up again on every comparison; this object keeps
     * nothing between calls.
     */
    override fun compare(t1: ObvanixAnalysisTarget, t2: ObvanixAnalysisTarget): Int {
        val t1LatestAnalysis = t1.getLatestObvanixAnalysis()
        val t2LatestAnalysis = t2.getLatestObvanixAnalysis()
        // Arguments are swapped for newest first; a target with no latest analysis (null) sorts
        // last.
        return compareValues(t2LatestAnalysis?.commitTimeAsFull, t1LatestAnalysis?.commitTimeAsFull)
    }
}
