package obvanix.analyzerbase.data

import java.io.Serializable
import obvanix.analyzerbase.util.MathUtil

open class Element : Serializable {

    private lateinit var name: String
    private var parent: Element? = null
    private var elemAttrs: MutableMap<String, String>? = null
    private var outgoing: Array<SElementAssociation>? = null
    private var incoming: Array<SElementAssociation>? = null

    private var childNodes: MutableList<Element>? = null

    /**
     * Walks the tree and merges each child at level d into its parent. When tmElemOrNull is given,
     * a parallel tree is walked alongside and children are paired by name; the type and
     * changed-dependency checks read the parallel element.
     */
    @Throws(ObvanixEngineError::class)
    fun removeAndMergeElementsOnLevel2(
            d: Int,
            currentLevel: Int,
            mergeDeps: Boolean,
            mergeAttrs: Boolean,
            tmElemOrNull: Element?,
            ops: List<Element>,
            m: ElementGraphModel,
            protectChangedDeps: Boolean
    ) {

            if (childNodes != null) {

                childNodes
                        ?.forEach {
                            var c = it
                            var elem = this
                            var tC: Element? = it
                            if (tmElemOrNull != null) {
                                // A child with no same-named partner in the parallel tree is
                                // skipped along with its whole subtree, and only a marker is
                                // printed.
                                tC = tmElemOrNull.fetchChildByName(it.name)
                                if (tC == null) {
                                    System.err.println("=-")
                                    return@forEach
                                } else {
                                    elem = tmElemOrNull
                                }
                            }

                            // Repository elements are never merged into their parent or into each
                            // other; the walk only descends past them.
                            if (!tC!!.typeEquals("repository") && !elem.typeEquals("repository")) {

                                // We should only merge children to parent when all nodes are leaves (no children) and we are removing level "d"
                                if ((currentLevel + 1 == d)
                                        && !tC.containsDescendantOfType("repository")
                                        && !c.containsSiblingOfType("repository", tC)
                                        && !elem.typeEquals("repository") ) {

                                    // At this point the grandchildren must be leaves. A non-leaf
                                    // grandchild throws ObvanixEngineError listing that
                                    // grandchild's children's paths.
                                    if (c.childNodes != null && c.childNodes!!.size > 0) {
                                        // All children must be leaves since we are at level d
                                        c.childNodes
                                                ?.forEach {
                                                    val cVal = it
                                                    if (it.childNodes != null && it.childNodes!!.size > 0) {
                                                        var msg = ""
                                                        it.childNodes!!.forEach {
                                                            msg += " " + it.buildPath() + "\n"
                                                        }
                                                        throw ObvanixEngineError("Internal error with element merging, elem " + it.buildPath() + " is not leaf. Children: " + msg)
                                                    }

                                                    // The parallel tree must hold a same-named
                                                    // grandchild, otherwise this throws
                                                    // NullPointerException.
                                                    val tCc = tC.fetchChildByName(it.name)!!

                                                    c.mergeAndMark(mergeDeps, mergeAttrs, tmElemOrNull, ops, cVal, tCc)
                                                }
                                    }

                                    // Don't remove elements that have changed dependencies
                                    if (protectChangedDeps) {
                                        // This check runs after c's own children have already been
                                        // merged into c, so those merges stand even when c itself
                                        // is kept.
                                        if (tC.hasChangedDeps()) {
                                            return@forEach
                                        }
                                    }

                                    mergeAndMark(mergeDeps, mergeAttrs, tmElemOrNull, ops, c, tC)
                                } else {
                                    if (tmElemOrNull != null) {
                                        c.removeAndMergeElementsOnLevel2(d, currentLevel + 1, mergeDeps, mergeAttrs, tC, ops, m, protectChangedDeps)
                                    } else {
                                        c.removeAndMergeElementsOnLevel2(d, currentLevel + 1, mergeDeps, mergeAttrs, null, ops, m, protectChangedDeps)
                                    }
                                }

                            } else {
                                c.removeAndMergeElementsOnLevel2(d, currentLevel + 1, mergeDeps, mergeAttrs, tC, ops, m, protectChangedDeps)
                            }
                        }

            }

        // These loops only print diagnostics when an association end has no parent; they change
        // nothing. A null from or to throws here.
        if (incoming != null) {
            incoming?.forEach {
                if (it.from!!.parent == null) {
                    System.err.println("weird #2a node to")
                }
                if (it.to!!.parent == null) {
                    System.err.println("weird #2b node to")
                }
            }
        }

        if (outgoing != null) {
            outgoing?.forEach {
                if (it.from!!.parent == null) {
                    System.err.println("weird #2c node to")
                }
                if (it.to!!.parent == null) {
                    System.err.println("weird #2d node to")
                }
            }
        }

        return
    }

    /**
     * Every sibling of this must have a same-named child under totalElem's parent, and both
     * parents must be set, or this throws.
     */
    internal fun containsSiblingOfType(t: String, totalElem: Element): Boolean {

        parent!!.childNodes!!
                .forEach {
                    if (it !== this) {
                        val tE = totalElem.parent!!.fetchChildByName(it.name)
                        if (tE!!.typeEquals(t)) {
                            return true
                        }
                    }
                }

        return false
    }

    internal fun containsDescendantOfType(elemType: String): Boolean {

        if (this.childNodes != null) {
            childNodes!!
                    .forEach {
                        if (it.typeEquals(elemType)) {
                            return true
                        }
                        if (it.containsDescendantOfType(elemType)) {
                            return true
                        }
                    }
        }

        return false
    }

    internal fun descendantsContain(restrictAttr: String): Boolean {
        if (childNodes != null) {
            childNodes!!.forEach {
                if (it.containsAttribute(restrictAttr)) {
                   return true
               }
                if (it.descendantsContain(restrictAttr)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Matching children are detached through remove() over a copy, then also dropped from the
     * list, and only the survivors are descended into. The checker runs twice per child, so it
     * should have no side effects.
     */
    fun removeDescendantsIf(checker: (Element) -> Boolean) {
        if (childNodes != null) {
            for (child in ArrayList(this.childNodes!!)) {
                if (checker(child)) {
                    child.remove()
                }
            }
            childNodes!!.removeIf(checker)
            for (child in this.childNodes!!) {
                child.removeDescendantsIf(checker)
            }
        }

    }

    /**
     * The match is a plain substring test. A matching element is removed with its whole subtree
     * and is not searched further. The copy lets the child list change during the walk.
     */
    fun removeElementsByName(partOfName: String) {
        if (this.name.contains(partOfName)) {
            this.remove()
        } else if (this.childNodes != null) {
            for (child in ArrayList(this.childNodes!!)) {
                child.removeElementsByName(partOfName)
            }
        }

    }

    /**
     * The receiver itself is never tested. A removed child's subtree is not visited.
     */
    fun removeIfMatches(f: SElementFilter) {

        if (childNodes != null) {
            for (c in ArrayList(childNodes!!)) {
                if (f.filter(c)) {
                    c.remove()
                } else {
                    c.removeIfMatches(f)
                }
            }

        }
    }

    fun extendAttribute(attr: String, v: String) {
        if (elemAttrs == null) {
            addAttributeValue(attr, v)
        } else {
            if (!elemAttrs!!.containsKey(attr)) {
                addAttributeValue(attr, v)
            } else {
                // Values are joined with ";" and duplicates are kept: "a" extended with "b" gives
                // "a;b".
                addAttributeValue(attr, elemAttrs!!.get(attr) + ";" + v)
            }
        }
    }

    fun hasIncomingAssociationsToElementsWithAttr(attrName: String, totalModel: ElementGraphModel): Boolean {

        if (incoming != null) {
            incoming!!.forEach {
                // Passes "file" as the ancestor type, so an association counts when its source or
                // that source's "file" ancestor carries the attribute.
                val fromElem = totalModel.elementOrItsAncestorOfTypeContainsAttribute(it.from!!, "file", attrName)
                if (fromElem) {
                    return true
                }
            }
        }

        return false
    }

    fun hasOutgoingAssociationsToElementsWithAttr(attrName: String, totalModel: ElementGraphModel): Boolean {

        if (outgoing != null) {
            outgoing!!.forEach {
                val toElem = totalModel.elementOrItsAncestorOfTypeContainsAttribute(it.to!!, "file", attrName)
                if (toElem) {
                    return true
                }
            }
        }

        return false
    }

    fun containsAssociationWithAttr(attrName: String, value: String): Boolean {

        // Only outgoing associations are checked here. Descendants are then searched recursively.
        if (outgoing != null) {
            outgoing!!.forEach {
                val assoc = it
                if (assoc.assocAttrs != null) {
                    val x = assoc.assocAttrs!!.get(attrName)
                    if (value == x) {
                        return true
                    }
                }
            }
        }

        childNodes?.forEach {
            if (it.containsAssociationWithAttr(attrName, value)) {
                return true
            }
        }

        return false
    }

    fun removeAttributeInfo(
            attrName: String) {
        if (elemAttrs != null) {
            if (elemAttrs!!.containsKey(attrName)) {
                // Rebuilds the map without the key instead of removing from it.
                val newElemAttrs = mutableMapOf<String, String>()
                elemAttrs!!.forEach {
                    val x = it.key
                    val y = it.value
                    if (x != attrName) {
                        newElemAttrs.put(x, y)
                    }
                }
                elemAttrs = newElemAttrs
            }
        }
        // Recursion runs even when this element lacked the key.
        if (childNodes != null) {
            childNodes!!.forEach {
                it.removeAttributeInfo(attrName)
            }
        }
    }

    /**
     * Moves m's associations and those of m's descendants onto this. Associations whose far end is
     * this or below it become self loops and are deleted. The rest get a new end and are
     * re-initialised.
     */
    fun redirectAssociationsFromDescendantsOf(m: Element) {

        val selfloops = mutableSetOf<SElementAssociation>()
        val changed = mutableSetOf<SElementAssociation>()

        if (m.incoming != null) {
            m.incoming!!.forEach {
                // associations coming from this element or its descendants become self loops
                if (it.from != this
                        &&
                        !it.from!!.containsAncestor(this)){
                    it.to = this
                    changed.add(it)
                } else {
                    selfloops.add(it)
                }
            }
        }

        if (m.outgoing != null) {
            m.outgoing!!.forEach {
                // associations going to this element or its descendants become self loops
                if (it.to != this
                        &&
                        !it.to!!.containsAncestor(this)) {
                    it.from = this
                    changed.add(it)
                } else {
                    selfloops.add(it)
                }

            }
        }

        // first remove selfloops
        selfloops.forEach {
            it.remove()
        }
        changed.forEach {
            it.initElems()
        }

        m.childNodes?.forEach {
            this.redirectAssociationsFromDescendantsOf(it)
        }
    }

    companion object {
        fun resolveUnshrinkedPath(purePath: String, m: ElementGraphModel): Element? {

            // "/a/b/" splits to ["", "a", "b"]. Trailing empties are dropped and inner or leading
            // empties are skipped. An empty path returns the root.
            val elemNames: MutableList<String> = ArrayList(purePath.split("/".toRegex()).dropLastWhile { it.isEmpty() })

            var current: Element? = m.rootNode
            while (!elemNames.isEmpty()) {
                val n = elemNames[0]
                if (n == "")
                    elemNames.removeAt(0)
                else {
                    val c = current!!.fetchChildByName(n)
                    if (c != null) {
                        elemNames.removeAt(0)
                        current = c
                    } else {
                        // When no direct child matches, the remaining names are handed over to
                        // find a shrunk child. A null result ends the lookup.
                        current = current.fetchShrinkedChildByName(elemNames)
                        if (current == null) {
                            return null
                        }
                    }
                }
            }

            return current

        }

        fun addInternalAssocWithMap(detailLevel: Int, thisElementAbstracted: Element, globalElement: Element, ancCache: MutableMap<Int, Element>?, totalModelToNewModelMap: Map<Element, Element>, output: MutableList<SElementAssociation>) {

            if (globalElement.getIncoming() != null) {
                globalElement.getIncoming()
                        ?.forEach {
                            val assoc = it

                            // The source is lifted to its ancestor at detailLevel before mapping
                            // into the new model.
                            val ancestor = it.from!!.fetchAncestorOfLevelCached(detailLevel, ancCache)

                            val t = totalModelToNewModelMap[ancestor]
                            // Sources missing from the map are dropped, and so are sources that
                            // map to thisElementAbstracted, since that would give a self loop.
                            // Type and attributes are copied from the original association.
                            if (totalModelToNewModelMap.containsKey(ancestor)
                                    && t !== thisElementAbstracted
                            ) {
                                val applied = SElementAssociation(t!!, thisElementAbstracted, assoc.type, assoc.assocAttrs)
                                output.add(applied)
                            }
                        }
            }

        }


        private fun isNumericAttribute(attr: String): Boolean {
            val nameImplies = (attr.contains("_count")
                    || attr.startsWith("loc")
                    || attr.startsWith("coupling")
                    || attr.startsWith("fix_to_change")
                    )

            // "loc" and "commit_count" count as numeric. Anything containing "attr_diff_", such as
            // "attr_diff_x_count", does not.
            return nameImplies && !attr.contains("attr_diff_")
        }


        internal fun isListAttribute(attrName: String): Boolean {
            return attrName.equals("license")
                    || attrName.contains("_list");
        }

        /**
         * Both values must parse as doubles, or NumberFormatException is thrown. "3" and "2.5"
         * give 3.0, which is whole and goes through plainNumberFormat. "2.5" and "1" use
         * plainDecimalFormat, as do infinity and NaN.
         */
        fun pickLarger(v1: String, v2: String): String {
            val i1 = v1.toDouble()
            val i2 = v2.toDouble()
            val r = Math.max(i1, i2)
            return if (r == Math.floor(r) && !r.isInfinite()) {
                MathUtil.plainNumberFormat(r)
            } else {
                MathUtil.plainDecimalFormat(r)
            }
        }
    }

}
