package obvanix.analyzerbase.data

/**
 * One attribute to propagate and how; value equality keeps a name and type pair only once in
 * DataSource's set.
 */
data class PropagateAction(val attribute: String?, val propagateType: PropagateType) : java.io.Serializable
