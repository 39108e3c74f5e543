/*
 * Declares a graph model that compares two sides, A and B. It reports the nodes found on only one
 * side and the nodes that are identical or different. It splits the differing nodes into those
 * with attribute, child and dependency differences, and it can produce comparison attributes.
 */
package obvanix.analyzerbase.data

interface CompareGraphModelInterface : GraphModelInterface {
	fun getOrphansFromA(): ArrayList<String>
	fun getOrphansFromB(): ArrayList<String>


	fun getIdenticalNodes(): Collection<String>

	fun getDifferentNodes(): Collection<String>

	fun getNodesWithDifferentAttributes(): Collection<String>

	fun getNodesWithDifferentChildren(): Collection<String>

	fun getNodesWithDifferentDependencies(): Collection<String>

	fun produceCompareAttribute()

	fun hasDependencyDifference(nodeAttributes: Map<String, String>): Boolean

	fun getDependenciesWithIdExcluding(
		nodeB: String,
		firstSide: String,
		secondSide: String
	): List<SElementAssociation>

	companion object {

		// Shared attribute-name constants that let implementations and callers read and write
		// comparison results under the same keys.
		val CHANGE_COUNT: String = "_change_count"
		val CHANGED_ATTRIBUTES: String = "_attr_diff"
		val CHANGED_DEP: String = "_changed_dep"
		val CHANGED_CHILD: String = "_changed_child"
		val ONLY_IN: String = "_only_in"

	}
}
