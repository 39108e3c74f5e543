/*
 * Holds the shared lookup state of an analysed dependency graph: attribute paths and values,
 * member and source maps, per-attribute metadata, model-wide attributes, rule data and pending
 * expand operations. A model either stands alone or points at a separate total model, and then
 * search results are read from that total model. transferDataSource loads maps, metadata and model
 * attributes from a DataSource. autoPropagate then turns attribute metadata flagged with
 * "propagate" into AttributePropagator runs, skipping attributes whose metadata already says
 * "propagated". calculateDistributions groups dependencies by one endpoint and counts them by
 * dependency type and by target category.
 */
package obvanix.analyzerbase.data

import com.google.common.collect.Maps
import obvanix.analyzerbase.repository.ModelRepositoryUtils

abstract class GraphModel : GraphModelInterface, java.io.Serializable {

    @JvmField
    var modelPath = ""

    /**
     * The getter below falls back to this, so totalModel never yields null despite its declared
     * type.
     */
    private var totalModelValue: GraphModelInterface? = null // null when yet to be determined
    val totalModel: GraphModelInterface?
        get() = if (totalModelValue == null) this else totalModelValue // once defined (or if it is this), lets return that

    // known attribute names within the project
    private var attributeNameSet: Set<String> = mutableSetOf()
    // known dependency types in use
    var dependencyTypeSet: MutableSet<String> = mutableSetOf()
    /**
     * Filled by subclasses; fetchHiddenElementsList hands out this same list, so callers see later
     * changes.
     */
    protected val hiddenElementsList = ArrayList<String>()

    private val attributePaths = mutableSetOf<String>()
    internal var numericAttributes: MutableSet<String> = HashSet() // attributes with values that are numeric
    /**
     * Its key set is what fetchAllAttributes returns.
     */
    internal var attrValuesMap: MutableMap<String, MutableSet<String>> = Maps.newHashMap() // map of element attribute to elements attribute's values
    internal var attrValuesMapType: MutableMap<String, MutableMap<String, MutableList<String>>> = mutableMapOf() // map of element type name to attribute name to unique attribute keys
    private var memberMap: MutableMap<String, MutableSet<String>> = Maps.newHashMap() // map of element to member names
    private var sourceMap: MutableMap<String, MutableSet<String>> = Maps.newHashMap() // map of element name and corresponding source paths
    private var openedFromLocalFileOnly = false
    private val sourceNodeData = HashMap<String, Map<String, String>>()
    private val memberNodeData = HashMap<String, Map<String, String>>()
    private val attributeConfigurations: MutableMap<String, MutableMap<String, String>> = mutableMapOf() // map of attribute to attribute's metadata to metadata value
    private val searchResult = SearchResult()
    private val members = ArrayList<String>()
    private var sourcefileMemberMap: MutableMap<String, MutableList<String>> = mutableMapOf() // map of member to source file
    /**
     * Returned as the live list by fetchBlacklistedInCoupling; emptied only by clearAll.
     */
    private val blacklistedInCoupling: MutableList<Pair<String, Int>> = mutableListOf()
    /**
     * Appended by addExpandOperation and emptied by clearExpandOperations and clearAll.
     */
    val expandOps: MutableList<ForceDetailOperationInterface> = mutableListOf()

    constructor(m: String) {
        modelPath = m
    }

    /**
     * Calls the single-argument constructor first, so modelPath is set before the total model is
     * recorded.
     */
    constructor(modelPath: String, totalModel: GraphModelInterface?) : this(modelPath) {
        setTotalModel(totalModel)
    }

    private fun setTotalModel(totalModel: GraphModelInterface?) {
        // Prints the enclosing method's name and the argument to standard output, with no trailing
        // newline, using an anonymous object to find the method by reflection.
        print(object {}.javaClass.enclosingMethod.name + "(\"" + totalModel + "\")")
        this.totalModelValue = totalModel
    }

    override fun fetchModelPath(): String {
        return modelPath
    }

    override fun fetchTotalModel(): GraphModelInterface {
        // Cannot throw, because the totalModel getter substitutes this when no total model was
        // set.
        return this.totalModel!!
    }

    fun thisIsTotalModel(): Boolean {
        // Uses equals, so it is true whenever no separate total model was given.
        return this == this.totalModel
    }

    internal fun addModelAttributes(attr: Map<String, String>) {
        // Same-named keys overwrite existing model attributes.
        modelAttributes.putAll(attr)
    }

    override fun fetchProjectId(): String? {
        return ModelRepositoryUtils.extractProjectIdFromModelPath(modelPath)
    }

    override fun fetchAttributesOfNode(id: String): Map<String, String>? {
        return fetchNodeAttributes(id)
    }

    fun addExpandOperation(op: ForceDetailOperationInterface) {
        expandOps.add(op)
    }

    fun clearExpandOperations() {
        expandOps.clear()
    }

    /**
     * Keeps the slash, so "a/b/c" gives "/c"; a name with no slash comes back unchanged.
     */
    fun convert(n: String): String {
        val pos = n.lastIndexOf('/')
        return if (pos != -1) {
            n.substring(pos)
        } else
            n
    }

    /**
     * Drops the path segments whose 1-based position is in levels, counting only non-empty
     * segments. For "/a/b/c" with levels [2], the leading empty part is skipped, "a" is position 1
     * and kept, "b" is position 2 and dropped, and "c" is kept, giving "/a/c".
     */
    fun convert(n: String, levels: List<Int>): String {
        var i = 1
        val splitted = n.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var newId = StringBuilder()
        for (part in splitted) {
            if (part == "")
                continue
            if (!levels.contains(i))
                newId.append("/").append(part)
            i++
        }
        // If every segment was dropped, the last segment is kept anyway: "a/b" with levels [1, 2]
        // gives "/b".
        if (newId.toString() == "") {
            newId = StringBuilder('/' + splitted[splitted.size - 1])
        }
        return newId.toString()
    }

    override fun containsAttributePath(selectedGlobalPath: String): Boolean {
        return attributePaths.contains(selectedGlobalPath)
    }

    override fun addAttributePath(name: String) {
        attributePaths.add(name)
    }

    override fun belongsToNumericAttributes(a: String): Boolean {
        return numericAttributes.contains(a)
    }

    override fun fetchNumericAttributes(): Set<String> {
        return numericAttributes
    }

    override fun fetchAllAttributes(): Collection<String> {
        return attrValuesMap.keys
    }

    /**
     * Returns false at this level.
     */
    override fun checkIfLocallyAnalysed(): Boolean {
        return false
    }

    override fun fetchBlacklistedInCoupling(): Collection<Pair<String, Int>> {
        return blacklistedInCoupling
    }

    override fun checkIfOpenedFromLocalFileOnly(): Boolean {
        return openedFromLocalFileOnly
    }

    override fun setOpenedFromLocalFileOnly(b: Boolean) {
        openedFromLocalFileOnly = b
    }

    /**
     * Replaces the field with the given map instance instead of merging into the current one.
     */
    private fun setMemberMap(memberMap: MutableMap<String, MutableSet<String>>) {
        this.memberMap = memberMap
    }

    private fun setSourcesMap(sourcesMap: MutableMap<String, MutableSet<String>>) {
        this.sourceMap = sourcesMap
    }

    private fun setSourcefileMemberMap(sourcefileMemberMap: MutableMap<String, MutableList<String>>) {
        this.sourcefileMemberMap = sourcefileMemberMap
    }

    override fun toDepsText(): String {
        // Delegates to the three-flag overload with every flag set to true.
        return toDepsText(true, true, true)
    }

    @Throws(InterruptedException::class)
    override fun autoPropagate(pActions: List<PropagateAction>) {
        // Actions taken from the attribute metadata come first, and the caller's actions run after
        // them.
        val pas = buildPropagateActions()
        pas.addAll(pActions)
        for (pa in pas) {
            // Repeated for every action, because caller-supplied actions were never filtered by
            // buildPropagateActions. An action with a null attribute fails on the !! below.
            if (hasBeenPropagated(pa.attribute))
                continue
            AttributePropagator().propagateAttribute(this, pa.attribute!!, pa.propagateType, null, "")
        }
    }

    /**
     * Collects an action for each configured attribute that has a "propagate" entry and is not
     * marked as propagated. A propagate value that mapPropagateType maps to null throws at the !!.
     */
    private fun buildPropagateActions(): MutableList<PropagateAction> {
        val pas = mutableListOf<PropagateAction>()
        for((key, value) in fetchAttributeConfigurations()) {
            if (value.containsKey("propagate") && !hasBeenPropagated(key)) {
                val pt = value["propagate"]!!
                val pType: PropagateType = AttributePropagator.mapPropagateType(pt)!!
                pas.add(PropagateAction(key, pType))
            }
        }
        return pas
    }

    /**
     * True only when the attribute has metadata whose "propagated" value is exactly "true"; a null
     * or unknown name is simply not found.
     */
    private fun hasBeenPropagated(n: String?): Boolean {
        val map = fetchAttributeConfigurations()
        return map.containsKey(n) && map[n]!!.containsKey("propagated") && map[n]!!["propagated"] == "true"
    }

    /**
     * Creates the metadata entry if the attribute has none yet, so a later hasBeenPropagated call
     * sees the mark.
     */
    override fun markPropagation(name: String) {
        val m = fetchAttributeConfigurations()[name]
        if (m != null) {
            m["propagated"] = "true"
        } else {
            val map: MutableMap<String, String> = HashMap()
            map["propagated"] = "true"
            fetchAttributeConfigurations().put(name, map)
        }

    }

    override fun fetchSearchResult(): SearchResult {
        // Compares by identity, unlike thisIsTotalModel's equals, and reads from the total model
        // whenever this is a different object.
        return if (this.totalModel != null && this !== this.totalModel!!) {
            totalModel!!.fetchSearchResult()
        } else
            searchResult
    }

    /**
     * Leaves modelPath, the total model link, modelAttributes, attributeNameSet,
     * dependencyTypeSet, hiddenElementsList, propagateActions and the rule data untouched.
     */
    override fun clearAll() {
        sourcefileMemberMap.clear()
        memberMap.clear()
        memberNodeData.clear()
        sourceMap.clear()
        sourceNodeData.clear()
        attributePaths.clear()
        numericAttributes.clear()
        attrValuesMap.clear()
        attrValuesMapType.clear()
        attributeConfigurations.clear()
        searchResult.reset()
        members.clear()
        sourcefileMemberMap.clear()
        blacklistedInCoupling.clear()
        expandOps.clear()
    }

    /**
     * Accumulates distinct values as a comma-separated string. Existing "a" plus "b" becomes "a,
     * b". Adding "a" again then gives "a, b, a", because the check compares against the whole
     * stored string.
     */
    override fun setAttributeOfAttribute(attributeName: String, attributeOfAttribute: String, value: String) {
        val attrConf = attributeConfigurations.computeIfAbsent(attributeName) { mutableMapOf() }
        val v = attrConf[attributeOfAttribute]
        if (v != null) {
            if (v != value)
                attrConf[attributeOfAttribute] = "$v, $value"
        } else
            attrConf[attributeOfAttribute] = value
    }

    /**
     * Compares the whole stored value, so after accumulation to "a, b" a query for "a" returns
     * false.
     */
    override fun hasMetaAttr(attr: String, attrAttr: String, attrAttrValue: String): Boolean {
        if (attributeConfigurations.containsKey(attr)) {
            if (attributeConfigurations[attr]!!.containsKey(attrAttr)) {
                return attributeConfigurations[attr]!![attrAttr] == attrAttrValue
            }
        }
        return false
    }

    /**
     * Replaced as a whole by transferDataSource and returned by getPropagateActions.
     */
    private var propagateActions: List<PropagateAction> = mutableListOf()

    private fun setPropagateActions(propagateActions: List<PropagateAction>) {
        this.propagateActions = propagateActions
    }

    /**
     * Uses putAll, so a metadata key that is already present is overwritten rather than
     * accumulated as in setAttributeOfAttribute.
     */
    private fun addMetadata(ds: DataSource) {
        for ((key, value) in ds.metaData) {
            val attrConf = fetchAttributeConfigurations().computeIfAbsent(key) { HashMap() }
            attrConf.putAll(value)
        }
    }

    override fun fetchAttributeConfigurations(): MutableMap<String, MutableMap<String, String>> {
        return attributeConfigurations
    }

    /**
     * Builds a new map on each call, so changes to it do not reach attributeConfigurations.
     */
    override fun fetchAttributeDescriptionReadOnly(): Map<String, String> {
        val h = HashMap<String, String>()
        for ((key, value) in attributeConfigurations) {
            if (value.containsKey("description")) {
                h[key] = value["description"]!!
            }
        }
        return h
    }

    override fun getPropagateActions(): List<PropagateAction> {
        return propagateActions
    }

    /**
     * The maps are replaced before modelPath is read, so a null ds.modelPath throws after they
     * have already been swapped. Metadata and model attributes are merged only after that point.
     */
    override fun transferDataSource(ds: DataSource) {
        this.setPropagateActions(ds.getPropagateActions())
        this.setMemberMap(ds.memberMap)
        this.setSourcesMap(ds.sourceMap)
        this.setSourcefileMemberMap(ds.sourcefileMemberMap)
        this.modelPath = ds.modelPath!!
        this.addMetadata(ds)
        this.addModelAttributes(ds.modelAttributes)
    }

    private var _ruleData: Map<String, Map<String, String>>? = null

    override fun setRuleViolationData(ruleData: Map<String, Map<String, String>>) {
        _ruleData = ruleData
    }
    override fun fetchRuleData(): Map<String, Map<String, String>>? {
        return _ruleData
    }

    override fun addModelAttribute(attr: String, value: String) {
        modelAttributes[attr] = value
    }

    override fun fetchModelAttribute(attr: String): String? {
        return modelAttributes[attr]
    }

    /**
     * Parses "layer_order" as ";"-separated entries. "path:n" sets an explicit number; a bare path
     * gets its 1-based position, and empty entries still advance the position. "a;b:5;;c" gives
     * a=1, b=5, c=4. A non-numeric value after the colon throws NumberFormatException.
     */
    override fun modelAttributeLayerOrder(): MutableMap<String,Int> {
        val out = HashMap<String,Int>()
        val v = fetchModelAttribute("layer_order")
        if (v !== null) {
            var index = 1
            for (l in v.split(";").toTypedArray()) {
                if (l.isNotEmpty()) {
                    if (l.contains(":")) {
                        val path = l.substring(0, l.indexOf(":"))
                        out[path] = l.substring(l.indexOf(":") + 1).toInt()
                    } else
                        out[l] = index
                }
                index++
            }
        }
        return out
    }

    /**
     * Groups dependencies by the path of one endpoint at the given detail. "UseInternal" and
     * "UseFrom" both group by the source path, "UseTo" groups by the target path, and any other
     * value puts everything under "". Each group gets counts per dependency type plus four
     * category counters, and a list of (target path, category, dependency) triples.
     */
    override fun calculateDistributions(deps: MutableList<ISElementAssociation>, useTo: String, detail: Int): MutableMap<String, Pair<MutableMap<String, Int>, MutableList<Triple<String, String, ISElementAssociation>>>> {
        val out = mutableMapOf<String, Pair<MutableMap<String, Int>, MutableList<Triple<String, String, ISElementAssociation>>>>()
        val depsMap = HashMap<String, MutableList<ISElementAssociation>>()
        for (d in deps) {
            val elem = when (useTo) {
                "UseInternal" -> d.fetchFromPath(detail)
                "UseTo" -> d.fetchToPath(detail)
                "UseFrom" -> d.fetchFromPath(detail)
                else -> ""
            }
            depsMap.computeIfAbsent(elem) { mutableListOf() }.add(d)
        }
        for ((key, value) in depsMap) {
            val calculations = mutableMapOf<String,Int>()
            val categorizedDeps = mutableListOf<Triple<String,String,ISElementAssociation>>()
            out[key] = Pair(calculations, categorizedDeps)
            var publicP = 0
            var platform = 0
            var uncategorized = 0
            var resource = 0
            val depTypeCountMap = HashMap<String, Int>()
            for (d in value) {
                var category = ""
                val type = d.fetchType()
                val cat = d.fetchUsedElementAttribute("category", this)
                // Elements under "_plat/" or "_pub/" get their category here; the category checks
                // below count each dependency once.
                if (d.toContainsElementEndingWith("_plat") || d.toContainsElementEndingWith("_pub")) {
                    // A "_plat"/"_pub" element that matches neither substring leaves the category
                    // empty, so that dependency is not counted in any category.
                    if (d.toContains("_plat/")) {
                        // "platform, but with metaxml error" still contains "platform", so it is
                        // counted as platform below.
                        category = if (cat != null && (cat == "platform" || cat == "domain")) cat
                        else "platform, but with metaxml error"
                    } else if (d.toContains("_pub/")) {
                        category = if (cat == "public") cat
                        else "public, but with metaxml error"
                    }
                } else {
                    category = "uncategorized"
                    // The category attribute overrides "uncategorized" only for the listed values;
                    // any other value leaves it uncategorized.
                    if (cat != null && cat.isNotEmpty()) when (cat) {
                        "platform", "domain" -> category = "platform"
                        "public", "resource", "internal" -> category = cat
                    }
                }
                // Order matters because labels are matched by substring. "internal" is renamed to
                // "uncategorized" and counted; a plain "uncategorized" is counted only when the
                // dependency type is "interface".
                if (category.contains("public")) publicP++
                else if (category.contains("platform") || category.contains("domain")) platform++
                else if (category.contains("resource")) resource++
                else if (category.contains("internal")) {
                    category = "uncategorized"
                    uncategorized++
                } else if (category.contains("uncategorized") && type == "interface") uncategorized++

                    categorizedDeps.add(Triple(d.fetchToPath(), category, d))

                // Counts each dependency type within the group, starting at 1 on first sight.
                if (!depTypeCountMap.containsKey(d.fetchType())) {
                    depTypeCountMap[type] = 1
                } else {
                    depTypeCountMap[type] = depTypeCountMap[type]!!.plus(1)
                }
            }
            // Type counts are written first, so a dependency type named "public", "platform",
            // "uncategorized" or "resource" is overwritten by the category counter of that name.
            for ((key1, value1) in depTypeCountMap) {
                calculations[key1] = value1
            }
            calculations["public"] = publicP
            calculations["platform"] = platform
            calculations["uncategorized"] = uncategorized
            calculations["resource"] = resource
        }
        return out
    }

    override fun fetchAttributeNameSet(): HashSet<String> {
        // The default mutableSetOf is a LinkedHashSet, which passes this cast; a set given to
        // setAttributeNameSet that is not a HashSet throws ClassCastException here.
        return attributeNameSet as HashSet<String>
    }

    override fun addToDependencyTypeSet(dependencyTypes: Collection<String>) {
        dependencyTypeSet.addAll(dependencyTypes)
    }

    /**
     * Written by addModelAttribute, addModelAttributes and transferDataSource, and read by
     * modelAttributeLayerOrder; clearAll does not empty it.
     */
    val modelAttributes: MutableMap<String, String> = mutableMapOf()

    internal fun getModelAttributes(): Map<String, String> {
        return modelAttributes
    }

    /**
     * Null until setModelOriginatedAttributes is called.
     */
    private var modelOriginatedAttributes: Collection<String>? = null

    fun setModelOriginatedAttributes(modelOriginatedAttributes: Collection<String>) {
        this.modelOriginatedAttributes = modelOriginatedAttributes
    }

    var hasAllNodes = false

    override fun setAttributeNameSet(attrNames: Set<String>) {
        attributeNameSet = attrNames
    }

    override fun fetchModelOriginatedAttributes(): Collection<String>? {
        return modelOriginatedAttributes
    }

    override fun fetchHiddenElementsList(): List<String> {
        return hiddenElementsList
    }

    companion object {

        const val COUPLING = "coupling"
        const val CHILDCOUNT = "childcount"

        /**
         * Companion state is shared by every GraphModel instance. The init block below fills this
         * list with the same four strings as USED__COUNT, USER__COUNT, COUPLING and CHILDCOUNT.
         */
        val autogeneratedAttributeNames: MutableList<String> = mutableListOf()
        private var attributeDescriptionMap: MutableMap<String, String>? = null

        const val USED__COUNT = "outgoing_dependency_count"
        const val USER__COUNT = "incoming_dependency_count"

        init {
            autogeneratedAttributeNames.add("outgoing_dependency_count")
            autogeneratedAttributeNames.add("incoming_dependency_count")
            autogeneratedAttributeNames.add("coupling")
            autogeneratedAttributeNames.add("childcount")

            attributeDescriptionMap = HashMap()
            attributeDescriptionMap!!["buildtime_variation"] = "Build time variation"
            attributeDescriptionMap!!["description"] = "Description text."
            attributeDescriptionMap!!["members"] = "Member functions, variables and enumerations."
            attributeDescriptionMap!!["sources"] = "Source code files of the element."
            attributeDescriptionMap!!["owner"] = "Owner of the element."
            attributeDescriptionMap!!["name"] = "Element name."
            attributeDescriptionMap!!["tech_domain"] = "Technology domain classification."
            attributeDescriptionMap!!["type"] = "Type of the element."
            attributeDescriptionMap!!["uid"] = "Unique identifier of a binary."
            attributeDescriptionMap!!["vendorid"] = "vendor ID of a binary."
            attributeDescriptionMap!!["incoming_dependency_count"] = "Count of the dependencies where the element is in the role of the used element."
            attributeDescriptionMap!!["outgoing_dependency_count"] = "Count of the dependencies where the element is in the role of the user element."
            attributeDescriptionMap!!["aggregated_incoming_dependency_count"] = "Count of the dependencies where the element or its children are in the role of the used element."
            attributeDescriptionMap!!["aggregated_outgoing_dependency_count"] = "Count of the dependencies where the element or its children are in the role of the using element."
            attributeDescriptionMap!!["external_incoming_dependency_count"] = "Count of the dependencies where the external element (does not share the same parent), is using this element or its children."
            attributeDescriptionMap!!["external_outgoing_dependency_count"] = "Count of the dependencies where the external element (does not share the same parent) is used by this element or its children."
        }
    }

}
