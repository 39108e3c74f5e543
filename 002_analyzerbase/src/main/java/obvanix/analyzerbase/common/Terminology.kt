/*
 * Holds fixed text labels that name the dependency views and the lookup-level steps used when
 * recursing dependencies.
 */
package obvanix.analyzerbase.common

object Terminology {
    val INBOUND_AND_OUTBOUND_VIEW = "Inbound and Outbound View"
	val OUTBOUND_VIEW = "Outbound View"
	val INBOUND_VIEW = "Inbound View"
	val DEPENDENCIES_WITHIN_THE_SCOPE_VIEW = "Dependencies within the Scope View"
	val STRUCTURE_VIEW = "Structure View"
	val LOOKUP_LEVEL_FURTHER = "Lookup Level Further when Recursing the Dependencies"
	val LOOKUP_LEVEL_LESS = "Lookup Level Less when Recursing the Dependencies"

}
