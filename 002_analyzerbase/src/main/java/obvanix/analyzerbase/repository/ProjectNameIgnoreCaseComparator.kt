package obvanix.analyzerbase.repository

/**
 * Sort (case-insensitive alphabetical order) comparator for the projects
 */
internal object ProjectNameIgnoreCaseComparator : Comparator<ObvanixProject> {
    /**
     * Case is ignored, so "alpha" and "Alpha" compare equal and keep their incoming order in a
     * stable sort.
     */
    override fun compare(o1: ObvanixProject, o2: ObvanixProject): Int {
        // ignoreCase compares character by character, not by locale collation.
        return o1.name.compareTo(o2.name, ignoreCase = true)
    }
}
