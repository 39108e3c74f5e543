package obvanix.analyzerbase.data

import java.io.Serializable
import java.util.StringTokenizer
import kotlin.math.floor
import obvanix.analyzerbase.util.MathUtil
import obvanix.analyzerbase.util.Util

open class Element(name: String, parent: Element?) : Serializable {
    private var childNodes: MutableList<Element>? = null
    private var elemAttrs: MutableMap<String, String>? = null


    private var outgoing: Array<SElementAssociation>? = null
    private var incoming: Array<SElementAssociation>? = null
    private var name: String
    private var parent: Element? = null

    init {
        this.name = name
        this.parent = parent
    }

    fun collectAttributeValuesDescending(name: String, values: MutableList<String>) {
        // Direct children are read before recursing, so values of all direct children come before
        // their subtrees; this element's own attribute is never included.
        if (childNodes != null) {
            for (c in childNodes!!) {
                val value = c.fetchAttribute(name)
                value?.let { values.add(it) }
            }
            for (c in childNodes!!) {
                c.collectAttributeValuesDescending(name, values)
            }
        }
    }

    fun collectAttributeValuesDescendingSplitBySemicolon(
        name: String,
        values: MutableList<String>
    ) {
        if (childNodes != null) {
            for (c in childNodes!!) {
                val value = c.fetchAttribute(name)
                if (value != null) {
                    if (value.contains(";")) {
                        // The whole value is also added after its parts, and parts are not
                        // deduplicated.
                        values.addAll(value.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray())
                    }
                    values.add(value)
                }
            }
            for (c in childNodes!!) {
                c.collectAttributeValuesDescendingSplitBySemicolon(name, values)
            }
        }
    }

    fun collectAttributeValueSetDescendingSplitBySemicolon(
        name: String,
        values: MutableList<String>
    ) {
        if (childNodes != null) {
            for (c in childNodes!!) {
                val value = c.fetchAttribute(name)
                if (value != null) {
                    if (value.contains(";")) {
                        val replacementValues =
                            value.split(";".toRegex()).dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                        for (s in replacementValues) {
                            // Values already in the list are skipped, both for parts and for the
                            // whole value.
                            if (!values.contains(s)) {
                                values.add(s)
                            }
                        }
                    }
                    if (!values.contains(value)) {
                        values.add(value)
                    }
                }
            }
            for (c in childNodes!!) {
                c.collectAttributeValueSetDescendingSplitBySemicolon(name, values)
            }
        }
    }

    fun calculateAttributeOccurrenceCount(name: String): Int {
        var count = 0
        if (childNodes != null) {
            for (c in childNodes!!) {
                val value = c.fetchAttribute(name)
                if (value != null) {
                    count++
                }
            }
            for (c in childNodes!!) {
                count += c.calculateAttributeOccurrenceCount(name)
            }
        }
        return count
    }

    /**
     * Returns ancestors from anc down to the direct parent, e.g. [A, B] for C under B under A, or
     * null when anc is not on the parent chain.
     */
    fun fetchAncestorsUntil(anc: Element): List<Element>? {
        parent ?: return null
        if (parent === anc) {
            return listOf(parent!!)
        }
        val ancestors = parent!!.fetchAncestorsUntil(anc) ?: return null
        val ancs: MutableList<Element> = ArrayList<Element>()
        ancs.addAll(ancestors)
        ancs.add(parent!!)
        return ancs
    }

    fun fetchDepth(): Int {
        // Requires a parent chain that reaches a root; a direct child of the root has depth 1.
        return if (parent!!.isRoot()) 1 else parent!!.fetchDepth() + 1
    }

    fun detachChild(elem: Element) {
        // Clears the back reference before removal; the element must have a child list.
        elem.parent = null
        childNodes!!.remove(elem)
    }

    fun calculateDependencyToElementsRatio(currentDepth:Int, maxDetailForCreatingTheAttribute:Int): Pair<Int, Int> {
        var deps = 0
        // elements counts this element plus every descendant; deps sums the sizes of outgoing and
        // incoming arrays over the same subtree.
        var elements = 1
        if (childNodes != null) {
            for(child in childNodes!!) {
                val p: Pair<Int, Int> = child.calculateDependencyToElementsRatio(currentDepth +1, maxDetailForCreatingTheAttribute)
                deps += p.first
                elements += p.second
            }
        }
        var ownDeps = 0
        outgoing?.let {
            deps += it.size
        }
        incoming?.let {
            deps += it.size
        }
        // ownDeps adds nothing to deps at this point.
        ownDeps /= 2
        deps += ownDeps

        // The ratio is stored only within the depth limit and for subtrees with more than 10
        // elements, e.g. 30 dependencies over 12 elements.
        if (currentDepth <= maxDetailForCreatingTheAttribute) {
            // Small depth, set attributes
            if (elements > 10) {
                addAttribute(
                    "dependency_to_element_ratio", MathUtil.plainDecimalFormat(
                        deps.toDouble() / (elements * 1.0f)
                    )
                )
            }
        }

        return Pair(deps, elements)
    }

    fun updateNamesWithMapping(ns: (String)->String , mapping: Map<String, String>) {
        if (mapping.containsKey(name)) {
            addAttribute("old_name", name)
            name = mapping[name]!!
        } else {
            val nameStripped = ns(name)
            if (mapping.containsKey(nameStripped)) {
                addAttribute("old_name", name)
                var extension: String? = null
                // Keeps the extension that ns dropped, e.g. "Foo.java" stripped to "Foo" and
                // mapped to "Bar" becomes "Bar.java"; old_name records the name before renaming.
                if (name.contains(".") && !nameStripped.contains(".")) {
                    extension = name.substring(name.lastIndexOf(".") + 1)
                }
                name = mapping[nameStripped]!!
                if (extension != null) {
                    name += "." + extension
                }
            }
        }
        if (childNodes != null) {
            val list = this.fetchChildNodesList()!!
            for (child in list) {
                child.updateNamesWithMapping(ns, mapping)
            }
        }
    }

    /**
     * elems collects every element reached so one reachable from two parents is reported; out
     * collects problem messages instead of throwing.
     */
    fun verify(elems: MutableSet<Element>, out: MutableSet<String>, visited: Int) {
        var visited = visited
        if (visited % 1000 == 0) {
            println("v")
        }


        if (childNodes != null) {
            val names: MutableSet<String> = HashSet<String>()
            for (c in this.fetchChildNodesList()!!) {
                visited++
                if (c.parent !== this) {
                    out.add("Problem with element parent self ref.. " + buildPath() + " " +c.parent!!.buildPath())
                }
                if (elems.contains(c)) {
                    out.add("Problem with element in multiple places " + buildPath())
                } else {
                    elems.add(c)
                    c.verify(elems, out, visited)
                }
                names.add(c.name)

            }
            // A set smaller than the child count means two siblings share a name.
            if (names.size != this.childCount()) {
                out.add("Problem with overlapping element paths under " + buildPath())
            }
        }
    }


    // mergeChildToParent mergeParentToChild - Choice between "if key already exists what to do" when handling properties e and this
    // collapsingChildren - If children properties formed by this element will be brought with the other element
    @Throws(ObvanixEngineError::class)
    fun mergeElement(e: Element, mergeChildToParent: Boolean, mergeParentToChild: Boolean, collapsingChildren: Boolean) {
        // Attributes, associations and children are merged in that order; "merged" is set last so
        // it wins over any merged value.
        mergeAttributes(e, mergeChildToParent, mergeParentToChild)
        mergeAssociations(e)
        if (!collapsingChildren) {
            mergeChildElements(e)
        } else {
            mergeChildElementsInformation(e)
        }
        addAttribute("merged", "true")
    }

    @Throws(ObvanixEngineError::class)
    private fun mergeChildElements(e: Element) {
        // Added elements to existing hierarchy, nothing to replace
        val l: List<Element>? = e.fetchChildNodesList()
        if(l!=null && l.isNotEmpty()) {
            // Iterates a copy because detachChild below removes entries from e's child list while
            // the loop runs.
            for (c in ArrayList(l)) {
                val currentChild: Element? = this.fetchChildByName(c.name)
                if (currentChild != null) {
                    currentChild.mergeElement(c, mergeChildToParent = false, mergeParentToChild = false, collapsingChildren = false)
                } else {
                    e.detachChild(c)
                    addChild(c)
                }
            }
        }
    }


    @Throws(ObvanixEngineError::class)
    private fun mergeChildElementsInformation(e: Element) {
        val l: List<Element>? = e.fetchChildNodesList()
        if(l!=null && l.isNotEmpty()) {
            for (c in l) {
                // Each child of e is folded into this element itself with collapsingChildren set,
                // so grandchildren are flattened into this element too; afterwards e keeps no
                // children.
                c.parent = null
                this.mergeElement(c, mergeChildToParent = false, mergeParentToChild = false, collapsingChildren = true)
            }
            e.childNodes = null
        }
    }

    @Throws(ObvanixEngineError::class)
    fun mergeAttributes(e: Element, mergeChildToParent: Boolean, mergeParentToChild: Boolean) {
        // Works on a copy and assigns it only when non-empty, so an element with no attributes on
        // either side keeps a null map.
        val m = if (elemAttrs != null) HashMap<String, String>(elemAttrs!!) else HashMap<String, String>()
        val attrs: Map<String, String>? = e.elemAttrs
        if (attrs != null) {
            for ((key, value) in attrs) {
                if (m.containsKey(key)) {
                    // attribute is same both in parent and child
                    if (m[key] == value) {
                        // same values for attributes
                        continue
                    } else if (key == "external_incoming_dependency_count" || key == "external_outgoing_dependency_count") {
                        // keep existing value
                        continue
                    } else if (key == "aggregated_incoming_dependency_count" || key == "aggregated_outgoing_dependency_count") {
                        // always take the larger value
                        if (mergeChildToParent || mergeParentToChild) {
                            try {
                                m[key] = pickLarger(m[key]!!, value)
                            } catch (nfe: NumberFormatException) {
                                throw ObvanixEngineError("Could not merge numeric data: ${key}= ${m[key]}, ${key}=${value} of " + e.buildPath())
                            }
                        }
                        continue
                    } else if (key == "coupling") {
                        // keep existing value
                        continue
                    } else {
                        // Both source and target have same key, let's find out which wins
                        if (mergeChildToParent && key == "compare") {
                            // there was a conflict, choose changed
                            val childCompare: String? = value
                            val parentCompare: String? = m[key]
                            if (childCompare != parentCompare) {
                                // it was single entry for this element, conflicting
                                if (childCompare == "added" || childCompare == "removed") {
                                    m["compare"] = "changed"
                                } else {
                                    System.err.println("Error: unpredicted situation 1 in element merge")
                                }
                            }
                        } else if (mergeParentToChild && key == "compare") {
                            // there was a conflict, choose changed
                            val childCompare: String? = m[key]
                            val parentCompare: String? = value
                            if (childCompare != parentCompare) {
                                // it was single entry for this element, conflicting
                                if (childCompare == "added" || childCompare == "removed") {
                                    m["compare"] = "changed"
                                } else {
                                    System.err.println("Error: unpredicted situation 2 in element merge")
                                }
                            }
                        } else if (!mergeChildToParent && !mergeParentToChild && key == "compare") {
                            // Just join the comparison values
                            m[key] = m[key] + " -- " + value
                        } else if (isNumericAttribute(key)) {
                            // sum the values
                            sumNumericAttrs(e, m, key, m[key]!!, value)
                        } else if (key == "hash" && (mergeChildToParent || mergeParentToChild)) {
                            // ignore hash
                        } else if (isListAttribute(key)) {
                            // collapse the two sets
                            val set: MutableSet<String> = LinkedHashSet<String>(10)
                            // StringTokenizer skips empty tokens, and the LinkedHashSet keeps
                            // first-seen order without duplicates, e.g. "a;b" and "b;c" give
                            // tokens a, b, c.
                            var st = StringTokenizer(m[key], ";")
                            while (st.hasMoreTokens()) {
                                set.add(st.nextToken())
                            }
                            st = StringTokenizer(value, ";")
                            while (st.hasMoreTokens()) {
                                set.add(st.nextToken())
                            }
                            m[key] = Util.joinList(set, ";")
                        } else if (key.startsWith("latest_commits")) {
                            m[key] = m[key] + ';' + value
                        } else {
                            if (key == "impact_type") {
                                // conflicting change impact, mark mixed
                                m[key] = "mixed"
                            } else if (key == "line_end" || key == "line_start") {
                                // Conflicting line ranges cannot both hold for the merged element,
                                // so the position is reset to "0".
                                m[key] = "0"
                            } else {
                                // Same key and different value, add them one after each other
                                val o: String = m[key]!!
                                // This is a substring check, so "ab" merged with "b" stays "ab".
                                if (!o.contains(value)) {
                                    m[key] = m[key] + " -- " + value
                                }
                            }
                        }

                    }
                } else {
                    if (mergeChildToParent) {
                        if (key == "compare") {
                            // there was a conflict, choose changed
                            val q = value
                            if (q == "added" || q == "changed" || q == "removed") {
                                m["compare"] = "changed"
                            } else {
                                System.err.println("Error: unpredicted situation 2 in element merge")
                            }
                        } else {
                            m[key] = value
                        }
                    } else if (mergeParentToChild) {
                        if (key == "compare") {
                            System.err.println("Warning: merge parent situation 3 in element merge: " + e.buildPath() + " overwrite "
                                    + m[key]
                                    + " with " + value)
                        }
                        m[key] = value
                    } else {
                        // add missing attribute
                        m[key] = value
                    }
                }
            }
        }
        if (!m.isEmpty()) {
            elemAttrs = m
        }
    }

    @Throws(ObvanixEngineError::class)
    private fun sumNumericAttrs(
        e: Element, m: HashMap<String, String>, attr: String, x: String,
        y: String
    ) {
        try {
            val i1 = x.toDouble()
            val i2 = y.toDouble()
            val sum = i1 + i2
            // Whole sums use the plain number format and others the decimal format, e.g. "2" + "3"
            // is whole 5 while "1.5" + "1" is 2.5.
            if (sum == floor(sum) && !sum.isInfinite()) {
                m.put(attr, MathUtil.plainNumberFormat(sum))
            } else {
                m.put(attr, MathUtil.plainDecimalFormat(sum))
            }
        } catch (nfe: NumberFormatException) {
            throw ObvanixEngineError("Could not merge numeric data: ${attr}= ${m[attr]}, ${attr}=${y} of " + e.buildPath())
        }
    }

}
