/*
 * Static helpers for an element tree whose nodes hold arrays of incoming and outgoing
 * associations. The array helpers never change their input: they hand back a new array, or the
 * same one when nothing changes, so the result has to be stored back for a change to take effect.
 * The Element and EA removers return null when nothing would be left. The tree helpers recurse
 * depth first and append their results into collections the caller supplies. verifyModel checks
 * that both ends of every association list it and only reports problems on standard error, while
 * createSpecial builds a converted copy of a subtree guided by a map from source elements to
 * replacement elements.
 */
package obvanix.analyzerbase.data

object ElementHandlingUtils {

    /**
     * Removes only the first entry that is the same instance as e (identity, not equals) by
     * joining the slices before and after it; when no entry matches, the very same array object is
     * returned.
     */
    fun removeFirstFromArray(arr : Array<Element>, e : Element) : Array<Element> {
        var pos: Int = -1
        var i: Int = 0
        var length = arr.size
        while (i < length) {
            if (arr[i] === e) {
                pos = i
                return arr.copyOfRange(0, pos) + arr.copyOfRange(pos + 1, arr.size)
            }
            ++i;
        }
        return arr
    }

    /**
     * Matching is by identity and the loop does not stop early, so pos ends on the last matching
     * index and only that occurrence goes, e.g. [a, b, a] minus a gives [a, b].
     */
    fun removeFromArray(arr : Array<Element>, e : Element) : Array<Element>? {
        // A one-element array is special-cased: null means the array is now empty, and a mismatch
        // is reported on standard error; larger arrays with no match, and empty arrays, come back
        // unchanged without a message.
        if (arr.size == 1) {
            if (arr[0] === e) {
                return null
            }
            System.err.println("No such element $e")
            return arr
        }
        var pos: Int = -1
        for (pe in arr.withIndex()) {
            if (pe.value === e) {
                pos = pe.index
            }
        }
        if (pos != -1) {
            val list = arr.asList()
            val tempList = list.subList(0, pos) + list.subList(pos + 1, arr.size)
            return tempList.toTypedArray()
        }
        return arr
    }

    /**
     * Same last-occurrence identity removal as removeFromArray, but emptiness is checked only
     * after a match, so removing the sole entry yields null and a miss returns arr itself.
     */
    fun removeFromArrayEA(arr : Array<SElementAssociation>, e : SElementAssociation) : Array<SElementAssociation>? {
        var pos: Int = -1
        for (pe in arr.withIndex()) {
            if (pe.value === e) {
                pos = pe.index
            }
        }
        if (pos != -1) {
            if (arr.size - 1 == 0) {
                return null
            }
            val list = arr.asList()
            val tempList = list.subList(0, pos) + list.subList(pos + 1, arr.size)
            return tempList.toTypedArray()
        }
        return arr
    }

    /**
     * Drops every entry that r contains (List.contains uses equals) by marking each position 1 to
     * remove or 0 to keep, then filtering on the marks.
     */
    fun removeFromArrayEASeveral(arr : Array<SElementAssociation>, r : List<SElementAssociation>) : Array<SElementAssociation>? {
        // When r holds as many entries as arr, null is returned at once without comparing
        // contents.
        if (r.size == arr.size) {
            return null
        }
        var removeCount = 0
        val posToRemove = IntArray(arr.size)
        for (pe in arr.withIndex()) {
            if (r.contains(pe.value)) {
                posToRemove[pe.index] = 1
                ++removeCount
            } else {
                posToRemove[pe.index] = 0
            }
        }
        // If nothing was marked, the original array object is returned rather than a copy.
        if (removeCount > 0) {
            val newarr : Array<SElementAssociation> = arr.filterIndexed { j, s ->
                posToRemove[j] == 0
            }.toTypedArray()
            for(ea in newarr) {
                if (ea == null) {
                    System.err.println("BP is null in $newarr")
                }
            }
            return newarr
        }
        return arr
    }

    /**
     * Among the keys that equal the element's path or are a slash-bounded prefix of it, picks the
     * one with the largest value and returns it with that value, or null when none fits.
     */
    fun getLevel(element : Element, expandMap : Map<String, Int>) : Pair<Int, String>? {
        var detail = Int.MIN_VALUE
        var key : String? = null
        val to = element.buildPath()
        for ((key1, value) in expandMap) {
            // The trailing slash keeps key "a/b" from matching path "a/bc"; e.g. path "a/b/c" with
            // {"a":1, "a/b":3, "x":5} yields (3, "a/b").
            val eP = "$key1/"
            if (to.startsWith(eP)) {
                // Strict comparison means that on equal values the key met first in map iteration
                // order wins.
                if (value > detail) {
                    detail = value
                    key = key1
                }
                continue
            }
            if (to == key1) {
                if (value > detail) {
                    detail = value
                    key = key1
                }
            }
        }
        // Int.MIN_VALUE still in place marks that no key matched.
        if (detail != Int.MIN_VALUE) {
            return Pair(detail, key!!)
        }
        return null
    }

    /**
     * Kotlin's array plus builds a new array one entry longer; a itself is left as it was.
     */
    fun copyArrayAddingOneElement(a: Array<Element>, e: Element) : Array<Element> {
        return a + e
    }

    fun copyArrayAddingOneElementAssociation(a: Array<SElementAssociation>, e: SElementAssociation) : Array<SElementAssociation> {
        return a + e
    }

/**
 * True when ea.from is one of ea.to's ancestors (root excluded), compared by identity; a null
 * ea.to throws.
 */
fun isChildRef(ea: SElementAssociation): Boolean {
    val ancs : MutableList<Element> = ea.to!!.fetchAncestorElementsWithoutRoot()
    for (anc : Element in ancs) {
        if (anc === ea.from) {
            return true
        }
    }
    return false
}

/**
 * Mirror of isChildRef: true when ea.to is among ea.from's ancestors.
 */
fun isParentRef(ea: SElementAssociation): Boolean {
    val ancs : MutableList<Element> = ea.from!!.fetchAncestorElementsWithoutRoot()
    for (anc : Element in ancs) {
        if (anc === ea.to) {
            return true
        }
    }
    return false
}

/**
 * True if any direct child of e is in elemList; with exactly one entry the child list is searched
 * for it instead, and an empty set yields false.
 */
fun containsChildInList(e: Element, elemList: MutableSet<Element>): Boolean {
    if (elemList.size == 1) {
        return e.fetchChildNodesList()!!.contains(elemList.iterator().next())
    }
    for (child in e.fetchChildNodesList()!!) {
        if (elemList.contains(child)) {
            return true
        }
    }
    return false
}

    /**
     * Visits every element and checks each of its associations: the far end must be non-null, have
     * a parent that finds it again by name, and the association must point back to e on its own
     * side. Problems are only printed; nothing is thrown or returned.
     */
    fun verifyModel(m : ElementGraphModel) {
        // A StoppedTraversingException from the traversal ends the check quietly.
        try {
            m.traverseElements(object : TraverseVisitor {
                override fun visit(e: Element) {
                    if(e.incoming != null) {
                        for (ea in e.incoming!!) {
                            if (ea.from == null) {
                                System.err.println("Error: e has incoming ea where from == null")
                            } else {
                                if (ea.from!!.parent == null) {
                                    System.err.println("Error: e has incoming ea where from is at root")
                                } else {
                                    if (ea.from!!.parent!!.fetchChildByName(ea.from!!.name) == null) {
                                        System.err.println("Error: e has incoming ea where from " + ea.from!!.name + " is not linked to parent bidirectionally")
                                    }
                                }
                            }
                            if (ea.to !== e) {
                                System.err.println("Invalid model: ea not linked correctly to \"to\" side")
                            }
                        }
                    }
                    if(e.outgoing != null) {
                        for (ea in e.outgoing!!) {
                            if (ea.to == null) {
                                System.err.println("Error: e has outgoing ea where to == null")
                            } else {
                                if (ea.to!!.parent == null) {
                                    System.err.println("Error: e has outgoing ea where from is at root")
                                } else {
                                    if (ea.to!!.parent!!.fetchChildByName(ea.to!!.name) == null) {
                                        System.err.println("Error: e has outgoing ea where to is not linked to parent bidirectionally")
                                    }
                                }
                            }
                            if (ea.from !== e) {
                                System.err.println("Invalid model: ea not linked correctly to \"from\" side")
                            }
                        }
                    }
                    // This pass checks the reverse listing: each incoming association must be the
                    // same instance found in from.outgoing, and each outgoing one in to.incoming;
                    // a null list on the far side is reported apart from a missing entry.
                    if(e.incoming != null) {
                        for (ea in e.incoming!!) {
                            if (ea.from == null) continue
                            if (ea.from!!.outgoing != null) {
                                var found = false
                                for (ea2 in ea.from!!.outgoing!!) {
                                    if (ea2 === ea) {
                                        found = true
                                        break
                                    }
                                }
                                if (!found) {
                                    System.err.println("Error: incoming ea not in sync with the other side list 2 " + ea.toHumanString())
                                }
                            } else {
                                System.err.println("Error: incoming ea not in sync with the other side list 1 " + ea.toHumanString())
                            }
                        }
                    }
                    if(e.outgoing != null) {
                        for (ea in e.outgoing!!) {
                            if (ea.to == null) continue
                            if (ea.to!!.incoming != null) {
                                var found = false
                                for (ea2 in ea.to!!.incoming!!) {
                                    if (ea2 === ea) {
                                        found = true
                                        break
                                    }
                                }
                                if (!found) {
                                    System.err.println("Error: outgoing ea not in sync with the other side list 2 " + ea.toHumanString())
                                }
                            } else {
                                System.err.println("Error: outgoing ea not in sync with the other side list 1 " + ea.toHumanString())
                            }
                        }
                    }
                }
            })
        } catch (e : StoppedTraversingException) {
        }
    }

    /**
     * Reverses both ancestor lists (root excluded) and compares them index by index; the last
     * shared element before the first mismatch is returned, e.g. [x, y, z] and [x, y, w] give y. A
     * mismatch at index 0, or an empty list, gives null, and indices past the shorter list are
     * skipped.
     */
    fun lowestCommonAncestor(a : Element, b : Element) : Element? {
        val fromAncs = a.fetchAncestorElementsWithoutRoot()
        fromAncs.reverse()
        val toAncs = b.fetchAncestorElementsWithoutRoot()
        toAncs.reverse()
        var lca : Element? = null
        for(i in 0..fromAncs.size-1) {
            if(toAncs.size > i) {
                val cand = fromAncs[i]
                if(cand === toAncs[i]) {
                    lca = cand
                } else {
                    return lca
                }
            }
        }
        return lca
    }

    /**
     * Depth-first search adding every element in the subtree, elem included, whose attrName value
     * contains keywordL once the value is lowercased; keywordL itself is not lowercased here, so
     * it must arrive in lower case for the match to ignore case.
     */
    fun fetchElementPathsWithPartialAttributeValueMatch(elem : Element, attrName : String, keywordL : String, elems : ArrayList<Element>) {
        val v = elem.fetchAttribute(attrName)
        if (v != null) {
            if (v.toLowerCase().contains(keywordL)) {
                elems.add(elem)
            }
        }
        if(elem.childNodes != null) {
            for (e in elem.fetchChildNodesList()!!) {
                fetchElementPathsWithPartialAttributeValueMatch(e, attrName, keywordL, elems)
            }
        }
    }

    /**
     * Appends the slash-joined path of every named element in pre-order; a parentPath of "/"
     * avoids a double slash, so an unnamed root called with "/" yields "/a" and "/a/b" for its
     * descendants. Unnamed elements add no entry but still pass their path down.
     */
    fun findDescendantPaths(elem : Element, parentPath : String, out : MutableList<String>) {
        var myPath = if(parentPath=="/") "/" else "$parentPath/"
        if(elem.name != "") {
            myPath += elem.name
            out.add(myPath)
        }
        if(elem.childNodes != null) {
            for (e in elem.fetchChildNodesList()!!) {
                findDescendantPaths(e, myPath, out)
            }
        }
    }

    /**
     * A maxLevel of 1 or less does nothing; otherwise the walk follows at most maxLevel - 1 hops,
     * e.g. maxLevel 3 reaches elements two associations away.
     */
    fun fetchAssociatedElements(elem : Element, maxLevel : Int, direction : Int, associated : MutableList<Element>, associations : MutableList<SElementAssociation>) {
        var level = maxLevel
        if(level > 1) {
            level = level - 1
            // direction 0 walks both outgoing (1) and incoming (2) associations
            if(direction == Element.DIRECTION_TO_FROM) {
                fetchAssociatedElementsRecursive(elem, level, Element.DIRECTION_TO, associated, associations, 0)
                fetchAssociatedElementsRecursive(elem, level, Element.DIRECTION_FROM, associated, associations, 0)
            } else {
                fetchAssociatedElementsRecursive(elem, level, direction, associated, associations, 0)
            }
        }
    }

    /**
     * No visited set is kept, so an element reachable along several paths is appended once per
     * path, and cycles are cut off only by the depth limit; direction values not listed do
     * nothing.
     */
    private fun fetchAssociatedElementsRecursive(elem : Element, level : Int, direction : Int, associated : MutableList<Element>, associations : MutableList<SElementAssociation>, depth : Int) {
        var curLevel = depth
        // The post-increment compares the incoming depth, then hands depth + 1 to the recursive
        // calls.
        if (curLevel++ >= level) {
            return
        }
        when(direction) {
            Element.DIRECTION_TO -> {
                if(elem.outgoing != null) {
                    elem.outgoing!!.forEach { e ->
                        associations.add(e)
                        associated.add(e.to!!)
                        fetchAssociatedElementsRecursive(e.to!!, level, direction, associated, associations, curLevel)
                    }
                }
            }
            Element.DIRECTION_FROM -> {
                if(elem.incoming != null) {
                    elem.incoming!!.forEach { e ->
                        associations.add(e)
                        associated.add(e.from!!)
                        fetchAssociatedElementsRecursive(e.from!!, level, direction, associated, associations, curLevel)
                    }
                }
            }
            Element.DIRECTION_UNDIRECTED -> {
                if(elem.incoming != null) {
                    elem.incoming!!.forEach { e ->
                        associations.add(e)
                        associated.add(e.from!!)
                        fetchAssociatedElementsRecursive(e.from!!, level, direction, associated, associations, curLevel)
                    }
                }
            }
        }
    }

    /**
     * Collects the distinct non-null type strings of elem and all its descendants into h.
     */
    fun fetchTypes(elem : Element, h : MutableSet<String>) {
        if(elem.type != null) {
            h.add(elem.type!!)
        }
        if(elem.childNodes == null) return
        if(elem.childNodes!!.isEmpty()) return
        if(elem.childNodes != null) {
            for(child in elem.childNodes!!) {
                fetchTypes(child, h)
            }
        }
    }

    /**
     * Rebuilds sourceElement's children beneath elem. A child that is a convertMap key becomes the
     * element at its mapped element's path, and its outgoing associations to other keys are
     * recreated with the same type between the converted ends. Children of converted elements are
     * not descended into.
     */
    fun createSpecial(elem: Element, convertMap : Map<Element?, Element>, convertedElements : MutableSet<Element>, sourceElement : Element) {
        if(sourceElement.childNodes != null) {
            for (c in sourceElement.childNodes!!) {
                if (convertMap.containsKey(c)) {
                    // A key child already in convertedElements, which is shared across the
                    // recursion, is skipped.
                    if (!convertedElements.contains(c)) {
                        convertedElements.add(c)
                        // The map's values are non-null, so after containsKey the !! cannot fail.
                        val cc = convertMap[c]!!
                        val newElem = elem.createOrGetElement(cc.buildPath(), 1)
                        if (c.outgoing != null) {
                            for (ea in c.outgoing!!) {
                                val to = ea.to
                                if (convertMap.containsKey(to)) {
                                    val toCo = convertMap[to]!!
                                    val newElemTo = elem.createOrGetElement(toCo.buildPath(), 1)
                                    val newEa = SElementAssociation(newElem, newElemTo, ea.fetchType())
                                    newEa.initElems()
                                }
                            }
                        }
                    }
                } else {
                    // A child with no mapping is copied by name under elem, and its own children
                    // are processed with the copy as target; its outgoing associations to mapped
                    // elements then start from the copy.
                    val newElem = Element(elem, c.name)
                    ElementHandlingUtils.createSpecial(newElem, convertMap, convertedElements, c)
                    if (c.outgoing != null) {
                        for (ea in c.outgoing!!) {
                            val to = ea.to
                            if (convertMap.containsKey(to)) {
                                val toCo = convertMap[to]!!
                                val newElemTo = elem.createOrGetElement(toCo.buildPath(), 1)
                                val newEa = SElementAssociation(newElem, newElemTo, ea.fetchType())
                                newEa.initElems()
                            }
                        }
                    }
                }
            }
        }
    }
}
