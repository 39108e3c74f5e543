package obvanix.analyzerbase.data

import com.google.common.collect.HashMultiset
import com.google.common.collect.Lists
import java.io.Serializable
import obvanix.analyzerbase.util.ArrayUtil
import obvanix.analyzerbase.util.MapUtil
import obvanix.analyzerbase.util.Util

open class Element : Serializable {
    private var childNodes: MutableList<Element>? = null
    private var elemAttrs: MutableMap<String, String>? = null
    private var type : String? = null

    private var parent: Element? = null
    private var outgoing: Array<SElementAssociation>? = null
    private var incoming: Array<SElementAssociation>? = null
    private lateinit var name : String

    // Collects leaf elements that have no incoming (b == true) or no outgoing (b == false) associations
    open fun findLeafsWithoutEdges(b: Boolean, out: MutableList<Element>) {
        // An empty, non-null child list makes the element a non-leaf that contributes nothing.
        if (childNodes != null) {
            for (e in childNodes!!) {
                e.findLeafsWithoutEdges(b, out)
            }
        } else if (b) {
            if (incoming != null && incoming!!.isNotEmpty()) return
            out.add(this)
        } else {
            if (outgoing != null && outgoing!!.isNotEmpty()) return
            out.add(this)
        }
    }

    internal fun initalizeAttributesFrom(x: Element) {
        elemAttrs = x.elemAttrs
        type = x.type
    }

    /**
     * Replaces each non-"file" child of the element at depth flatten-1 with that child's own
     * children, and moves the child's associations onto this element.
     */
    fun flattenLevel(flatten: Int, current: Int) {
        val ignoreTypes = HashSet<String>()
        ignoreTypes.add("file")

        if (current >= flatten || childNodes == null) return

        if (current + 1 == flatten) {
            val targetElems = ArrayList<Element>()
            val ignoreElems = ArrayList<Element>()

            val movedOutgoingEas = ArrayList<SElementAssociation>()
            val movedIncomingEas = ArrayList<SElementAssociation>()
            val removeEas = ArrayList<SElementAssociation>()
            for (c in childNodes!!) {
                if (!ignoreTypes.contains(c.type)) {
                    if (c.childNodes != null) {
                        // Recorded before reparenting, so the path still reflects the pre-flatten
                        // location; an existing orig_path from an earlier flatten is kept as the
                        // base.
                        var origPathOfParent: String? =  c.fetchAttribute("orig_path")
                        if (origPathOfParent == null) origPathOfParent = c.buildPath()

                        for(cc in c.childNodes!!) {
                            cc.addAttributeValue("orig_path", origPathOfParent+'/'+cc.name)
                            targetElems.add(cc)

                        }
                    }

                    if (c.outgoing != null) {
                        for (ea in c.outgoing!!) {
                            // Runs while the tree is still unchanged, so any target under this
                            // element, including the child itself, counts and would become a
                            // self-link.
                            if(ea.to!!.isDescendantOf(this)){
                                // Would be a link from the element to the element itself
                                removeEas.add(ea)
                            } else {
                                ea.from = this
                                movedOutgoingEas.add(ea)
                            }
                        }
                    }

                    if (c.incoming != null) {
                        for (ea in c.incoming!!) {
                            if(ea.from!!.isDescendantOf(this)){
                                removeEas.add(ea)
                            } else {
                                ea.to = this
                                movedIncomingEas.add(ea)
                            }

                        }
                    }

                } else {
                    ignoreElems.add(c)
                }
            }

            // Check for duplicate names
            val elemsByName = LinkedHashMap<String, MutableList<Element>>()
            for (e in targetElems) {
                if (elemsByName.containsKey(e.name)) {
                    elemsByName[e.name]!!.add(e)
                } else {
                    val elems = ArrayList<Element>()
                    elems.add(e)
                    elemsByName[e.name] = elems
                }
            }

            // Must run before the reparenting loop, because a.parent still names the removed
            // intermediate element. Example: two "util" children under "a" and "b" become "util
            // (parent a)" and "util (parent b)".
            for(entry in elemsByName.entries){
                val value = entry.value
                if(value.size>1){
                    val names = HashMultiset.create<String>()
                    for (a in value){
                        val newName = a.name+" (parent "+a.parent!!.name+")"
                        names.add(newName)
                        a.name= newName

                        // Two same-named elements whose former parents also share a name still
                        // collide; this is only reported and both keep the same name.
                        if(names.count(newName)>1){
                            System.err.println("ERROR: OVERLAPPING NAMES AFTER FLATTEN")
                        }
                    }
                }
            }


            for (e in targetElems) {
                e.parent = this
            }



            this.childNodes = Lists.newArrayListWithExpectedSize(targetElems.size + ignoreElems.size)
            for (targetElem in targetElems) {
                childNodes!!.add(targetElem)
            }
            for (ignoreElem in ignoreElems) {
                childNodes!!.add(ignoreElem)
            }

            // Moved associations are merged only when this element already has a non-empty array
            // of its own.
            if (incoming != null && incoming!!.isNotEmpty()) {
                this.incoming = ArrayUtil.extend(movedIncomingEas, incoming!!)
            }
            if (outgoing != null && outgoing!!.isNotEmpty()) {
                this.outgoing = ArrayUtil.extend(movedOutgoingEas, outgoing!!)
            }

            // Removal is deferred until every child has been processed, so the association arrays
            // are not changed while they are being iterated.
            for(toBeRemoved in removeEas){
                toBeRemoved.remove()
            }

        } else {
            for (c in childNodes!!) {
                c.flattenLevel(flatten, current + 1)
            }
        }
    }


    /**
     * Elements at depth detail absorb the outgoing associations of all their descendants and lose
     * their children. Targets deeper than detail are lifted to their ancestor at that level, e.g.
     * with detail 2 a target at level 4 becomes its level-2 ancestor.
     */
    fun flattenReduceLeafs(detail: Int, i: Int) {
        if (outgoing != null) {
            for (ea in this.outgoing!!) {
                val lev = ea.to!!.fetchLevel()
                if (lev > detail) {
                    // Reduce
                    ea.to = ea.to!!.fetchParentOfLevel(detail)
                    ea.to!!.addUser(ea)
                }
            }
        }

        if (i == detail) {
            if (childNodes != null) {
                for (e in childNodes!!) {
                    e.flattenReduceLeafs(detail, i + 1, this)
                }
            }
            childNodes = null

        } else {
            if (childNodes != null) {
                for (e in childNodes!!) {
                    e.flattenReduceLeafs(detail, i + 1)
                }
            }
        }
    }

    /**
     * The element passed in is the depth-detail ancestor that becomes the new source of every
     * association found beneath it.
     */
    private fun flattenReduceLeafs(detail: Int, i: Int, element: Element) {
        if (outgoing != null) {
            for (ea in this.outgoing!!) {
                ea.from = element // Changing source
                element.addDependency(ea)

                val lev = ea.to!!.fetchLevel()
                if (lev > detail) {
                    // Reduce
                    ea.to = ea.to!!.fetchParentOfLevel(detail)
                    ea.to!!.addUser(ea)
                }
            }
        }

        if (childNodes != null) {
            for (e in childNodes!!) {
                e.flattenReduceLeafs(detail, i + 1)
            }
        }
    }



    private fun expandChildren(globalElement: Element) {
        if (childNodes == null && globalElement.childNodes != null) {
            childNodes = Lists.newArrayListWithExpectedSize(globalElement.childNodes!!.size)
            cloneDescendants(globalElement)
        } else if (childNodes != null) {
            for (e in childNodes!!) {
                val g = globalElement.fetchChildByName(e.name)
                if (g != null) {
                    e.expandChildren(g)
                } else {
                    System.err.println("Error with model: "+ e.buildPath())
                }
            }
        }
    }



    fun expandChildrenForNodesWithoutChildren(globalElement: Element) {
        if (childNodes == null) {
            if (globalElement.childCount() > 0) {
                childNodes = Lists.newArrayListWithExpectedSize(globalElement.childNodes!!.size)
                cloneDescendants(globalElement)
            }
        } else {
            if (childNodes!!.size > 0) {
                for (e in childNodes!!) {
                    val g = globalElement.fetchChildByName(e.name)
                    if (g != null) {
                        e.expandChildrenForNodesWithoutChildren(g)
                    } else {
                        System.err.println("Error with model: "+ e.buildPath())
                    }
                }
            } else if (globalElement.childCount() > 0) {
                childNodes = Lists.newArrayListWithExpectedSize(globalElement.childNodes!!.size)
                cloneDescendants(globalElement)
            }
        }
    }

    /**
     * The copies carry only name and parent; type, attributes and associations are not taken from
     * the global model.
     */
    private fun cloneDescendants(globalElement: Element) {
        for (x in globalElement.childNodes!!) {
            val newElement = Element()
            newElement.parent = this
            newElement.name = x.name
            childNodes!!.add(newElement)
            newElement.expandChildren(x)
        }
    }

    fun combineAttributesFrom(e: Element, ignoreAttributes: Collection<String>) {
        if (e.elemAttrs != null && e.elemAttrs!!.isNotEmpty()) {
            if (this.elemAttrs == null) {
                this.elemAttrs = HashMap()
            }
            this.elemAttrs = MapUtil.combineMaps(e.elemAttrs!!, this.elemAttrs!!, ignoreAttributes)
        }
    }

    fun fetchPath(detail: Int): String {
        // The list runs leaf to root; adding "" before reversing gives a leading slash, e.g. [c,
        // b, a] becomes "/a/b/c".
        val a = fetchPathAsReverseList(detail)
        a.add("")
        a.reverse()
        return Util.joinList(a, "/")
    }

    /**
     * An element's own value overrides the sum of its children; elements without the attribute
     * anywhere below contribute 0. A non-numeric value throws NumberFormatException.
     */
    private fun propagateTotal(attr: String): Float {
        var x = 0.0f
        if (elemAttrs != null && elemAttrs!!.containsKey(attr)) {
            return elemAttrs!![attr]!!.toFloat()
        } else if (childNodes != null) {
            for (c in childNodes!!) {
                x += c.propagateTotal(attr)
            }
        }
        return x
    }

    fun fetchAttributeNotNull(a: String): String {
        val s = fetchAttrValue(a)
        return s ?: ""
    }

    /**
     * Outgoing come first, then incoming; a new array is built on each call.
     */
    fun fetchAssociations(): Array<SElementAssociation?> {
        return (if(outgoing!=null) outgoing!!.toList() else emptyList()).plus(if (incoming!=null) incoming!!.toList() else emptyList()).toTypedArray<SElementAssociation?>()
    }

    fun fetchMutableAttributes(): MutableMap<String, String> {
        // A fresh copy is installed on every call, so a map shared through initalizeAttributesFrom
        // is not modified. Maps returned by earlier calls no longer affect this element.
        elemAttrs = if (elemAttrs == null) HashMap() else HashMap<String, String>(elemAttrs!!)
        return elemAttrs!!
    }



    fun findSiblingElementByNameUnder(fileTypeForParent: String, elementName: String): Element? {

        val p = this.fetchParentOfType(fileTypeForParent) ?: return null
        val output = ArrayList<Element>()
        try {
            p.traverseElements(object : TraverseVisitor {
                override fun visit(e2: Element) {
                    if (e2.typeEquals("")) return  // Skip

                    if (e2.name == elementName) {
                        output.add(e2)
                        // The exception ends the traversal at the first match, so only one element
                        // is ever collected.
                        throw StoppedTraversingException()
                    }
                }
            })
        } catch (traversingStopped: StoppedTraversingException) {
            return output[0]
        }

        return null
    }

    private fun fetchParentOfType(fileTypeForParent: String): Element? {
        var x: Element? = parent
        while (x != null) {
            if (x.typeEquals(fileTypeForParent)) {
                return x
            }
            x = x.parent
        }
        return null

    }

    fun fetchParentElementOnLevelOrThis(newLevelForDeps: Int): Element? {
        // Check here if the element is already on the level or lower
        var level = fetchLevel()
        if (level == newLevelForDeps) return this
        if (level < newLevelForDeps) return this


        // Walks up level - newLevelForDeps parents, e.g. from level 5 to level 3 takes two steps.
        var p: Element? = this
        do {
            p = p!!.parent
        } while (--level != newLevelForDeps)
        return p
    }

    fun findMatchingAllAttributeValues(searchKeyword: String, allowPartialMatch: Boolean, foundElements: MutableSet<Element>) {
        if (childNodes != null) {
            for (c in childNodes!!) {
                c.findMatchingAllAttributeValues(searchKeyword, allowPartialMatch, foundElements)
            }
        }

        if (elemAttrs == null) return

        for (value in elemAttrs!!.values) {
            if(allowPartialMatch && value.contains(searchKeyword)){
                foundElements.add(this)
            } else if(!allowPartialMatch && value == searchKeyword) {
                foundElements.add(this)
            }
        }
    }


    /**
     * Collects a chain of single-child elements. A chain starts only at an element whose single
     * child is neither "file" nor "repository" and has children of its own. It continues into that
     * child and ends at the first element with associations or without exactly one child. That
     * closing element is appended unless it is a "file" or "class".
     */
    fun fetchShrinkable(shrinkable: MutableList<Element>) {
        if (childNodes != null && childNodes!!.size == 1) {
            val hasAssociations = outgoing != null && outgoing!!.isNotEmpty() || incoming != null && incoming!!.isNotEmpty()
            // An element with associations never starts a chain; it is only appended to one
            // already begun.
            if (hasAssociations) {
                if (shrinkable.isNotEmpty()) {
                    shrinkable.add(this)
                }
                return
            } else if (typeEquals("class")) {
                return

            } else if(typeEquals("file")) {
                return

            } else if(typeEquals("repository")) {
                return

            } else if (childNodes!![0].typeEquals("file")){
                return

            } else if (childNodes!![0].typeEquals("repository")) {
                return

            } else if (childNodes!![0].childCount() == 0) {
                return
            } else {
                shrinkable.add(this)
                childNodes!![0].fetchShrinkable(shrinkable)
                return
            }
        } else {
            if (shrinkable.isEmpty()) {
                return
            } else {
                if (typeEquals("file")) {
                    return
                }
                if (typeEquals("class")) {
                    return
                }
                shrinkable.add(this);
                return
            }
        }
    }

}
