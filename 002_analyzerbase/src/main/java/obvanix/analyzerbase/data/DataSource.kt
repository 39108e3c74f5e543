package obvanix.analyzerbase.data

/**
 * A data source that offers data from some other location i.e. a file
 */


open class DataSource(modelPath: String) {


	/**
	 * Metadata of Nodes.
	 * A dict of maps with 'name' as KEY and  Map< annotionName, value> as value
	 *
	 */
	var nodeData: MutableMap<String, MutableMap<String, String>> = mutableMapOf()
		protected set

	/**
	 * For Compressed model - shows which nodes are the members of this node
	 *
	 */
	var memberMap: MutableMap<String, MutableSet<String>> = mutableMapOf()
		protected set

	/**
	 * For Compressed model - which member contain an attribute
	 */
	var sourceMap: MutableMap<String, MutableSet<String>> = mutableMapOf()
		protected set
	var modelAttributes: MutableMap<String, String> = mutableMapOf()
		protected set

	/**
	 * Associations of nodes. The same set in a sub-graph relative to a subset
	 *
	 */
	val associations: MutableList<SElementAssociation> = mutableListOf()

	/**
	 * Attributes found on the nodes. A flat set of keys.
	 */
	protected var attributeNames: MutableSet<String> = mutableSetOf()

	/**
	 * Live view of depAttrNames, not a copy; changes through it change the data source.
	 */
	val dependencyTypes: MutableCollection<String>
		get() = depAttrNames

	/**
	 * Attributes found on the associations (dependencies). A flat set of keys.
	 */
	protected var depAttrNames: MutableSet<String> = mutableSetOf()

	var modelPath:String?=modelPath

	var isDetailedModelDueToLowMemory: Boolean = true
		protected set

	/**
	 * Stores what should be propagated upwards
	 */
	internal var propagateActions: MutableSet<PropagateAction> = mutableSetOf()

	var metaData: MutableMap<String, MutableMap<String, String>> = mutableMapOf()
		protected set

	/**
	 * Store the files (sourcefiles) that were used in the creation of each member - key=membername value=List of sourcefile names
	 */
	var sourcefileMemberMap: MutableMap<String, MutableList<String>> = mutableMapOf()
		protected set

	/**
	 * Returns a copy of the node names, so changing the list does not touch nodeData.
	 */
	fun getNodeList(): ArrayList<String> {
		return java.util.ArrayList<String>(nodeData.keys)
	}

	var elementGraphModel: ElementGraphModel? = null
		protected set

	/**
	 * Copies the set into a list, so callers cannot change the stored actions; list order follows
	 * the set's iteration order.
	 */
	fun getPropagateActions(): MutableList<PropagateAction> {
		val v: MutableList<PropagateAction> = mutableListOf()
		v.addAll(propagateActions)
		return v
	}

	/**
	 * Throws when the value is not a known propagate type; duplicate name and type pairs are kept
	 * only once.
	 */
	fun addPropagateAction(attrname: String, value: String) {
		val p = AttributePropagator.mapPropagateType(value)
			?: throw Exception("Cannot identify propagate type")
		this.propagateActions.add(PropagateAction(attrname, p))
	}


	/**
	 * Requires elementGraphModel to be set, or the !! throws; both endpoints are created when
	 * missing.
	 */
	protected fun addDep(depType: String, info: String?, id1: String, id2: String) {

		val x: Element = this.elementGraphModel!!.createOrGetElementFromPath(id1)
		val y: Element = this.elementGraphModel!!.createOrGetElementFromPath(id2)
		val ea: SElementAssociation = SElementAssociation(x, y, depType)
		ea.initElems()
		// A null or empty info string adds no detail attribute.
		if (info != null && info.length > 0) {
			ea.addAttribute("detail", info)
		}

	}

	val attributeNamesView: Collection<String>
		get() = attributeNames

	fun hasElementGraphModel(): Boolean {
		return this.elementGraphModel != null
	}
}
