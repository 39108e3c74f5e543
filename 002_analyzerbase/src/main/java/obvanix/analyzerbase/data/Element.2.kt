package obvanix.analyzerbase.data

import java.io.Serializable
import java.util.Locale

class Element : Serializable {
    private var parent: Element? = null
    lateinit var name: String
        private set
    private var type: String? = null
    private var elemAttrs: MutableMap<String, String>? = null
    private var incoming: Array<SElementAssociation>? = null
    private var outgoing: Array<SElementAssociation>? = null
    private var childNodes: MutableList<Element>? = null

    fun fetchAssociationTypes(aNames: MutableSet<String>) {
        if (outgoing != null) {
            for (ea in outgoing!!) {
                // Blank association types are skipped; only outgoing associations of this element
                // and its descendants are read.
                if (!ea.getType().isBlank()) {
                    aNames.add(ea.getType())
                }
            }
        }
        if (childNodes != null) {
            for (e in fetchChildNodesList()!!) {
                e.fetchAssociationTypes(aNames)
            }
        }
    }

    /**
     * Only descendants are searched, never this element; each level's matches are added before
     * those of deeper levels.
     */
    fun findWithPartialNameMatch(namePart: String, output: ArrayList<Element>) {
        if (childNodes != null) {
            filterElementsByContainInName(namePart, output)
            fetchChildNodesList()!!.forEach {
                it.findWithPartialNameMatch(namePart, output)
            }
        }
    }

    fun findPartialNameEndsWith(postfix: String, output: ArrayList<Element>) {
        if (childNodes != null) {
            filterElementsByPostfixInName(postfix, output)
            fetchChildNodesList()!!.forEach {
                it.findPartialNameEndsWith(postfix, output)
            }
        }
    }

    /**
     * Child names are lowercased with the default locale but namePart is not, so a namePart with
     * capitals cannot match.
     */
    private fun filterElementsByContainInName(namePart: String, output: ArrayList<Element>) {
        childNodes!!.stream().filter {
            val s = it.name.lowercase(Locale.getDefault())
            s.contains(namePart)
        }.forEach { output.add(it) }
    }

    private fun filterElementsByPostfixInName(postfix: String, output: ArrayList<Element>) {
        childNodes!!.stream().filter {
            val s = it.name.lowercase(Locale.getDefault())
            s.endsWith(postfix)
        }.forEach { output.add(it) }
    }

    /**
     * Counts this element too, so a leaf gives 1.
     */
    fun fetchNodeCount(): Int {
        var c = 1
        if (childNodes != null) {
            for (e in fetchChildNodesList()!!) {
                c += e.fetchNodeCount()
            }
        }
        return c
    }

    /**
     * "type" is always read from the type field, never from elemAttrs.
     */
    fun fetchAttribute(s: String): String? {
        if (s == "type") {
            return type
        }
        var v: String? = null
        if (elemAttrs != null) {
            v = elemAttrs!![s]
        }
        return v
    }

    /**
     * For "type", both the type field and an elemAttrs entry named "type" are added; all
     * descendants are included.
     */
    fun fetchAttributeValues(aName: String, out: MutableCollection<String>) {
        if ("type" == aName) {
            if (type != null) {
                if ("type" == aName) {
                    out.add(type!!)
                }
            }
        }
        if (elemAttrs != null) {
            if (elemAttrs!!.containsKey(aName)) {
                val o = elemAttrs!![aName]!!
                out.add(o)
            }
        }
        if (childNodes != null) {
            for (e in fetchChildNodesList()!!) {
                e.fetchAttributeValues(aName, out)
            }
        }
    }

    fun fetchAttributeNames(): Collection<String> {
        return if (elemAttrs != null) {
            // Returns the map's own key set, not a copy.
            elemAttrs!!.keys
        } else ArrayList()
    }

    fun fetchChildPaths(): List<String> {
        val p: MutableList<String> = ArrayList()
        if (childNodes != null) {
            for (e in fetchChildNodesList()!!) {
                p.add(e.buildPath())
            }
        }
        return p
    }

    /**
     * @param id_  -> this can be for instance: ui/Nutrition/art_name
     */
    fun createOrGetElement(id_: String?, recursionLevel: Int): Element {
        // A leading "/" is logged and removed only once, so "//a" still starts with "/" after this
        // step.
        var id = id_!!
        if (id.startsWith("/")) {
            System.err.println("Invalid id: $id")
            id = id.substring(1)
        }
        // Deep recursion only logs a warning; building continues.
        if (recursionLevel > 100) {
            System.err.println("Warning: recursion very high, constructing $id")
        }
        if (!id.contains("/")) {
            val child = fetchChildByName(id)
            // A single segment returns an existing child when fetchChildByName finds one,
            // otherwise a new element built with this as parent.
            return child ?: Element(this, id)
        }
        val pos = id.indexOf('/', 0)
        val root = id.substring(0, pos)
        if (childNodes == null) {
            // With no children there is nothing to match, so the whole path, root segment
            // included, is built below this element.
            return createElementChain(id)
        }
        val child = fetchChildByName(root)
        if (child != null) {
            val e = child.createOrGetElement(id.substring(pos + 1), recursionLevel + 1)
            if (e != null) return e
        }
        // No child matches the first segment, so the full path is built as a fresh chain below
        // this element.
        return createElementChain(id)
    }

    fun createElementChain(id: String): Element {
        var current: Element = this
        // Trailing empty segments are dropped, as with Java's String.split
        for (n in id.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
            current = Element(current, n)
        }
        return current
    }

    /**
     * The Boolean is true when new elements were created and false when an existing element was
     * returned.
     */
    fun createOrGetElement2(id: String): Pair<Element, Boolean> {
        if (id.startsWith("/")) {
            // Unlike createOrGetElement, a leading "/" is rejected here rather than stripped.
            throw java.lang.NullPointerException("Wrong type of id, / in beginning: $id")
        }
        if (!id.contains("/")) {
            val child = fetchChildByName(id)
            return if (child != null) {
                Pair(child, false)
            } else Pair(Element(this, id), true)
        }
        val pos = id.indexOf('/', 0)
        val root = id.substring(0, pos)
        if (childNodes == null) {
            return Pair(createElementChain(id), true)
        }
        val child = fetchChildByName(root)
        if (child != null) return child.createOrGetElement2(id.substring(pos + 1))
        return Pair(createElementChain(id), true)
    }

    /**
     * The array is copied on each add, so appending is linear in its length.
     */
    fun addDependency(sElementAssociation: SElementAssociation) {
        if (outgoing == null) {
            val v = arrayOfNulls<SElementAssociation>(1)
            v[0] = sElementAssociation
            outgoing = v.requireNoNulls()
        } else {
            outgoing = ElementHandlingUtils.copyArrayAddingOneElementAssociation(outgoing!!, sElementAssociation)
        }
    }

    fun addUser(sElementAssociation: SElementAssociation) {
        if (incoming == null) {
            val v = arrayOfNulls<SElementAssociation>(1)
            v[0] = sElementAssociation
            incoming = v.requireNoNulls()
        } else {
            incoming = ElementHandlingUtils.copyArrayAddingOneElementAssociation(incoming!!, sElementAssociation)
        }
    }

    /**
     * This element is not added; each level's children come before their own descendants.
     */
    fun fetchElements(a: MutableList<Element>) {
        if (childNodes != null) {
            for (c in childNodes!!) {
                a.add(c)
            }
            for (c in childNodes!!) {
                c.fetchElements(a)
            }
        }
    }

    fun traverseNodes(out: ArrayList<String>, filter: SElementFilter) {
        // Pre-order: this element is tested before its children.
        if (filter.filter(this)) out.add(this.buildPath())
        if (childNodes != null) {
            for (e in fetchChildNodesList()!!) {
                e.traverseNodes(out, filter)
            }
        }
    }

    /**
     * Breadth-first walk keyed by path; an equal path seen later overwrites the earlier value.
     */
    fun fetchAttributeSet(attrName: String, map: MutableMap<String, String>) {
        val s = ArrayList<Element>()
        s.add(this)
        while (s.isNotEmpty()) {
            val x = s.removeAt(0)
            if (x.elemAttrs != null) {
                val v = x.elemAttrs!![attrName]
                if (v != null) {
                    map[x.buildPath()] = v
                }
            }
            if (x.childNodes != null) {
                for (y in x.childNodes!!) {
                    s.add(y)
                }
            }
        }
    }

    fun fetchChildNodesList(): MutableList<Element>? {
        return if (childNodes != null) childNodes else null
    }

    fun fetchNextSiblingRecursive(): Element? {
        if (parent == null) return null
        val c = ArrayList(parent!!.fetchChildNodesList()!!)
        // indexOf uses equals; after the last child the search climbs to the parent's next
        // sibling, ending with null at the root.
        val i = c.indexOf(this) + 1
        return if (i < c.size) {
            c[i]
        } else parent!!.fetchNextSiblingRecursive()
    }

    fun hasSiblingRecursive(): Boolean {
        if (parent == null) return false
        // Identity is compared here; if this element is not found, found stays -1 and index 0 is
        // tested.
        var found = -1
        for (i in 0 until parent!!.childNodes!!.size) {
            if (this === parent!!.childNodes!![i]) {
                found = i
                break
            }
        }
        val i2 = found + 1
        return if (i2 < parent!!.childNodes!!.size) {
            true
        } else {
            parent!!.hasSiblingRecursive()
        }
    }

    /**
     * Requires a parent. Each association is also removed from the element at its other end, so
     * neither side keeps a stale reference.
     */
    fun remove() {
        parent!!.removeChild(this)
        if (outgoing != null) {
            for (ea in outgoing!!) {
                ea.getTo()!!.removeUser(ea)
            }
            outgoing = null
        }
        if (incoming != null) {
            for (ea in incoming!!) {
                ea.getFrom()!!.removeDependency(ea)
            }
            incoming = null
        }
        // Descendants lose their associations but are not detached one by one; the subtree is
        // dropped with childNodes.
        if (childNodes != null) {
            for (e in ArrayList(fetchChildNodesList()!!)) {
                e.removeButLeave()
            }
            childNodes = null
        }
    }

    private fun removeButLeave() {
        if (outgoing != null) {
            for (ea in outgoing!!) {
                ea.getTo()!!.removeUser(ea)
            }
            outgoing = null
        }
        if (incoming != null) {
            for (ea in incoming!!) {
                ea.getFrom()!!.removeDependency(ea)
            }
            incoming = null
        }
        if (childNodes != null) {
            for (e in ArrayList(fetchChildNodesList()!!)) {
                e.removeButLeave()
            }
            childNodes = null
        }
    }

    fun removeChild(element: Element?) {
        if (element != null) {
            childNodes!!.remove(element)
            element.parent = null
        }
    }

    fun removeDependency(sElementAssociation: SElementAssociation) {
        if (outgoing != null) {
            outgoing = ElementHandlingUtils.removeFromArrayEA(outgoing!!, sElementAssociation)
        }
    }

    fun removeUser(sElementAssociation: SElementAssociation) {
        if (incoming != null) {
            incoming = ElementHandlingUtils.removeFromArrayEA(incoming!!, sElementAssociation)
        }
    }

    fun fetchChildByName(n: String?): Element? {
        if (childNodes == null) return null
        for (e in childNodes!!) {
            // Matching goes through nameEquals, whereas fetchChildElement compares names with ==.
            if (e.nameEquals(n)) {
                return e
            }
        }
        return null
    }

    fun fetchChildElement(n: String): Element? {
        if (childNodes != null) {
            for (e in childNodes!!) {
                if (e.name == n) {
                    return e
                }
            }
        }
        return null
    }

    fun typeEquals(s: String?): Boolean {
        // Two null types count as equal.
        if (type == null && s == null) return true
        if (type == null) return false
        return if (s == null) false else type == s
    }

    fun fetchChildCount(): Int {
        return if (childNodes == null) 0 else childNodes!!.size
    }
}
