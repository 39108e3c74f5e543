package obvanix.analyzerbase.data

import java.io.Serializable
import obvanix.analyzerbase.util.Counter

/**
 * Tree node whose name and type are interned, so equal strings share one instance; children are
 * held in childNodes, and links to other nodes in the outgoing and incoming association arrays.
 */
open class Element : Serializable {
    private var type: String? = null
    private var name: String

    var parent: Element? = null
        get() = field
        set(value) {
            field = value
        }

    var childNodes: MutableList<Element>? = null
    var outgoing: Array<SElementAssociation>? = null
    var incoming: Array<SElementAssociation>? = null

    constructor(n: String) {
        name = n.intern()
    }

    constructor(n: String, elemType: String) {
        name = n.intern()
        type = elemType.intern()
    }

    fun getName(): String {
        return name
    }

    open fun setName(n: String) {
        name = n.intern()
    }

    fun getType(): String? {
        return type
    }

    fun setType(elemType: String) {
        type = elemType.intern()
    }

    /**
     * Linear scan that returns the first child with that name; a null name never matches, because
     * names are never null.
     */
    fun fetchChildByName(n: String?): Element? {
        if (childNodes != null) {
            for (c in childNodes!!) {
                if (c.name == n) {
                    return c
                }
            }
        }
        return null
    }

    /**
     * An untyped element matches null.
     */
    fun typeEquals(s: String?): Boolean {
        return type == s
    }

    fun containsAttribute(attrName: String): Boolean {
        return ElementHandlingUtils.arrayContains(outgoing, attrName) || ElementHandlingUtils.arrayContains(
            incoming,
            attrName
        )
    }

    open fun nameEquals(name: String?): Boolean {
        return name == this.name
    }

    /**
     * Moves e's associations onto this element. An association is dropped if its other end is this
     * element, its parent or its child, or an element for which containsAncestor(this) holds,
     * because it would become a self or upward link.
     */
    private fun mergeAssociations(e: Element) {
        var inList: MutableCollection<SElementAssociation> = ArrayList()
        var toBeRemoved: MutableList<SElementAssociation> = ArrayList()

        if (e.incoming != null) {
            for (ea in e.incoming!!) {
                if (ea.to != null && ea.from != null) {
                    if (this != ea.from &&
                        this !== ea.from!!.parent && this.parent !== ea.from && !ea.from!!.containsAncestor(this)
                    ) {
                        inList.add(ea)
                    } else {
                        toBeRemoved.add(ea)
                    }
                } else {
                    // An association with a missing end is only logged: it is neither kept nor
                    // removed, and the null assignment below drops it from e.
                    System.err.println("== " + ea.toHumanString())
                }
            }
            e.incoming = null
        }
        for (ea in toBeRemoved) {
            ea.remove()
        }

        // Filtering happens against this element's current incoming before the ends are
        // retargeted.
        inList = SElementAssociation.filterDupesAvoidBlacklist(inList, incoming)
        for (ea in inList) ea.to = this
        if (inList.size > 0) if (incoming == null) incoming = inList.toTypedArray() else {
            for (ea in inList) {
                // Copies the array once per added association.
                incoming = ElementHandlingUtils.copyArrayAddingOneElementAssociation(incoming!!, ea)
            }
        }


        toBeRemoved = ArrayList()
        var outList: MutableCollection<SElementAssociation> = ArrayList()

        if (e.outgoing != null) {
            for (ea in e.outgoing!!) {
                if (ea.to != null && ea.from != null) {
                    if (this != ea.to &&
                        this !== ea.to!!.parent && this.parent !== ea.to && !ea.to!!.containsAncestor(this)
                    ) {
                        outList.add(ea)
                    } else {
                        toBeRemoved.add(ea)
                    }
                } else {
                    System.err.println("__ " + ea.toHumanString())
                }
            }
            e.outgoing = null
        }
        for (ea in toBeRemoved) {
            ea.remove()
        }

        outList = SElementAssociation.filterDupesAvoidBlacklist(outList, outgoing)

        for (ea in outList) ea.from = this
        if (outList.size > 0) if (outgoing == null) outgoing = outList.toTypedArray() else {
            for (ea in outList) {
                outgoing = ElementHandlingUtils.copyArrayAddingOneElementAssociation(outgoing!!, ea)
            }
        }
    }

    /**
     * Records the child's suffix and appends the child under the base name, creating the list on
     * first use.
     */
    fun extendMap(
        name: String,
        nameMap: MutableMap<String, MutableList<Element>>,
        child: Element,
        postfixOrExtension: String,
        postfixOrExtensions: MutableMap<Element, String>
    ) {
        postfixOrExtensions[child] = postfixOrExtension
        if (nameMap.containsKey(name)){
            val l2 = nameMap[name]!!
            l2.add(child)
        } else {
            val l = ArrayList<Element>()
            nameMap[name] = l
            l.add(child)
        }
    }

    /**
     * Pairs sibling files that share a base name, for example "Foo.h" and "Foo.cpp", and merges
     * each pair into one element.
     */
    fun mergeChildPairs(mi: MergeInformation, counter: Counter) {
        val mergeGroups = ArrayList<MutableList<Element>>()

        var extension: String
        var postfix: String
        var pos: Int

        if (childNodes != null) {
            var byName1: MutableMap<String, MutableList<Element>>? = null
            var byName2: MutableMap<String, MutableList<Element>>? = null
            var postfixOrExtensions: MutableMap<Element, String> = HashMap()

            loop@ for (child in childNodes!!) {
                val n = child.name
                if (!n.contains(".")) continue //didn't find . - skip
                // The last dot splits the name: "a.b.cpp" gives the base "a.b" and the extension
                // "cpp".
                pos = n.lastIndexOf(".")
                extension = n.substring(pos + 1)
                if (mi.extensions1.contains(extension)) {
                    //found match - add to map1
                    byName1 = HashMap()
                    val newName = n.substring(0, pos)
                    extendMap(newName, byName1, child, extension, postfixOrExtensions)
                    // Ends the whole scan, so byName1 holds one child and the children after it
                    // are not classified.
                    break //stop trying to look for second ones now
                } else {
                    var found = false
                    // Postfixes take precedence over extensions2, and the first matching postfix
                    // wins; for example, the postfix "_test.cpp" maps "Foo_test.cpp" to "Foo".
                    for (p2 in mi.postfixes2) {
                        postfix = p2
                        if (n.endsWith(postfix)) {
                            //found match - add to map2
                            if (byName2 == null) byName2 = HashMap()
                            val newName = n.substring(0, n.length - postfix.length)
                            extendMap(newName, byName2, child, postfix, postfixOrExtensions)
                            found = true
                            break
                        }
                    }
                    if (!found) {
                        if (mi.extensions2.contains(extension)) {
                            if (byName2 == null) byName2 = HashMap()
                            val newName = n.substring(0, pos)
                            extendMap(newName, byName2, child, extension, postfixOrExtensions)
                        }
                    }
                }
            }
            if (byName1 != null && byName2 != null) {
                //see that maps have overlapping values
                for (s in byName1.keys) {
                    if (byName2.containsKey(s)) {
                        //key s is in both maps - merge
                        val mergeGroup = ArrayList<Element>()
                        // Entries from byName1 come first, so the main element, which keeps the
                        // merged content, always has an extensions1 suffix.
                        mergeGroup.addAll(byName1[s]!!)
                        mergeGroup.addAll(byName2[s]!!)
                        if (mergeGroup.size > 1) mergeGroups.add(mergeGroup)
                    }
                }

                for (mergeGroup in mergeGroups) {
                    mergeFromGroup(counter, postfixOrExtensions, mergeGroup)
                }
            }

            //recurse into children whose names have no extension
            for (child in childNodes!!) {
                // Only dotless children are searched for further pairs.
                if (!child.name.contains(".")) child.mergeChildPairs(
                    mi,
                    counter
                )
            }
        }
    }

    /**
     * Example: "Foo.h" (suffix "h") plus "Foo.cpp" (suffix "cpp") becomes "Foo{.h,.cpp}". A
     * postfix that already contains a dot is appended as it is, which gives "Foo{.h,_test.cpp}".
     */
    private fun mergeFromGroup(
        counter: Counter,
        postfixOrExtensions: Map<Element, String>,
        mergeGroup: List<Element>
    ) {
        var formPart: String
        val mainElement = mergeGroup[0]
        var newName: String
        val newExtension = StringBuilder()
        newExtension.append("{.").append(postfixOrExtensions[mainElement])
        var dot: Int
        for (i in 1 until mergeGroup.size) {
            newExtension.append(",")
            val otherElem = mergeGroup[i]
            formPart = postfixOrExtensions[otherElem]!!
            if (!formPart.contains(".")) newExtension.append('.')
            newExtension.append(formPart)
            mainElement.mergeElement(otherElem, false, false, false)

            val parent = otherElem.parent
            parent!!.detachChild(otherElem)
            // A fresh set is needed for each merge, because eliminateParentAssociations adds to
            // the set it is given. This removes links that the merge has turned into links to an
            // ancestor.
            val ancsSet: MutableSet<Element> = LinkedHashSet()
            val ancsList: List<Element> = mainElement.fetchAncestorElementsWithoutRoot()
            ancsSet.addAll(ancsList)
            mainElement.eliminateParentAssociations(ancsSet)
        }

        newName = mainElement.name
        // The main element always has a dot, because it came from an extension match.
        dot = newName.lastIndexOf(".")
        val bodyPart = newName.substring(0, dot)
        newExtension.append("}")
        newName = bodyPart + newExtension
        // Writes the field directly, so an overriding setName is not called.
        mainElement.name = newName

        counter.now()
    }

    /**
     * Removes outgoing associations that point to the given ancestors, recursively for this element and its descendants
     */
    fun eliminateParentAssociations(ancestors: MutableSet<Element>) {
        val eliminate: MutableList<SElementAssociation> = java.util.ArrayList()


        if (outgoing != null) for (ea in outgoing!!) {
            if (ancestors.contains(ea.to)) {
                eliminate.add(ea)
            }
        }
        for (ea in eliminate) {
            ea.remove()
        }

        // Added only after this element's own check, so descendants also drop their links to this
        // element.
        ancestors.add(this)

        if (childNodes != null) {
            for (c in childNodes!!) c.eliminateParentAssociations(ancestors)
        }
    }

    fun recurseDepth(currentDepth: Int): Int {
        // A leaf returns currentDepth + 1; recurseDepth(0) on a node with one leaf child returns
        // 2.
        var max: Int = currentDepth + 1

        if (childNodes != null) {
            for (c in childNodes!!) {
                max = Math.max(c.recurseDepth(currentDepth + 1), max)
            }
        }
        return max
    }

    fun removeChildren() {
        if (childNodes != null) {
            for (child in childNodes!!) {
                // Parent links are cleared before the list is emptied, so the removed children do
                // not keep a reference back.
                child.parent = null
            }
            childNodes!!.clear()
        }
    }

    fun fetchAncestorOfType(t: String): Element? {
        var wanted: Element? = null
        // Inside run, "this" is the type string, and this@Element is the node.
        type.run {
            when (this == null || this!!.isEmpty()) {
                // Untyped elements are passed through; an untyped root yields null.
                true -> if (parent != null) wanted = parent!!.fetchAncestorOfType(t)
                false -> when (this == t) {
                    true -> wanted = this@Element
                    // A search for "file" stops at a directory or repository.
                    false -> when (t == "file" && (this == "dir" || this == "repository")) {
                        true -> wanted = null
                        // A typed element with no match must have a parent, otherwise this throws.
                        false -> wanted = parent!!.fetchAncestorOfType(t)
                    }
                }
            }
        }
        return wanted
    }

    /**
     * Walks this tree and the target model (tmElemOrNull) in tandem. When there is no target, each
     * child serves as its own target. Children at level d are queued in ops instead of being
     * detached here.
     */
    fun removeAndMergeElementsOnLevelRestrict2(
        d: Int,
        currentLevel: Int,
        mergeDeps: Boolean,
        mergeAttrs: Boolean,
        attrRestriction: String,
        tmElemOrNull: Element?,
        ops: MutableList<Element>,
        m: ElementGraphModel,
        mergeUnderChangedFiles: Boolean,
        skipProtection: Boolean,
        protectChangedDeps: Boolean
    ) {
        if (childNodes != null) {

            var tC: Element?
            var elem: Element

            for (c in childNodes!!) {
                //fetch target element (which we merge to)
                if (tmElemOrNull != null) {
                    tC = tmElemOrNull.fetchChildByName(c.name)
                    elem = tmElemOrNull
                } else {
                    tC = c
                    elem = this
                }

                if (tC == null) {
                    // A child with no counterpart in the target is skipped, together with its
                    // subtree.
                    System.err.println("_")
                    continue
                }

                /** Nothing is merged under a file carrying the restricting attribute; there the recursion only
                continues when mergeUnderChangedFiles is set, with protection skipped.
                The recursion runs in tandem with the target model.
                With protectChangedDeps, elements that have changed dependencies are never merged away.
                 */
                if (tC.containsAttribute(attrRestriction) && tC.typeEquals("file")) {
                    if (mergeUnderChangedFiles) {
                        c.removeAndMergeElementsOnLevelRestrict2(
                            d,
                            currentLevel + 1,
                            mergeDeps,
                            mergeAttrs,
                            attrRestriction,
                            tC,
                            ops,
                            m,
                            mergeUnderChangedFiles,
                            true, protectChangedDeps
                        )
                    }
                } else if (currentLevel == 1 && tC.nameEquals(
                        "External"
                    )
                ) {
                } else if (tC.typeEquals("repository") || elem.typeEquals("repository")) {
                    //repository elements are not merged here - always recurse and continue merging further down
                    c.removeAndMergeElementsOnLevelRestrict2(
                        d,
                        currentLevel + 1,
                        mergeDeps,
                        mergeAttrs,
                        attrRestriction,
                        tC,
                        ops,
                        m,
                        mergeUnderChangedFiles,
                        skipProtection, protectChangedDeps
                    )
                } else if (currentLevel + 1 == d && (!tC.descendantsContain(attrRestriction) || skipProtection)
                    && !tC.containsDescendantOfType("repository") && !c.containsSiblingOfType("repository", tC) && !elem.typeEquals("repository")
                ) {
                    // if a descendant carries attrRestriction, don't merge unless protection is skipped

                    // protectChangedDeps - keep elements whose own or descendants' associations have the compare attribute
                    if (protectChangedDeps && tC.hasChangedDeps())
                        continue;

                    // elem is never null here, so attributes are always merged from tC into elem.
                    mergeAndMark(mergeDeps, mergeAttrs, elem, ops, c, tC)
                } else {
                    //recurse down with both Element c and target elem tC
                    c.removeAndMergeElementsOnLevelRestrict2(
                        d,
                        currentLevel + 1,
                        mergeDeps,
                        mergeAttrs,
                        attrRestriction,
                        tC,
                        ops,
                        m,
                        mergeUnderChangedFiles,
                        skipProtection, protectChangedDeps
                    )
                }
            }
        }
    }

    /**
     * True if any association on this element or on its subtree has the "compare" attribute.
     */
    fun hasChangedDeps(): Boolean {
        if (incoming != null) for (ea in incoming!!) {
            if (ea.hasAttribute("compare")) return true
        }

        if (outgoing != null) for (ea in outgoing!!) {
            if (ea.hasAttribute("compare")) return true
        }

        if (childNodes != null) {
            for (c in childNodes!!) {
                if (c.hasChangedDeps()) return true
            }
        }

        return false
    }

    internal fun mergeAndMark(
        mergeDeps: Boolean,
        mergeAttrs: Boolean,
        tmElemOrNull: Element?,
        ops: MutableList<Element>,
        c: Element,
        tC: Element
    ) {
        /** add child elements to be detached later, merge associations if mergeDeps is set, merge attributes according to the mergeAttrs flag: if tmElemOrNull is defined, merge tC's attributes into it, otherwise merge c's attributes into this element */
        ops.add(c)
        if (mergeDeps) mergeAssociations(c)
        if (mergeAttrs) when (tmElemOrNull != null) {
            true -> tmElemOrNull.mergeAttributes(tC, true, false)
            false -> this.mergeAttributes(c, true, false)
        }
    }

    /**
     * totalElem is excluded; this element itself counts if its type matches.
     */
    internal fun containsSiblingOfType(t: String, totalElem: Element): Boolean {
        if (parent != null && parent!!.childNodes != null) {
            for (c in parent!!.childNodes!!) {
                if (c != totalElem && c.typeEquals(t)) return true
            }
        }
        return false
    }

    internal fun containsDescendantOfType(elemType: String): Boolean {
        var wanted = false
        if (childNodes != null) {
            for (c in childNodes!!) {
                if (c.typeEquals(elemType) || c.containsDescendantOfType(elemType)) {
                    wanted = true
                    break
                }
            }
        }
        return wanted
    }

    internal fun descendantsContain(restrictAttr: String): Boolean {
        var d = false
        if (childNodes != null) {
            for (c in childNodes!!) {
                if (c.containsAttribute(restrictAttr) || c.descendantsContain(restrictAttr)) {
                    d = true
                    break
                }
            }
        }

        return d
    }

}
