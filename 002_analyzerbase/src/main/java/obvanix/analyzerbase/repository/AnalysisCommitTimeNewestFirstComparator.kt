package obvanix.analyzerbase.repository

/**
 * Comparator to sort the Models with newest first based on commitTimeAsFull
 */
internal object AnalysisCommitTimeNewestFirstComparator : Comparator<ObvanixAnalysis> {
    /**
     * Equal times compare as 0 and keep their order in a stable sort.
     */
    override fun compare(o1: ObvanixAnalysis, o2: ObvanixAnalysis): Int {
        // Swapped operands give newest first; plain compareTo, so the ordering matches chronology
        // only if commitTimeAsFull sorts that way.
        return o2.commitTimeAsFull.compareTo(o1.commitTimeAsFull)
    }
}
