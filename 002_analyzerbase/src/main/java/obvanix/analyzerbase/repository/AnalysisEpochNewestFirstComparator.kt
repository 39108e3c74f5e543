package obvanix.analyzerbase.repository

import obvanix.analyzerbase.util.DateUtil

/**
 * Internal class in order to sort the Models based on the commit epoch, newest first
 */
internal class AnalysisEpochNewestFirstComparator(private val du: DateUtil) : Comparator<ObvanixAnalysis> {
    /**
     * Parses both commit times on every comparison, so sorting n models calls getCommitEpoch about
     * n log n times.
     */
    override fun compare(o1: ObvanixAnalysis, o2: ObvanixAnalysis): Int {
        val t1 = du.getCommitEpoch(o1.commitTimeAsFull)
        val t2 = du.getCommitEpoch(o2.commitTimeAsFull)
        // With t2 first, the larger epoch sorts earlier.
        return t2.compareTo(t1)
    }
}
