package obvanix.analyzerbase.data

import com.google.common.collect.ImmutableMap
import obvanix.analyzerbase.util.Util

open class Element : java.io.Serializable {
    private var type: String? = null
    private var outgoing : Array<SElementAssociation>? = null
    private var incoming : Array<SElementAssociation>? = null
    private var name: String
    private var elemAttrs: MutableMap<String, String>? = null
    private var parent: Element? = null
    private var childNodes: MutableList<Element>? = null

    fun fetchAttributeOrDeriveFromParent(a: String): String? {
        val v = fetchAttribute(a)
        // An empty value counts as missing, so the nearest ancestor with a non-empty value wins.
        if (v.isNullOrEmpty() && parent != null)
            return parent!!.fetchAttributeOrDeriveFromParent(a)
        return v
    }

    fun fetchAncestorWithAttribute(a: String): Element? {
        val v = fetchAttribute(a)
        if (v.isNullOrEmpty() && parent != null)
            return parent!!.fetchAncestorWithAttribute(a)
        // The element itself is returned when it holds a non-empty value, so the search includes
        // this element.
        if (!v.isNullOrEmpty()) return this
        return null
    }

    fun hasOutgoingAssociations(): Boolean {
        val immediate = !outgoing.isNullOrEmpty()
        if (immediate) return true
        // This element's own outgoing associations always count. A descendant's count only when
        // the target does not list this element among its ancestors.
        childNodes?.forEach { child -> if (child.hasOutgoingAssociationsRecursive(this)) return true }
        return immediate
    }

    fun hasIncomingAssociations(): Boolean {
        val immediate = hasIncomingImmediateAssociations()
        if (immediate) return true
        childNodes?.forEach { child -> if (child.hasIncomingAssociationsRecursive(this)) return true }
        return immediate
    }

    fun hasIncomingImmediateAssociations(): Boolean {
        return !incoming.isNullOrEmpty()
    }

    fun hasIncomingAssociationsRecursive(scope: Element): Boolean {
        val immediate = hasIncomingImmediateAssociations()
        if (immediate) {
            incoming?.forEach{ inc ->
                val from = inc.from!!
                // This returns true as soon as one source does not have scope among its ancestors.
                if (!from.fetchAncestorElementsWithoutRoot().contains(scope)) return true
            }
        }
        childNodes?.forEach {child -> if (child.hasIncomingAssociationsRecursive(scope)) return true }
        return immediate
    }

    fun hasOutgoingAssociationsRecursive(scope: Element): Boolean {
        val immediate = !outgoing.isNullOrEmpty()
        if (immediate) {
            outgoing?.forEach { inc ->
                val to = inc.to!!
                if (!to.fetchAncestorElementsWithoutRoot().contains(scope)) return true
            }
        }
        childNodes?.forEach { child -> if (child.hasOutgoingAssociationsRecursive(scope)) return true }
        return immediate
    }

    fun isAssociatedTo(e: Element): Boolean {
        val toList = mutableListOf(e)
        val assocs = mutableListOf<SElementAssociation>()
        val p: (SElementAssociation) -> Boolean = { true }
        fetchOutgoingAssociationsOfDescendants(toList, assocs, true, p)
        return assocs.size > 0
    }

    fun hasType() = !type.isNullOrEmpty()

    open fun fetchElementsByNameIgnoreCase(name2: String, r: ArrayList<Element>) {
        if (name.equals(name2, true)) r.add(this)
        childNodes?.forEach { e -> e.fetchElementsByNameIgnoreCase(name2, r) }
    }

    internal fun addAttributes(attributes: Map<String, String>?) {
        if (attributes != null) {
            // putAll on a Guava ImmutableMap throws UnsupportedOperationException, so the map is
            // copied, merged and frozen again. This keeps the map immutable. Incoming keys
            // override existing ones.
            if (elemAttrs is ImmutableMap<*, *>) {
                val mutable = java.util.HashMap(elemAttrs)
                mutable.putAll(attributes)
                elemAttrs = ImmutableMap.copyOf(mutable)
            } else {
                if (elemAttrs == null) {
                    elemAttrs = java.util.HashMap<String,String>()
                }
                elemAttrs?.putAll(attributes)
            }
        }
    }

    fun createAttributesFrom(attributes: Map<String, String>?) {
        // A null or empty map leaves the current attributes untouched rather than clearing them.
        if (attributes != null && !attributes.isEmpty())
            elemAttrs = java.util.HashMap(attributes)
    }

    fun createChild(name: String) : Element {
        return Element(this, name)
    }

    internal fun equalsAttributes(e: Element): Boolean {
        // A null attribute map and an empty one count as different.
        if (elemAttrs != null && e.elemAttrs != null)
            return elemAttrs == e.elemAttrs
        if (elemAttrs != null)
            return false
        if (e.elemAttrs != null)
            return false
        return true
    }

    /**
     * An element in preserve keeps its whole subtree, matched by identity. An element that is not
     * an ancestor of any preserved element is removed with its subtree. Only the ancestors are
     * scanned further.
     */
    fun removeIfNotAncestorOrEquals(preserve: List<Element>) {
        var needed = false
        var preserveHierarchyUnderThis = false
        for (e in preserve) {
            if (e.fetchAncestorElementsWithoutRoot().contains(this)) needed = true
            if (this === e) preserveHierarchyUnderThis = true
        }
        if (preserveHierarchyUnderThis) {
            //continue, don't remove!
        } else if (!needed) {
            remove()
        } else { //we have to keep the element but scan descendants.
            if (childNodes != null) {
                // The copy is iterated because the recursive calls may remove entries from the
                // child list.
                val childNodesCopy = ArrayList<Element>(fetchChildNodesList())
                for (child in childNodesCopy) {
                    child.removeIfNotAncestorOrEquals(preserve)
                }
            }
        }
    }

    /**
     * Segments are separated by '/'. A path that does not match here is tried again from each
     * child, so "a/b" finds any element named b under an element named a, at any depth.
     */
    fun recurseWithPartialPath(path : String): Element? {
        if (path.contains("/")) {
            val p = path.indexOf('/')
            val s = path.substring(0, p)
            if (name.equals(s)) {
                val rest = path.substring(p + 1)
                childNodes?.forEach { e ->
                    val result = e.recurseWithPartialPath(rest)
                    if (result != null) return result
                }
            } else {
                childNodes?.forEach { e ->
                    val result = e.recurseWithPartialPath(path)
                    if (result != null)
                        return result
                }
            }
        } else {
            if (name.equals(path)) return this
        }
        return null
    }

    open fun createRecursively(thisModel: ElementGraphModel, output: ElementGraphModel) {
        //recursively clone elements from this tree to output tree
        val created = output.createOrGetElement(this)
        // An association is copied only if its target also exists in thisModel.
        outgoing?.forEach { ea -> run {
            //if "to" exists in this model, then clone association as well.
            val to = ea.to!!
            val e = thisModel.getElement(to)
            if (e != null) {
                val created2 = output.createOrGetElement(ea.to!!)
                val ea2 = SElementAssociation(created, created2, ea.type)
                ea2.initElems()
            }
        } }
        if (childNodes != null) fetchChildNodesList().forEach { c -> run {
            c.createRecursively(thisModel, output)
        }}
    }

    /**
     * Returns the ancestor directly below the root on the path to this element. For root/a/b/c,
     * calling it on c returns a. It returns null for the root itself and for a direct child of the
     * root.
     */
    fun fetchAncestor(): Element? {
        var p = parent
        var output : Element? = null
        while (p != null) {
            if (p.parent == null) return output
            output = p
            p = p.parent
        }
        return null
    }

    private fun fetchAncestorOfLevel_Slow(level: Int): Element? {
        val x = fetchLevel()
        var ancestor : Element? = this
        var delta = x - level
        while (delta > 0) {
            ancestor = ancestor!!.parent
            delta--
        }
        return ancestor
    }

    /**
     * Without a cache, this falls back to the uncached walk. The cache key mixes level and
     * hashCode() into one Int, so it is 16337 + 31*level + hashCode(). For level 2 that is 16399 +
     * hashCode().
     */
    fun fetchAncestorOfLevelCached(level: Int, cache: MutableMap<Int, Element>? = null): Element? {
        if (cache == null) return fetchAncestorOfLevel_Slow(level)
        var h = 17
        h = 31 * h + level
        h = 31 * h + hashCode()
        if (cache.containsKey(h)) return cache[h]
        val x = fetchLevel()
        var ancestor : Element = this
        // This walks up fetchLevel() minus level parents. If level is not below this element's
        // level, the element itself is returned and cached.
        var delta = x - level
        while (delta > 0) {
            ancestor = ancestor.parent!!
            delta--
        }
        cache[h] = ancestor
        return ancestor
    }

    fun initalizeAttributes(): MutableMap<String,String> {
        val attrs = java.util.LinkedHashMap<String,String>()
        elemAttrs = attrs
        return attrs
    }

    /**
     * Values from this element and its direct children are split on ';', deduplicated and joined
     * again. Own "a;b" plus children "b" and "c" gives a, b and c, in HashSet order.
     */
    fun deriveAttributeFromChildren(name: String) {
        if (elemAttrs == null) {
            elemAttrs = com.google.common.collect.Maps.newHashMap()
        }
        if (childNodes != null) {
            val vals = hashSetOf<String>()
            if (elemAttrs != null) {
                if (elemAttrs?.containsKey(name)!!) {
                    val v = fetchAttribute(name)!!
                    if (v.contains(";")) {
                        val parts = v.split(";").dropLastWhile({ it.isEmpty() }).toTypedArray()
                        for (part in parts) {
                            vals.add(part)
                        }
                    } else
                        vals.add(v)
                }
            }
            for (x in childNodes!!) {
                val v = x.fetchAttribute(name)
                if (v != null) {
                    if (v.contains(";")) vals.addAll(Util.split(";", v))
                    else
                        vals.add(v)
                }
            }
            if (vals.size > 0) addAttributeValue(name, Util.joinList(vals, ";"))
        }
    }

    //recursively remove nodes whose attribute value is one of the given values.
    fun removeByAttribute(attr: String, valsToBeRemoved: Collection<String>) {
        if (elemAttrs != null && elemAttrs!!.containsKey(attr)) {
            // A matching element is removed together with its subtree, and its children are not
            // visited.
            if (valsToBeRemoved.contains(elemAttrs?.get(attr))) {
                remove()
                return
            }
        }
        if (childNodes != null) {
            val nodes = ArrayList<Element>(fetchChildNodesList())
            for (e in nodes) {
                e.removeByAttribute(attr, valsToBeRemoved)
            }
        }
    }

    //recursively remove nodes which don't have attribute.
    open fun removeWithoutAttribute(attr: String) {
        // Elements with no attribute map, or without the key, are removed along with their
        // subtree. Children are checked only under a kept element.
        if (elemAttrs != null) {
            if (!elemAttrs!!.containsKey(attr)) {
                remove()
                return
            } else {
                if (childNodes != null) {
                    val nodes = ArrayList<Element>(fetchChildNodesList())
                    for (e in nodes) {
                        e.removeWithoutAttribute(attr)
                    }
                }
                return
            }
        } else {
            remove()
            return
        }
    }

    fun fetchAssociationsTo(y: Element, tester: (SElementAssociation) -> Boolean): List<SElementAssociation> {
        val eas = mutableListOf<SElementAssociation>()
        outgoing?.forEach { ea -> if (ea.to === y && tester(ea)) eas.add(ea) }
        return eas
    }

    fun fetchElementsByNameOnLevel(n: String, level: Int, x: MutableList<Element>, i: Int) {
        // Here i is this element's depth. Children are collected when i + 1 equals level, so root
        // with i = 0 and level 2 yields grandchildren. The name "all" matches any child.
        if (i == level - 1) {
            childNodes?.forEach { c -> if (c.nameEquals(n) || n == "all") x.add(c) }
        } else {
            if (i < level && childNodes != null) {
                childNodes!!.forEach { c -> c.fetchElementsByNameOnLevel(n, level, x, i + 1) }
            }
        }
    }

    fun childCount(): Int {
        return if (childNodes == null) 0 else childNodes!!.size
    }

    fun fetchParentElementsOnLevel(path: String, level: Int, i: Int, out: MutableList<String>) {
        if (i == level - 1) {
            childNodes?.forEach { c ->
                if (c.childCount() > 0 && c.hasAttributeAndValue("filetype", "directory")) {
                    out.add(path + '/' + c.name)
                }
            }
        } else {
            if (i < level && childNodes != null) {
                childNodes?.forEach { c -> c.fetchParentElementsOnLevel(path + "/" + c.name, level, i + 1, out) }
            }
        }
    }

    fun hasAttributeAndValue(aname: String, aval: String): Boolean {
        when (aname) {
              "type" -> if (type != null && type == aval) return true
              else -> if (elemAttrs != null && elemAttrs!!.containsKey(aname) && elemAttrs!![aname] == aval) return true
        }
        return false
    }
}
