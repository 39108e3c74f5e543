/*
 * Builds a third element graph that records how two element graphs, A and B, differ. compareWith
 * walks A's top-level children and then B's, and creates a matching compare element for each.
 * Elements found on both sides go through compareElement, which recurses over children and records
 * attribute differences through compareAttrs. Elements on one side only go through
 * recurseNodesMarkInexisting and are tagged ONLY_IN with that side's name. Change counts are
 * summed up the recursion and stored as CHANGE_COUNT by tagChangeCount. When dependencies are
 * compared, the walk fills the caller's createdDeps and removedDeps lists, and
 * recurseNodesCreateDeps then copies associations into the compare model, marked added or removed.
 */
package obvanix.analyzerbase.data

import java.util.Arrays
import obvanix.analyzerbase.data.CompareGraphModelInterface.Companion.CHANGED_ATTRIBUTES
import obvanix.analyzerbase.data.CompareGraphModelInterface.Companion.CHANGED_CHILD
import obvanix.analyzerbase.data.CompareGraphModelInterface.Companion.CHANGED_DEP
import obvanix.analyzerbase.data.CompareGraphModelInterface.Companion.CHANGE_COUNT
import obvanix.analyzerbase.data.CompareGraphModelInterface.Companion.ONLY_IN
import obvanix.analyzerbase.util.Util

/**
 * Keeps no state of its own apart from the companion's ignore list; all results go into the
 * compare model and the two lists passed in.
 */
class ModelCompare {

    /**
     * Fills elementCompareGraphModel with the differences between modelA and modelB. Through the
     * two lists it also collects the associations found only in B (createdDeps) or only in A
     * (removedDeps). Both roots need a non-null child list, otherwise the !! calls throw.
     */
    fun compareWith(
            modelA: ElementGraphModel, modelB: ElementGraphModel,
            elementCompareGraphModel: ElementGraphModel,
            compareDeps: Boolean,
            createdDeps: ArrayList<ISElementAssociation>,
            removedDeps: ArrayList<ISElementAssociation>
    ) {

        val renamePairsAB = ArrayList<Pair<Element, Element>>()
        identifyRenamePairs(modelA.rootNode, modelB.rootNode, renamePairsAB)
        val renamePairs = ArrayList<Triple<Element, Element, String>>()
        for (pair in renamePairsAB) {
            renamePairs.add(Triple(pair.first, pair.second, pair.first.name))
        }

        applyRenamesToBModel(renamePairs)

        var compareElement : Element? = null

        for (aChild in modelA.rootNode.fetchChildNodesList()!!) {
            val bChild = modelB.getElement(aChild)
            compareElement = elementCompareGraphModel.createOrGetElement(aChild)

            if (bChild != null) {
                // The compare element takes B's type; a type mismatch is still written by
                // compareAttrs as a CHANGED_ATTRIBUTES_type entry.
                compareElement!!.type = bChild.type
                if (!bChild.equalsAttributes(aChild)) {
                    // compareAttrs writes per-attribute detail into the compare element's mutable
                    // map. It returns the changed names joined by ';' together with a weighted
                    // count, where only hash and license changes count.
                    val p = compareAttrs(aChild.elemAttrs, bChild.elemAttrs, compareElement.fetchMutableAttributes(), aChild.type, bChild.type)
                    compareElement.addAttribute(CHANGED_ATTRIBUTES, p.first)
                    if (p.second > 0) tagChangeCount(compareElement, p.second)
                }
                // Recurses with A as this side, the only direction in which child attributes are
                // diffed and dependency lists are checked.
                compareElement(aChild, bChild, elementCompareGraphModel, compareElement, compareDeps, "A","B", createdDeps, removedDeps)
            } else {
                // else missing in other
                compareElement.type = aChild.type
                compareElement.createAttributesFrom(aChild.elemAttrs)
                // The whole subtree exists only in A, so its type and attributes are copied and
                // every descendant is mirrored with the same ONLY_IN tag.
                compareElement!!.addAttribute(ONLY_IN, "A")
                recurseNodesMarkInexisting(aChild, compareElement, createdDeps, removedDeps, "A")
            }
        }

        // Second pass with the roles swapped. With aSide B, compareElement only adds children
        // missing from A and leaves the attribute diffs to the first pass.
        for (child in modelB.rootNode.fetchChildNodesList()!!) {
            val eChild = modelA.getElement(child)
            compareElement = elementCompareGraphModel.createOrGetElement(child)
            if (eChild != null) {
                compareElement(child, eChild, elementCompareGraphModel, compareElement, compareDeps,"B", "A", createdDeps, removedDeps)
            } else {
                compareElement.type = child.type
                compareElement.createAttributesFrom(child.elemAttrs)
                compareElement!!.addAttribute(ONLY_IN, "B")
                recurseNodesMarkInexisting(child, compareElement, createdDeps, removedDeps, "B")
            }
        }

        // The lists are copied into insertion-ordered sets for the membership tests in
        // recurseNodesCreateDeps. The casts throw ClassCastException if a collected association is
        // not an SElementAssociation.
        val easCreated = LinkedHashSet<SElementAssociation>()
        for (e in createdDeps) easCreated.add(e as SElementAssociation)

        val easRemoved = LinkedHashSet<SElementAssociation>()
        for (e in removedDeps) easRemoved.add(e as SElementAssociation)
        // Removed associations are replayed from A's tree and created ones from B's. The B pass
        // sets avoidOverlap, so only B's edges that are in the created set are copied there, while
        // the A pass also copies the unchanged ones.
        if (compareDeps) {
            for (child in modelA.rootNode.fetchChildNodesList()!!) {
                compareElement = elementCompareGraphModel.getElement(child)
                recurseNodesCreateDeps(child, compareElement!!, elementCompareGraphModel, easRemoved, "A", false)
            }
            for (child in modelB.rootNode.fetchChildNodesList()!!) {
                compareElement = elementCompareGraphModel.getElement(child)
                recurseNodesCreateDeps(child, compareElement!!, elementCompareGraphModel, easCreated, "B", true)
            }
        }
    }

    /**
     * Walks one source tree in step with its mirror in the compare model and copies outgoing
     * associations onto the matching compare elements. Associations found in easR get ONLY_IN set
     * to v and compare set to removed for side A or added otherwise. Other associations are copied
     * only when avoidOverlap is false. Every target and every named child must already exist in
     * the compare model, otherwise the !! calls throw.
     */
    fun recurseNodesCreateDeps(
            thisElem: Element,
            compareElement: Element,
            elementCompareGraphModel: ElementGraphModel,
            easR: Set<SElementAssociation>,
            v: String,
            avoidOverlap : Boolean
    ) {
        val outgoing = thisElem.outgoing
        if (outgoing != null && outgoing.isNotEmpty()) {
            for (ea in outgoing) {
                val to = ea.to!!
                // Self-loops on the source are dropped before the target is looked up.
                if (ea.from === ea.to) {
                    continue
                }
                val compareTarget = elementCompareGraphModel.getElement(to)!!

                // The sets hold the same association objects that compareDeps took from these
                // outgoing arrays, so contains finds them through SElementAssociation's equality.
                val changedAssoc: SElementAssociation? = if (easR.contains(ea)) ea else null
                if (changedAssoc != null) {
                    // The copy links compare elements rather than source elements, and gets its
                    // own mutable copy of the attribute map, so tagging it leaves the source
                    // association's map untouched.
                    val ea2 = SElementAssociation(compareElement, compareTarget, ea.fetchType(), ea.assocAttrs?.toMutableMap())
                    ea2.initElems()
                    ea2.addAttribute(ONLY_IN, v)
                    if (v == "A") {
                        ea2.addAttribute("compare", "removed")
                    } else {
                        ea2.addAttribute("compare", "added")
                    }
                } else {
                    if (!avoidOverlap) {
                        if (compareElement !== compareTarget) {
                            val ea2 = SElementAssociation(compareElement, compareTarget, ea.fetchType(), ea.assocAttrs?.toMutableMap())
                            ea2.initElems()
                            // The label is relative to v. For example, walking with v A, an edge
                            // from a compare element tagged ONLY_IN A becomes removed and one
                            // tagged B becomes added; with v B the labels are reversed. Untagged
                            // sources get no compare attribute.
                            val x = compareElement.fetchAttribute(ONLY_IN)
                            if (x != null) {
                                ea2.addAttribute(ONLY_IN, x)
                                if (v == "A") {
                                    if (x == "A") {
                                        ea2.addAttribute("compare", "removed")
                                    } else if (x == "B") {
                                        ea2.addAttribute("compare", "added")
                                    }
                                } else {
                                    if (x == "B") {
                                        ea2.addAttribute("compare", "removed")
                                    } else if (x == "A") {
                                        ea2.addAttribute("compare", "added")
                                    }
                                }
                            }
                        } else {
                            // Reached when source and target map to the same compare element even
                            // though the source association was not a self-loop.
                            System.out.println("Skipping self ref..")
                        }
                    }
                }
            }
        }
        if (thisElem.childNodes != null) {
            for (x in thisElem.childNodes!!) {
                // Children are matched to compare children by name; a child with an empty name is
                // only reported and its subtree is skipped.
                if (x.name != "") {
                    val childThis = compareElement.fetchChildByName(x.name)
                    recurseNodesCreateDeps(x, childThis!!, elementCompareGraphModel, easR, v, avoidOverlap)
                }
                else {
                    println("Broken path "+x.buildPath())
                }
            }
        }
    }

    /**
     * Compares thisElement with eOther, the same-path element on the other side, and mirrors
     * thisElement's children under the compare element. aSide names thisElement's model and bSide
     * the other one. Only with aSide A are child attributes diffed, compare children created and
     * dependencies checked; with aSide B existing compare children are looked up and only B-only
     * children are added. Returns the subtree's summed change count, which is also stored on
     * compareElement.
     */
    fun compareElement(
            thisElement: Element,
            eOther: Element,
            compMod: ElementGraphModel,
            compareElement: Element?,
            compareDeps: Boolean,
            aSide: String,
            bSide: String,
            createdDeps: ArrayList<ISElementAssociation>,
            removedDeps: ArrayList<ISElementAssociation>): Int {
        var changecount = 0
        val cElem = compMod.createOrGetElement(thisElement)
        // Both branches copy B's attributes onto the compare element, because on the A pass eOther
        // is B and on the B pass thisElement is.
        if (aSide == "B") {
            cElem.addAttributes(thisElement.elemAttrs)
        }
        else {
            cElem.addAttributes(eOther.elemAttrs)
        }
        var childDiff = false
        // Holds the other side's children that matched by name, so the loop further down adds only
        // the unmatched ones; contains searches the list linearly.
        val handled = ArrayList<Element?>()
        val thisChildren = thisElement.childNodes
        if (thisChildren != null && thisChildren.isNotEmpty()) {
            for (childOfThis in thisChildren) {
                var child:Element ?= null
                // On the A pass the compare child is created. The B pass expects it to exist
                // already from the A pass and only reports when it does not.
                if (aSide == "A") {
                    val c = cElem.createElementChain(childOfThis.name)
                    c.type = childOfThis.type
                    child = c
                } else {
                    child = cElem.fetchChildByName(childOfThis.name)
                    if (child == null) {
                        System.err.println("Child null for " + childOfThis.buildPath())
                    }
                }
                val eChild = eOther.fetchChildByName(childOfThis.name)
                if (eChild != null) { handled.add(eChild) }
                if (cElem!!.elemAttrs == null) {
                    cElem.initializeAttributes()
                }
                if (eChild != null) {
                    if (aSide == "A") {
                        // Child attributes are diffed only on the A pass, so each shared pair is
                        // diffed once. After the diff the compare child also receives B's
                        // attributes.
                        if (!eChild.equalsAttributes(childOfThis)) {
                            val p = this.compareAttrs(
                                    childOfThis.elemAttrs,
                                    eChild.elemAttrs,
                                    child!!.fetchMutableAttributes(),
                                    childOfThis.type,
                                    eChild.type)
                            child!!.addAttribute(CHANGED_ATTRIBUTES, p.first)
                            child.addAttributes(eChild.elemAttrs)
                            if (p.second > 0) {
                                tagChangeCount(child, p.second)
                                changecount += p.second
                            }
                        }

                    }
                    // The subtree's count is added to this level's total. Dependency change counts
                    // are kept apart under _dep_change_count and do not feed CHANGE_COUNT.
                    val branchChanges = compareElement(
                            childOfThis,
                            eChild,
                            compMod,
                            child,
                            compareDeps,
                            aSide,
                            bSide,
                            createdDeps,
                            removedDeps)

                    changecount += branchChanges
                } else {
                    // A child missing on the other side marks CHANGED_CHILD on the compare
                    // element.
                    childDiff = true
                    if (child == null) {
                        if (childOfThis.name == "") {
                            println("Broken path with "+childOfThis.buildPath())
                        }
                        else {
                            println("Mysterious error with element "+childOfThis.buildPath())
                        }
                    }
                    else if (aSide == "A") {
                        // On the A pass an A-only child keeps A's attributes, and its whole
                        // subtree is tagged ONLY_IN A.
                        child.addAttributes(childOfThis.elemAttrs)

                        recurseNodesMarkInexisting(childOfThis, child,
                                createdDeps,
                                removedDeps,
                                aSide)
                    }
                }
            }
            // Handles children found only on the other side. If a compare child of that name
            // already exists it is left alone; otherwise it is created, tagged with bSide and its
            // subtree mirrored. For example, an unmatched child with two children, one of which
            // has a grandchild, adds 3: the child itself is not counted, but each of the three new
            // descendants is.
            val otherChildren = eOther.childNodes
            if (otherChildren != null) {
                for (othrChild in otherChildren) {
                    if (!handled.contains(othrChild)) {
                        if (cElem.fetchChildByName(othrChild.name) != null) {
                            // A name collision here is reported only on the A pass. On the B pass,
                            // compare children created for A-only elements by the A pass are
                            // expected to exist.
                            if (bSide == "B") {
                                System.err.println("Error: comparing  " + othrChild.name)
                            }
                            // skip
                        }
                        else {
                            val child = cElem.createElementChain(othrChild.name)
                            child.type = othrChild.type
                            child.createAttributesFrom(othrChild.elemAttrs)
                            child.addAttribute(ONLY_IN, bSide)
                            changecount += recurseNodesMarkInexisting(othrChild,
                                    child,
                                    createdDeps,
                                    removedDeps,
                                    bSide)
                        }
                    }
                }
            }


        } else {
            // thisElement has no children. On the A pass every child of eOther is mirrored; on the
            // B pass nothing happens here, since those A children were already mirrored as A-only
            // by the A pass.
            val otherChildren = eOther.childNodes
            if (otherChildren != null && otherChildren.isNotEmpty() && aSide == "A") {
                childDiff = true
                for (e in otherChildren) {
                    if (cElem.fetchChildByName(e.name) != null) {
                        if (bSide == "B") {
                            System.err.println("BP FAIL " + e.buildPath())
                        }
                    }
                    // ONLY_IN with bSide is set on the new child by recurseNodesMarkInexisting
                    // itself.
                    val child = cElem.createElementChain(e.name)
                    child.type = e.type
                    child.createAttributesFrom(e.elemAttrs)
                    changecount += recurseNodesMarkInexisting(e,
                            child,
                            createdDeps,
                            removedDeps,
                            bSide)
                }
            }
        }

        if (childDiff) {
            compareElement!!.addAttribute(CHANGED_CHILD, "true")
        }
        // Dependencies are diffed once, on the A pass; the created and removed associations land
        // in the caller's lists.
        if (compareDeps && aSide == "A") {
            val depChangeCount = compareDeps(compareElement,
                    thisElement,
                    eOther,
                    createdDeps,
                    removedDeps,
                    aSide)
            if (depChangeCount > 0) {
                compareElement!!.addAttribute("_dep_change_count", depChangeCount.toString())
            }
        }
        if (changecount > 0) {
            tagChangeCount(compareElement, changecount)
        }
        return changecount
    }

    /**
     * Records the differences between two attribute maps and two types into outmap under
     * CHANGED_ATTRIBUTES_<name>, as old;new with -- for an absent side. For example, {hash=1,
     * size=5} against {hash=2, owner=x} writes hash as 1;2, size as 5;-- and owner as --;x. It
     * returns hash as the only changed name, with count 1.
     */
    private fun compareAttrs(
            attributes1: Map<String, String>?,
            attributes2: Map<String, String>?,
            outmap: MutableMap<String, String>,
            type1: String?,
            type2: String?): Pair<String, Int> {
        val attrs = HashSet<String>()
        if (type1 != null && type2 != null) {
            if (type1 != type2) {
                outmap[CHANGED_ATTRIBUTES + '_' + "type"] = type1 + ';' + type2
            }
        } else if (type1 == null && type2 != null) {
            outmap[CHANGED_ATTRIBUTES + '_' + "type"] = "--;" + type2
        } else if (type1 != null && type2 == null) {
            outmap[CHANGED_ATTRIBUTES + '_' + "type"] = type1 + ";--"
        }
        // When one whole map is null, every key of the other map is reported, returned and
        // counted. If both maps are null, the !! throws.
        if (attributes1 == null) {
            for (attr in attributes2!!.keys) {
                outmap[CHANGED_ATTRIBUTES + '_' + attr] = "--;" + notnull(attributes2[attr])
            }
            return Pair(Util.joinList(attributes2.keys, ";"), addUpChangeCountMap(attributes2))

        }
        if (attributes2 == null) {
            for ((key, value1) in attributes1) {
                outmap[CHANGED_ATTRIBUTES + '_' + key] = notnull(value1) + ";--"
            }
            return Pair(Util.joinList(attributes1.keys, ";"), addUpChangeCountMap(attributes1))
        }
        val keys1 = HashSet(attributes1.keys)
        val keys2 = HashSet(attributes2.keys)
        val intersection = HashSet(keys1)
        intersection.retainAll(keys2)
        // ignoreAttrs keys are skipped only when both sides have them; a key present on one side
        // only is still reported below.
        intersection.removeAll(ignoreAttrs)
        for (attrName in intersection) {
            val val1 = attributes1[attrName]!!
            val val2 = attributes2[attrName]!!
            if (val1 != val2) {
                // A list attribute whose two values have equal length is compared as sorted
                // ';'-separated items, so a;b against b;a is not reported. Values of different
                // length are reported directly.
                if (Element.isListAttribute(attrName) && val1.length == val2.length) {
                    if (Element.isListAttribute(attrName)) {
                        val items1 = ArrayList(Arrays.asList(*val1.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))
                        val items2 = ArrayList(Arrays.asList(*val2.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))
                        items1.sort()
                        items2.sort()
                        if (items1 != items2) {
                            outmap[CHANGED_ATTRIBUTES + '_' + attrName] = notnull(attributes1[attrName]) + getDelim(val1, val2) + notnull(attributes2[attrName])
                            attrs.add(attrName)
                        }
                    }
                } else {
                    outmap[CHANGED_ATTRIBUTES + '_' + attrName] = notnull(attributes1[attrName]) + getDelim(val1, val2) + notnull(attributes2[attrName])
                    attrs.add(attrName)
                }
            }
        }
        // Keys present on one side only go into outmap but not into attrs, so they are left out of
        // the returned names and count; empty values are not reported.
        keys1.removeAll(keys2)
        for (s in keys1) {
            val value1 = attributes1[s]
            if (value1 != "") {
                outmap[CHANGED_ATTRIBUTES + '_' + s] = notnull(value1) + ";--"
            }
        }
        keys2.removeAll(attributes1.keys)
        for (s in keys2) {
            val value1 = attributes2[s]
            if (value1 != "") {
                outmap[CHANGED_ATTRIBUTES + '_' + s] = "--;" + notnull(value1)
            }
        }
        return Pair(Util.joinList(attrs, ";"),
                addUpChangeCountSet(attrs)
        )
    }

    /**
     * Weights a change: only hash and license count, one each, so the result is 0, 1 or 2.
     */
    private fun addUpChangeCountMap(attrs: Map<String, String>): Int {
        var changeCount = 0
        if (attrs.containsKey("hash")) {
            changeCount++
        }
        if (attrs.containsKey("license")) {
            changeCount++
        }
        return changeCount
    }

    private fun addUpChangeCountSet(attrs: Set<String>): Int {
        var changeCount = 0
        if (attrs.contains("hash")) {
            changeCount++
        }
        if (attrs.contains("license")) {
            changeCount++
        }
        return changeCount
    }

    /**
     * Tags compModItem and its whole mirrored subtree with ONLY_IN strModel, creating missing
     * compare children with the source's type and attributes. Returns how many compare children it
     * newly created below compModItem, not counting compModItem itself. Each visited node also
     * runs compareDeps with no other side, so its outgoing associations go to removedDeps for side
     * A and to createdDeps otherwise.
     */
    fun recurseNodesMarkInexisting(
            thisElem: Element,
            compModItem: Element,
            createdDeps: ArrayList<ISElementAssociation>,
            removedDeps: ArrayList<ISElementAssociation>,
            strModel: String): Int {
        var changecount = 0
        compModItem.addAttribute(ONLY_IN, strModel)
        if (thisElem.childNodes != null) {
            for (child in thisElem.fetchChildNodesList()!!) {
                val alreadyExists = compModItem.fetchChildByName(child.name)
                if (alreadyExists == null) {
                    val x = compModItem.createChild(child.name)
                    x.type = child.type
                    x.createAttributesFrom(child.elemAttrs)
                    x.addAttribute(ONLY_IN, strModel)
                    changecount++
                    changecount += recurseNodesMarkInexisting(child, x, createdDeps, removedDeps, strModel)
                }
                else {
                    changecount += recurseNodesMarkInexisting(child, alreadyExists, createdDeps, removedDeps, strModel)
                }
            }
        }
        val depChangeCount = compareDeps(compModItem, thisElem, null, createdDeps, removedDeps, strModel)
        if (depChangeCount > 0) {
            compModItem.addAttribute("_dep_change_count", depChangeCount.toString())
        }
        return changecount
    }

    /**
     * Uses ';;' as the separator when either value contains ';', so a;b against c becomes a;b;;c
     * and stays splittable.
     */
    private fun getDelim(val1: String, val2: String): String {
        var delim = ";"
        if (val1.contains(";") || val2.contains(";")) {
            delim = ";;"
        }
        return delim
    }

    private fun notnull(s: String?): String {
        return if (s == null) "" else s
    }

    /**
     * Adds to an existing CHANGE_COUNT instead of overwriting it, so an existing 2 plus 3 stores
     * 5. e must not be null, and an existing value must parse as an integer.
     */
    internal fun tagChangeCount(e: Element?, changecount: Int) {
        e!!
        if (e.elemAttrs != null && e.elemAttrs!!.containsKey(CHANGE_COUNT)) {
            val value = e.elemAttrs!![CHANGE_COUNT]
            val x = Integer.parseInt(value)
            e.addAttribute(CHANGE_COUNT, "" + (changecount + x))// comutative, id est +=
        } else {
            e.addAttribute(CHANGE_COUNT, "" + changecount)
        }
    }

    private fun identifyRenamePairs(
            aRoot: RootElement, bRoot: RootElement,
            renameCandidates: List<Pair<Element, Element>>) {
        if (aRoot.childCount() > 0 && bRoot.childCount() > 0) {
            print("Not ready")
        }
    }

    private fun applyRenamesToBModel(renameCandidates: List<Triple<Element, Element, String>>) {

    }

    companion object {

        /**
         * Attribute names left out when diffing attributes present on both sides.
         */
        private val ignoreAttrs = ArrayList<String>()

        init {
            ignoreAttrs.add("days_since_modified")
        }

        /**
         * Compares the outgoing associations of element and eOther, returns how many differ and
         * sets CHANGED_DEP on compareElem when any do. aSide A treats element as the old side: its
         * unmatched associations go to removedDeps and eOther's go to createdDeps, and any other
         * aSide swaps the lists. When only element has associations, all of them count. When only
         * eOther has them, they are added to createdDeps only for side A but are counted either
         * way.
         */
        internal fun compareDeps(
                compareElem: Element?,
                element: Element,
                eOther: Element?,
                createdDeps: ArrayList<ISElementAssociation>,
                removedDeps: ArrayList<ISElementAssociation>,
                aSide: String): Int {
            val outgoing = element.outgoing
            return if (outgoing != null && outgoing.isNotEmpty()) {
                if (eOther?.outgoing != null) {
                    val outgoing1 = eOther.outgoing
                    if (outgoing1 != null && outgoing1.isNotEmpty()) {
                        val changeCount: Int
                        if (aSide == "A") {
                            changeCount = checkAssocLists(outgoing, outgoing1, createdDeps, removedDeps)
                        } else {
                            changeCount = checkAssocLists(outgoing, outgoing1, removedDeps, createdDeps)
                        }
                        if (changeCount > 0) {
                            compareElem!!.addAttribute(CHANGED_DEP, "true")
                            return changeCount
                        }
                        return 0
                    }
                }
                if (aSide == "A") {
                    for (ea in outgoing) {
                        removedDeps.add(ea)
                    }
                } else {
                    for (ea in outgoing) {
                        createdDeps.add(ea)
                    }
                }
                compareElem!!.addAttribute(CHANGED_DEP, "true")
                outgoing.size
            } else {
                if (eOther?.outgoing != null) {
                    val outgoing2 = eOther.outgoing
                    if (outgoing2 != null && outgoing2.isNotEmpty()) {
                        if (aSide == "A") {
                            for (ea in outgoing2) {
                                createdDeps.add(ea)
                            }
                        }
                        compareElem!!.addAttribute(CHANGED_DEP, "true")
                        return outgoing2.size
                    }
                }
                0
            }
        }

        /**
         * Keys each association by its target path's hash plus its type's hash, so two
         * associations to the same target with the same type collapse into one. Keys only in the
         * first array go to removedDeps and keys only in the second to createdDeps. For example,
         * {x, y} against {y, z} returns 2, with x removed and z created.
         */
        private fun checkAssocLists(
                outgoing1: Array<SElementAssociation>,
                outgoing2: Array<SElementAssociation>,
                createdDeps: ArrayList<ISElementAssociation>,
                removedDeps: ArrayList<ISElementAssociation>): Int {
            val codes1 = HashMap<Int, SElementAssociation>()
            val codes2 = HashMap<Int, SElementAssociation>()
            for (ea in outgoing1) {
                val to = ea.fetchToPath()
                codes1[to.hashCode() + ea.fetchType().hashCode()] = ea
            }
            for (ea in outgoing2) {
                val to = ea.fetchToPath()
                codes2[to.hashCode() + ea.fetchType().hashCode()] = ea
            }
            var changeCount = 0
            // Equal key sets mean no change, whatever the number of associations on each side.
            if (codes1.keys == codes2.keys) {
                return 0
            }
            var unmatchedHashes: MutableList<Int> = ArrayList<Int>(codes1.keys)
            unmatchedHashes.removeAll(codes2.keys)
            for (hash in unmatchedHashes) {
                val o = codes1[hash]     // items in 1, but not 2 = removed
                removedDeps.add(o!!)
                changeCount++
            }
            unmatchedHashes = ArrayList<Int>(codes2.keys)
            unmatchedHashes.removeAll(codes1.keys)
            for (hash in unmatchedHashes) {
                val o = codes2[hash]     // items in 2, but not 1 = created
                createdDeps.add(o!!)
                changeCount++
            }
            return changeCount
        }
    }
}
