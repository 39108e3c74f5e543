package obvanix.analyzerbase.data

import com.google.common.collect.ImmutableMap
import java.io.Serializable

open class Element : Serializable {

    private var childNodes: MutableList<Element>? = null
    var elemAttrs: Map<String, String>? = null

    var outgoing: Array<SElementAssociation>? = null
    var incoming: Array<SElementAssociation>? = null

    /** Type attribute */
    var type: String? = null
    lateinit var name: String
    var parent: Element? = null

    /** Visits this element and descends into the children only when the visitor returns true */
    @Throws(StoppedTraversingException::class)
    fun traverseElementsConditionally(tv: ConditionalTraverseVisitor) {
        if (tv.visit(this)) {
            childNodes?.let { for (n in it) n.traverseElementsConditionally(tv) }
        }
        // Thread.interrupted() also clears the interrupt flag, so only the first element to notice
        // it throws. Children are checked before their parent.
        if (Thread.interrupted()) throw StoppedTraversingException("Interrupted")
    }

    /** Like traverseElementsConditionally, walking the matching elements of the total model alongside */
    fun traverseElementsConditionallyWithTotalModel(tv: ConditionalTraverseWithTotalElementVisitor, totalElem: Element) {
        if (tv.visit(this, totalElem)) {
            childNodes?.let {
                for (n in it) {
                    // Every child name must exist under totalElem in the total model, or this
                    // throws a NullPointerException.
                    val element = totalElem.fetchChildByName(n.name)!!
                    n.traverseElementsConditionallyWithTotalModel(tv, element)
                }
            }
        }
        if (Thread.interrupted()) throw StoppedTraversingException("Interrupted")
    }

    @Throws(StoppedTraversingException::class)
    open fun traverseElementsLevel(tv: TraverseVisitor, levelNow: Int, levelTarget: Int) {
        // Only elements exactly at levelTarget are visited. Shallower elements are only passed
        // through, and nothing below the target is reached.
        if (levelNow == levelTarget) { tv.visit(this); return }
        childNodes?.let { for (n in it) n.traverseElementsLevel(tv, levelNow + 1, levelTarget) }
        if (Thread.interrupted()) throw StoppedTraversingException("Interrupted")
    }

    @Throws(StoppedTraversingException::class)
    open fun traverseElements(tElement: Element?, tv: TwoModelsTraversing) {
        // The other model must mirror this subtree by name. A child missing there arrives here as
        // null and fails.
        tv.visit(this, tElement!!)
        childNodes?.let {
            for (n in it) {
                val tcElement = tElement.fetchChildByName(n.name)
                n.traverseElements(tcElement, tv)
            }
        }
        if (Thread.interrupted()) throw StoppedTraversingException("Interrupted")
    }

    /** Number of ancestors above this element */
    fun fetchLevel(): Int {
        // The root is level 0 and its children are level 1.
        var level = 0
        var e = parent
        while (e != null) {
            level++
            e = e.parent
        }
        return level
    }

    /** Update the containment hierarchy wrt applied detail level */
    fun applyDetail(currentDepth: Int, depth: Int, newLeafs: MutableCollection<Element>) {
        // First correct children: Destroy associations & create new associations
        val outg = outgoing
        if (outg != null) for (a in outg) {
            // fetchParentOfLevel returns null for endpoints above the target depth, so those
            // endpoints keep their own element. The association is lifted only if an endpoint
            // moves, and only if both ends do not end up in the same element, which would make it
            // a self-loop.
            var fromD = a.from!!.fetchParentOfLevel(depth) ?: a.from
            var toD = a.to!!.fetchParentOfLevel(depth) ?: a.to
            if ((fromD !== a.from || toD !== a.to) && fromD !== toD) {
                val newAssoc = SElementAssociation(fromD!!, toD!!, a.type, a.assocAttrs)
                newAssoc.initElems()
                a.remove()
            }
        }
        // At the cut depth, the associations of the whole subtree are lifted first. Only then are
        // the children dropped, so this element becomes a leaf.
        if (currentDepth >= depth) {
            // No more hierarchy allowed
            val e = ArrayList<SElementAssociation>()
            fetchOutgAssociationsFromDescendants(e)
            for (a in e) {
                var fromD = a.from!!.fetchParentOfLevel(depth) ?: a.from
                var toD = a.to!!.fetchParentOfLevel(depth) ?: a.to
                if ((fromD !== a.from || toD !== a.to) && fromD !== toD) {
                    val newAssoc = SElementAssociation(fromD!!, toD!!, a.type, a.assocAttrs)
                    newAssoc.initElems()
                    a.remove()
                }
            }
            childNodes = null
            newLeafs.add(this)
        } else {
            // Step down
            childNodes?.apply {
                for (e in fetchChildNodesList()!!) {
                    e.applyDetail(currentDepth + 1, depth, newLeafs)
                }
            }
            // An element that never had children is also a leaf, whatever its depth.
            if (childNodes == null || childNodes!!.isEmpty()) {
                newLeafs.add(this)
            }
        }
    }

    internal fun fetchParentOfLevel(depth: Int): Element? {
        val myDepth = fetchLevel()
        // Example: at level 5 with depth 2, the difference is 3, so this returns the ancestor
        // three parents up. A negative difference gives null and zero gives this.
        val difference = myDepth - depth
        return if (difference > 0)
            fetchParentBehindLevels(difference)
        else if (difference < 0)
            null
        else this
    }

    /**
     * If the root is reached before the count runs out, an error is printed and the root is
     * returned.
     */
    private fun fetchParentBehindLevels(difference: Int): Element =
            if (difference > 0 && parent != null) parent!!.fetchParentBehindLevels(difference - 1)
            else {
                if (parent == null) System.err.println("Invalid state: parent null")
                this
            }

    private fun fetchOutgAssociationsFromDescendants(assocs: MutableList<SElementAssociation>) {
        // The contains check keeps duplicates out of the list, at a linear cost per association.
        if (outgoing != null) for (ea in outgoing!!) { if (!assocs.contains(ea)) assocs.add(ea) }
        if (childNodes != null) for (e in fetchChildNodesList()!!) e.fetchOutgAssociationsFromDescendants(assocs)
    }

    fun fetchSubsetAttributeValueSetOf(attrName: String, level: Int, tm: ElementGraphModel,
                                       tmParent: Element?,
                                       values: MutableSet<String>, currentLevel: Int) {
        // Level 0 means every level. Otherwise only elements at exactly `level` contribute, and
        // deeper subtrees are skipped.
        if (currentLevel > level && level != 0) return
        if (currentLevel == level || level == 0) { // Add these
            if (attrName.equals("type", false)) {
                if (type != null) {
                    values.add(type!!) // Prefer direct attribute, might have updated (not good but still)
                } else { // If not, then see if can find it from tmParent
                    // tmParent is this element's parent in the total model. It must be non-null
                    // whenever this element lacks the attribute itself.
                    val x = tmParent!!.fetchChildByName(name)
                    x!!.type?.let {
                        values.add(it)
                    }
                }
            } else if (elemAttrs != null) {
                val v = elemAttrs!![attrName]
                v?.let { values.add(it) }
            } else { // See if can find it from tmParent
                val gm = tmParent!!.fetchChildByName(name)
                if (gm!!.elemAttrs != null) {
                    val v = gm.elemAttrs!![attrName]
                    v?.let { values.add(it) }
                }
            }
        }
        childNodes?.apply {
            for (e in fetchChildNodesList()!!) {
                // This element's counterpart in the total model becomes the parent for its
                // children's lookups.
                val gm = tmParent!!.fetchChildByName(name) // Update parent for the next child
                e.fetchSubsetAttributeValueSetOf(attrName, level, tm, gm, values, (currentLevel + 1))
            }
        }
    }

    fun fetchMaxDepth(curDepth: Int): Int {
        if (childNodes == null) return curDepth
        var depth = 0
        for (e in childNodes!!) depth = maxOf(e.fetchMaxDepth(curDepth + 1), depth)
        // Children always report at least curDepth + 1, so 0 here means the child list was empty.
        return if (depth == 0) curDepth else depth
    }

    open fun nameEquals(name: String?) = this.name == name;

    /** Recursively traverses all outgoing associations
     * @return false if traversing cancelled, true if whole model was traversed
     */
    fun traverseEA(tv: ElementAssociationVisitor): Boolean {
        outgoing?.apply {
            // A false from the visitor stops the whole walk and is passed up to every caller.
            for (ea in this) { if (!tv.visit(ea)) return false }
        }
        childNodes?.apply {
            for (e in fetchChildNodesList()!!) { if (!e.traverseEA(tv)) return false }
        }
        return true
    }

    /** Recursively traverses all outgoing and incoming associations
     * @return false if traversing cancelled, true if whole model was traversed
     */
    fun traverseEAIncAlso(tv: ElementAssociationVisitor): Boolean {
        outgoing?.apply {
            for (ea in this) { if (!tv.visit(ea)) return false }
        }
        incoming?.apply {
            for (ea in this) { if (!tv.visit(ea)) return false }
        }
        childNodes?.apply {
            for (e in fetchChildNodesList()!!) { if (!e.traverseEAIncAlso(tv)) return false }
        }
        return true
    }

    fun fetchAncestorElementNamesWithoutRoot(): List<String> {
        val output = ArrayList<String>()
        var p = parent
        // The root is never included. The list runs from the nearest ancestor upward.
        while (p != null && p.parent != null) {
            output.add(p.name)
            p = p.parent
        }
        return output
    }

    fun fetchAncestorElementsWithoutRoot(): List<Element> {
        val output = ArrayList<Element>()
        var p = parent
        while (p != null && p.parent != null) {
            output.add(p)
            p = p.parent
        }
        return output
    }

    fun containsAncestor(anc: Element): Boolean {
        var p = parent
        // The root never matches, so asking about the root always gives false.
        while (p != null && p.parent != null) {
            if (anc === p) return true
            p = p.parent
        }
        return false
    }

    fun addAttributeValue(name: String, v: String?) {
        // ImmutableMap rejects null values, so a null v throws here. Each call replaces the map
        // with a new copy, and an existing key is overwritten.
        if (elemAttrs == null) run { elemAttrs = ImmutableMap.of(name, v!!) }
        else run {
            val m = elemAttrs!!.toMutableMap()
            m[name] = v!!
            elemAttrs = ImmutableMap.copyOf(m)
        }
    }

    fun fetchDescendantsRecursive(l: MutableCollection<Element>) {
        childNodes?.let {
            // All direct children are added before any grandchildren of this level are collected.
            it.forEach { x -> l.add(x) }
            it.forEach { it.fetchDescendantsRecursive(l) }
        }
    }

    fun fetchDescendants(l: MutableCollection<Element>) {
        // Breadth-first: elements are added level by level.
        val s = ArrayList<Element>()
        childNodes?.apply {
            for (c in this) {
                s.add(c)
                l.add(c)
            }
            while (s.isNotEmpty()) {
                val x = s.removeAt(0)
                x.childNodes?.apply {
                    for (y in this) {
                        l.add(y)
                        s.add(y)
                    }
                }
            }
        }
    }

    @Throws(InterruptedException::class)
    fun fetchDescendantsAndCreate(e: Element) {
        childNodes?.apply {
            for (c in this) {
                val newChild = e.createOrGetElement(c.name, 1)
                c.fetchDescendantsAndCreate(newChild)
            }
        }
        // The interrupt flag is cleared and reported as InterruptedException.
        if (Thread.interrupted()) throw InterruptedException("Cancelled")
    }

    fun fetchOutgoingAssociationsOfDescendants(
            to: List<Element>,
            assocs: MutableList<SElementAssociation>,
            allowDescendantsTo: Boolean,
            tester: (SElementAssociation) -> Boolean) {
        outgoing?.apply {
            for (a in this) {
                if (!allowDescendantsTo) {
                    if (to.contains(a.to)) assocs.add(a)
                } else {
                    // With allowDescendantsTo, one association can be added several times. It is
                    // added once for a direct match, and once more for each listed element that
                    // its target lies under, if the tester accepts it.
                    if (to.contains(a.to)) {
                        assocs.add(a)
                    }
                    for (toElem in to) {
                        if (a.to!!.isDescendantOf(toElem)) {
                            if (tester(a)) assocs.add(a)
                        }
                    }
                }
            }
        }
        childNodes?.forEach { c -> c.fetchOutgoingAssociationsOfDescendants(to, assocs, allowDescendantsTo, tester) }
    }

    fun fetchOutgoingAssociationsRecursive(assocs: MutableList<SElementAssociation>) {
        outgoing?.apply { assocs.addAll(this) }
        childNodes?.forEach { c -> c.fetchOutgoingAssociationsRecursive(assocs) }
    }

    /**
     * @param anc suspect if ancestor
     * @return true if this element is descendant in model hierarchy of given anc argument
     */
    fun isDescendantOf(anc: Element): Boolean {
        // An element is never its own descendant.
        if (this === anc) return false
        var p = parent
        while (p != null) {
            if (p === anc) return true
            p = p.parent
        }
        return false
    }

    fun copyAssociationsFrom(r: Element, elementGraphModel: ElementGraphModel,
                             initLater: MutableList<SElementAssociation>) {
        r.outgoing?.forEach { a ->
            val e = elementGraphModel.getElement(a.to!!.fetchElementWithAncestors())
            // Self-loops are skipped. The new associations are only queued in initLater here.
            if (this !== e) initLater.add(SElementAssociation(this, e, a.type))
        }
        childNodes?.forEach { c -> c.copyAssociationsFrom(r, elementGraphModel, initLater) }
    }

    fun copyAssociationsFromOutIn(r: Element, elementGraphModel: ElementGraphModel,
                                  initLater: MutableList<SElementAssociation>,
                                  removeLater: MutableSet<SElementAssociation>) {
        r.outgoing?.forEach { a ->
            if (a.from != null && a.to != null) {
                val e = elementGraphModel.getElement(a.to!!.fetchElementWithAncestors())
                // A target inside this element's own subtree is skipped. Only the copied outgoing
                // originals are queued for removal.
                if (this !== e && !e.containsAncestor(this)) {
                    val ea = SElementAssociation(this, e, a.type, a.assocAttrs)
                    removeLater.add(a)
                    initLater.add(ea)
                }
            }
        }
        r.incoming?.forEach { a ->
            if (a.from != null) {
                val e = elementGraphModel.getElement(a.from!!.fetchElementWithAncestors())
                if (this !== e && !e.containsAncestor(this)) {
                    val ea = SElementAssociation(e, this, a.type, a.assocAttrs)
                    initLater.add(ea)
                }
            }
        }
    }

    /**
     * The path starts with this element, goes upward and leaves out the root.
     */
    private fun fetchElementWithAncestors(): List<Element> {
        val output = ArrayList<Element>()
        output.add(this)
        var p = parent
        while (p != null && p.parent != null) {
            output.add(p)
            p = p.parent
        }
        return output
    }

    fun fetchAttrValue(attrName: String): String?
            = if (attrName.equals("type", false)) type else elemAttrs?.get(attrName)
}
