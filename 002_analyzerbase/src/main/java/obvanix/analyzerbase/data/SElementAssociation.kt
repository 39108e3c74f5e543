/*
 * Models one typed, directed dependency from one Element to another, with an optional map of
 * string attributes. After construction, initElems registers the edge in the source's dependency
 * list and the target's user list, while remove and applyDepth detach or move those registrations,
 * so an edge's ends and the elements' lists must change together. The private hashNum, built from
 * both ends, the type and the compare attribute, is the identity the companion uses for
 * duplicates: filterDupes keeps one edge per hash and detaches the rest, and initElemAssociations
 * merges duplicates into one counted edge and rebuilds each affected element's outgoing and
 * incoming arrays.
 */
package obvanix.analyzerbase.data

import com.google.common.collect.ImmutableMap
import com.google.common.collect.Maps
import java.io.Serializable
import obvanix.analyzerbase.util.MapUtil

open class SElementAssociation : ISElementAssociation, Serializable {

    /**
     * Source end; null after remove, and every method that dereferences it with !! throws then.
     */
    var from: Element? = null
    /**
     * Target end; left null by the (user, deptype) constructor and after remove, so initElems,
     * hashNum and the target-based getters need it set first.
     */
    var to: Element? = null
    var type = ""
    /**
     * Null means no attributes. The map may be shared with the association it was copied from, or
     * be a Guava ImmutableMap.
     */
    var assocAttrs: MutableMap<String, String>? = null

    /**
     * Returns the map's live key set, not a copy, or an empty list when there are no attributes.
     */
    fun getAttributeNames(): Collection<String> {
        return if (assocAttrs != null) {
            assocAttrs!!.keys
        } else ArrayList()
    }

    /**
     * Duplicate key: associations with equal end hash codes, type and compare status get the same
     * value and are treated as one by the companion's filters. Because the compare status is mixed
     * in, an "added" and a "removed" copy of one edge stay apart.
     */
    private val hashNum: Long
        get() {
            var result: Long = 29
            result = (31 * result + from!!.hashCode()).toLong()
            result = (31 * result + to!!.hashCode()).toLong()
            result = (31 * result + type.hashCode()).toLong()
            result = (31 * result + calculateCompareStatus()).toLong()
            return result
        }

    // Number of hierarchy levels from both ends up to their lowest common ancestor
    fun fetchDependencyLength(): Int {
        // An edge whose ends are the same object has length 0 without any ancestor lookup.
        if (from === to) return 0
        val commonAncestor = ElementHandlingUtils.lowestCommonAncestor(from!!, to!!)
        // For from C (parent B, grandparent A) and to D (parent A), with common ancestor A this
        // gives 2 + 1 = 3.
        return levelsBetween(from!!, commonAncestor) + levelsBetween(to!!, commonAncestor)
    }


    /**
     * Ends and type are copied by reference and the attribute map is shared, so in-place writes
     * through addAttribute show in both objects. A self loop is only reported on stderr; the
     * object is still built.
     */
    constructor(ea: SElementAssociation) {
        if (ea.from === ea.to) {
            System.err.println("Self loop #1")
        }
        this.from = ea.from
        this.to = ea.to
        this.type = ea.type
        if (ea.assocAttrs != null) {
            this.assocAttrs = ea.assocAttrs
        }
    }

    constructor(source: Element, target: Element, depType: String) {
        if (source === target) {
            System.err.println("Self loop #2")
        }
        from = source
        to = target
        type = depType
    }

    constructor(source: Element, target: Element, depType: String, assocAttrs: MutableMap<String, String>?) {
        if (source === target) {
            System.err.println("Self loop #3")
        }
        from = source
        to = target
        type = depType
        this.assocAttrs = assocAttrs
    }

    /**
     * With immutable true the attributes become an ImmutableMap snapshot, so later changes to the
     * helper's map are not seen here; otherwise the helper's map is shared.
     */
    constructor(ea: ElemAssocConstructionHelper, immutable: Boolean) {
        if (ea.from === ea.to) {
            System.err.println("Self loop #4")
        }
        this.from = ea.from
        this.to = ea.to
        this.type = ea.type
        if (ea.assocAttrs != null) {
            if (immutable) {
                this.assocAttrs = ImmutableMap.copyOf(ea.assocAttrs!!)
            } else {
                this.assocAttrs = ea.assocAttrs
            }
        }
    }

    /**
     * Leaves to null, so a target must be set before initElems, hashNum or any target-based getter
     * is used.
     */
    constructor(user: Element, deptype: String) {
        this.from = user
        this.type = deptype
    }

    /**
     * Both ends must be set, since each is dereferenced with !!.
     */
    fun initElems() {
        from!!.addDependency(this)
        to!!.addUser(this)
    }

    /**
     * Detaches from whichever ends are present, then clears both, so the edge cannot be hashed or
     * re-registered until its ends are set again.
     */
    fun remove() {
        if (from != null) {
            from!!.removeDependency(this)
        } else {
            println("Cannot detach the dependency from null, to side")
        }
        if (to != null) {
            to!!.removeUser(this)
        } else {
            println("Cannot detach the dependency from null, to side")
        }

        this.from = null
        this.to = null
    }


    /**
     * Prefers the map of the association the model returns for this one; only when that map is
     * null does it fall back to this object's map, so a key missing from a non-null model map
     * gives null.
     */
    fun getAttribute(attributeName: String, totalModel: ElementGraphModel): String? {
        val ea = totalModel.getElementAssociation(this)
        if (ea.assocAttrs != null) {
            return ea.assocAttrs!![attributeName]
        }
        return if (assocAttrs != null) {
            assocAttrs!![attributeName]
        } else null

    }

    /**
     * Builds a new map on each call, so callers may change it without touching assocAttrs.
     */
    fun getAttributesWithType(graphModel: ElementGraphModel): Map<String, String> {
        val attrMap = Maps.newHashMap<String, String>()
        if (assocAttrs != null) {
            attrMap.putAll(assocAttrs!!)
        } else {
            // Without own attributes, both ends are looked up in the total model and the maps of
            // all same-type associations between them are combined.
            val tm = graphModel.totalModel as ElementGraphModel
            val fromTm = tm.getElement(from!!)!!
            val toTm = tm.getElement(to!!)!!
            val eas = fromTm.fetchAssociationsTo(toTm) { ea -> ea.typeEquals(type) }
            val maps = ArrayList<Map<String, String>>()
            for (ea in eas) {
                if (ea.assocAttrs != null) {
                    maps.add(ea.assocAttrs!!)
                }
            }
            val mapCombined = Maps.newHashMap<String, String>()
            MapUtil.combineListOfMaps(mapCombined, maps)
            attrMap.putAll(mapCombined)
        }
        // Written last, so it overrides any attribute that is itself named type.
        attrMap.put("type", type)
        return attrMap
    }

    override fun fetchToLevelCount(): Int {
        return to!!.fetchLevel()
    }

    override fun fetchFromLevelCount(): Int {
        return from!!.fetchLevel()
    }

    override fun fetchFromPath(): String {
        return from!!.buildPath()
    }

    override fun fetchToPath(): String {
        return to!!.buildPath()
    }

    override fun fetchType(): String {
        return type
    }

    override fun fetchUsedElementAttribute(a: String, model: GraphModelInterface): String? {
        return to!!.fetchAttribute(a)
    }

    /**
     * Null ends print as the text null, so this still works after remove; the type part is left
     * out when type is empty.
     */
    override fun toHumanString(): String {
        var typePart = ""
        val usedMembersPart = ""
        var depDetails = ""
        if (type.length > 0) {
            typePart = " Dependency type: " + type
        }
        var fp = "null"
        if (from != null) {
            fp = from!!.buildPath()
        }
        var tp = "null"
        if (to != null) {
            tp = to!!.buildPath()
        }
        return "$fp --> $tp $typePart$usedMembersPart $depDetails"
    }

    override fun hasAttribute(attr: String): Boolean {
        return assocAttrs != null && assocAttrs!!.containsKey(attr)
    }

    override fun fetchAttribute(aName: String): String? {
        return if (assocAttrs != null) {
            assocAttrs!![aName]
        } else null

    }

    override fun fetchFromPath(detail: Int): String {
        return from!!.fetchPath(detail)
    }

    override fun fetchToPath(detail: Int): String {
        return to!!.fetchPath(detail)
    }

    override fun toContains(s: String): Boolean {
        return to!!.buildPath().contains(s)
    }

    /**
     * Walks from the target up through its parents, so a name match on any enclosing element also
     * counts.
     */
    override fun toContainsElementEndingWith(s: String): Boolean {
        var x : Element?
        x = to
        while (x != null) {
            if (x!!.name.endsWith(s)) {
                return true
            }
            x = x!!.parent
        }
        return false
    }

    /**
     * Only the part before the first semicolon is parsed, so "4;x" gives 4. A missing count, or
     * one that fails to parse (which is logged), gives 1.
     */
    override fun fetchCount(): Int {
        if (assocAttrs != null && assocAttrs!!.containsKey("count")) {
            val countStr = assocAttrs!!["count"]!!
            if (countStr.contains(";")) {
                try {
                    val i1 = countStr.indexOf(";")
                    return Integer.parseInt(countStr.substring(0, i1))
                } catch (nfe: NumberFormatException) {
                    System.err.println("Could not parse count " + countStr)
                }

            } else {
                try {
                    return Integer.parseInt(assocAttrs!!["count"]!!)
                } catch (nfe: NumberFormatException) {
                    System.err.println("Could not parse count " + countStr)
                }

            }
        }
        return 1 // assume non multiple deps
    }


    override fun addAttribute(a: String, v: String, tempModel: GraphModelInterface?) {
        addAttribute(a, v)
    }

    /**
     * A null map gets a new HashMap and an ImmutableMap is copied into one first, since it cannot
     * be written; any other map is written in place, including one shared with a copied
     * association.
     */
    fun addAttribute(a: String, v: String) {
        if (assocAttrs == null) {
            assocAttrs = Maps.newHashMap()
        } else if (assocAttrs is ImmutableMap<*, *>) {
            assocAttrs = Maps.newHashMap(assocAttrs!!)
        }
        assocAttrs!!.put(a, v)
    }

    fun typeEquals(type: String?): Boolean {
        return type != null && fetchType() == type!!
    }

    fun hasAttrs(): Boolean {
        return assocAttrs != null && !assocAttrs!!.isEmpty()
    }

    /**
     * Lifts each end to its parent on the given level, or keeps it. For a changed end the field is
     * switched first, then the edge leaves the old element's list and joins the new one's;
     * unchanged ends keep their registration.
     */
    fun applyDepth(newLevelForDeps: Int) {
        val newFrom = from!!.fetchParentElementOnLevelOrThis(newLevelForDeps)
        val newTo = to!!.fetchParentElementOnLevelOrThis(newLevelForDeps)
        var tmp: Element?
        if (newFrom !== from) {
            tmp = from
            from = newFrom
            tmp!!.removeDependency(this)
            from!!.addDependency(this)
        }
        if (newTo !== to) {
            tmp = to
            to = newTo
            tmp!!.removeUser(this)
            to!!.addUser(this)
        }
    }

    /**
     * Copies every entry of the other map into this one, overwriting keys present in both; a null
     * map on the other side changes nothing.
     */
    fun combineAttrsFrom(copyEa: SElementAssociation) {
        if (copyEa.assocAttrs != null) {
            if (assocAttrs == null) {
                assocAttrs = Maps.newHashMap()
            }
            for ((key, value) in copyEa.assocAttrs!!) {
                assocAttrs!!.put(key, value)
            }
        }
    }

    /**
     * Maps compare to 1 for added, 2 for removed and 3 for changed; absent or any other value
     * gives 0.
     */
    fun calculateCompareStatus(): Int {
        var compareCode = 0
        val compare = fetchAttribute("compare")
        if (compare != null) {
            when(compare) {
            "added" -> compareCode = 1
            "removed" -> compareCode = 2
            "changed" -> compareCode = 3
        } }
        return compareCode
    }

    /**
     * Builds a new LinkedHashMap without the key, so a shared or immutable original is left as it
     * was; an absent key changes nothing.
     */
    fun removeAttribute(attr: String) {
        if (assocAttrs != null) {
            if (assocAttrs!!.containsKey(attr)) {
                val m = LinkedHashMap<String, String>()
                m.putAll(assocAttrs!!)
                m.remove(attr)
                assocAttrs = m
            }
        }
    }

    /**
     * Evaluates as (3.141 / incoming count of the target) * dependency length, e.g. 2 incoming and
     * length 3 give about 4.71. An empty incoming array gives Infinity, or NaN when the length is
     * also 0.
     */
    fun calculateWeightedDistance(): Float {
        return 3.141f / to!!.incoming!!.size * fetchDependencyLength()
    }

    companion object {

        fun filterDupes(associations: Collection<SElementAssociation>): Collection<SElementAssociation> {
            return filterDupesAvoidBlacklist(associations, null)
        }

        /**
         * Groups by hashNum; each group whose hash matches a blacklisted association is detached
         * entirely, then the first of each remaining group is kept and the rest are detached. The
         * result comes from a HashMap, so its order does not follow the input.
         */
        fun filterDupesAvoidBlacklist(associations: Collection<SElementAssociation>, blacklisted: Array<SElementAssociation>?): Collection<SElementAssociation> {
            val byHash = HashMap<Long, MutableList<SElementAssociation>>()
            var eas: MutableList<SElementAssociation>
            for (ea in associations) {
                val hash = ea.hashNum
                if (byHash.containsKey(hash)) {
                    byHash[hash]!!.add(ea)
                } else {
                    eas = ArrayList()
                    eas.add(ea)
                    byHash[hash] = eas
                }
            }
            if (blacklisted != null) {
                for (b in blacklisted) {
                    val hash = b.hashNum
                    if (byHash.containsKey(hash)) {
                        for (ea in byHash[hash]!!) {
                            ea.remove()
                        }
                        byHash.remove(hash)
                        if (byHash.isEmpty()) break
                    }
                }
            }
            val filtered = ArrayList<SElementAssociation>()
            for (ea in byHash.values) {
                if (ea.size == 1) {
                    filtered.add(ea[0])
                } else {
                    filtered.add(ea[0])
                    var i = 1
                    val size = ea.size
                    while (i < size) {
                        ea[i].remove()
                        i++
                    }
                }
            }
            return filtered
        }

        // Filter duplicates, but count them
        private fun ignoreDupes(results: Collection<SElementAssociation>): Collection<SElementAssociation> {
            // Linked maps keep the first occurrence of each hash and the input order, which
            // becomes the result's order.
            val hm = LinkedHashMap<Long, SElementAssociation>()
            val assocCounts = LinkedHashMap<Long, Long>()
            val mapsToCombine = LinkedHashMap<Long, MutableList<Map<String, String>>>()
            for (ea in results) {
                val key = ea.hashNum
                if (hm.containsKey(key)) {
                    // Every later duplicate adds its own fetchCount, so three plain copies give
                    // a count of 3.
                    assocCounts[key] = assocCounts[key]!! + ea.fetchCount()
                    if (ea.hasAttrs()) {
                        // Only later duplicates' maps are collected; the kept object's own map is
                        // the target they merge into.
                        mapsToCombine[key]!!.add(ea.assocAttrs!!)
                    }
                } else {
                    hm[key] = ea
                    assocCounts[key] = ea.fetchCount().toLong()
                    mapsToCombine[key] = ArrayList()
                }
            }

            for ((key, value) in hm) {
                // Stored as a string, e.g. "3", which fetchCount parses back.
                value.addAttribute("count", assocCounts[key]!!.toString())
            }

            for ((key, value) in mapsToCombine) {
                if (!value.isEmpty()) {
                    if (hm[key]!!.assocAttrs == null) {
                        hm[key]!!.assocAttrs = LinkedHashMap()
                    }
                    MapUtil.combineMapWith(hm[key]!!.assocAttrs!! as MutableMap<String, String?>, value)
                }
            }

            return hm.values
        }

        /**
         * Drops self loops, merges duplicates, then rebuilds each touched element's outgoing or
         * incoming array as its new associations followed by its existing ones. Existing entries
         * found in avoid are detached, cleared and finally removed from avoid; elements touched by
         * no new association keep their arrays. New associations go straight into the arrays, not
         * through initElems.
         */
        fun initElemAssociations(associationsWithDupes: MutableCollection<SElementAssociation>, avoid: MutableSet<SElementAssociation>) {
            if (associationsWithDupes.isEmpty()) return
            val outputWithDupeObjects = ArrayList<SElementAssociation>()
            for (v in associationsWithDupes) {
                if (v.from === v.to) continue
                outputWithDupeObjects.add(v)
            }
            // Drops entries equal under equals while keeping order, before the hash-based merge.
            val outputWithDupes = LinkedHashSet(outputWithDupeObjects)
            val output = ignoreDupes(outputWithDupes)
            val out = LinkedHashMap<Element, MutableList<SElementAssociation>>()
            for (ea in output) {
                val from = ea.from!!
                if (out.containsKey(from)) {
                    out[from]!!.add(ea)
                } else {
                    val l = ArrayList<SElementAssociation>()
                    l.add(ea)
                    out[from] = l
                }
            }

            val incomingMap = LinkedHashMap<Element, MutableList<SElementAssociation>>()
            for (ea in output) {
                val to = ea.to!!
                if (incomingMap.containsKey(to)) {
                    incomingMap[to]!!.add(ea)
                } else {
                    val l = ArrayList<SElementAssociation>()
                    l.add(ea)
                    incomingMap[to] = l
                }
            }

            val cleaned = ArrayList<SElementAssociation>()
            for ((e, value) in out) {
                if (e!!.outgoing != null && e!!.outgoing!!.isNotEmpty()) {
                    for (ea in e!!.outgoing!!) {
                        if (avoid.contains(ea)) {
                            // Only the target side is detached here; this source's array is
                            // overwritten below without the entry.
                            ea.to!!.removeUser(ea)
                            cleaned.add(ea)
                            ea.to = null
                            ea.from = null
                            continue
                        }
                        if (ea.from == null || ea.to == null) {
                            System.err.println("Internal error with ea cleanup")
                            continue
                        }
                        value.add(ea)
                    }
                }
                e!!.outgoing = value.toTypedArray()
            }
            for ((e, value) in incomingMap) {
                if (e!!.incoming != null && e!!.incoming!!.isNotEmpty()) {
                    for (ea in e!!.incoming!!) {
                        if (avoid.contains(ea)) {
                            if (ea.from == null || ea.to == null) {
                                System.err.println("already cleaned")
                            }
                            // Only the source side is detached here; this target's array is
                            // overwritten below without the entry.
                            ea.from!!.removeDependency(ea)
                            cleaned.add(ea)
                            ea.to = null
                            ea.from = null
                            continue
                        }
                        if (ea.from == null || ea.to == null) {
                            System.err.println("Internal error with ea cleanup")
                            continue
                        }
                        value.add(ea)
                    }
                }
                e!!.incoming = value.toTypedArray()
            }

            // Avoided entries not found in any rebuilt array stay in the set.
            avoid.removeAll(cleaned)
        }


        /**
         * Counting starts at the parent, so an ancestor that is e itself, or one not on e's chain,
         * gives 0.
         */
        fun levelsBetween(e: Element, ancestor: Element?): Int {
            var steps = 0
            var nextAnc = e.parent
            // Counting goes up to the top element, which has no parent; a null ancestor (as
            // lowestCommonAncestor gives when only the top is shared) stands for the top.
            while (nextAnc != null) {
                steps++
                if (ancestor === nextAnc || ancestor == null && nextAnc.parent == null) {
                    return steps
                }
                nextAnc = nextAnc.parent
            }
            return 0 // ancestor not found
        }
    }

}
