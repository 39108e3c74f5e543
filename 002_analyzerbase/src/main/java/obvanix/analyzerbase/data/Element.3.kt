package obvanix.analyzerbase.data

import java.io.Serializable
import obvanix.analyzerbase.filtering.DepSearchMode

/**
 * Tree node of the element graph. It holds child elements, an attribute map, a separate type
 * field, and outgoing and incoming association arrays. Serializable, so any field added here must
 * be serializable too.
 */
class Element : Serializable {

    private var childNodes: MutableList<Element>? = null
    private var elemAttrs: MutableMap<String, String>? = null
    private var outgoing: Array<SElementAssociation>? = null
    private var incoming: Array<SElementAssociation>? = null
    private var type: String? = null
    private lateinit var name: String
    private var parent: Element? = null

    /**
     * Compares the shape of two subtrees by child names only. Attributes, type and associations
     * are ignored. Two elements that both have no child list are equal.
     */
    fun compareTo(e2: Element): Boolean {
        if (e2.childNodes == null && e2.childNodes != null) {
            return false
        }
        if (this.childNodes != null && e2.childNodes == null) {
            return false
        }
        if (this.childNodes == null && e2.childNodes == null) {
            return true
        }

        // Names go into sets, so duplicate child names count once. Order does not matter.
        val names1 = HashSet<String>()
        val names2 = HashSet<String>()
        for (c1 in this.fetchChildNodesList()!!) {
            names1.add(c1.name)
        }
        for (c2 in e2.fetchChildNodesList()!!) {
            names2.add(c2.name)
        }

        if (names1 == names2) {

            // With duplicate names, each child is compared only against the first child of e2
            // carrying that name.
            for (c1 in this.fetchChildNodesList()!!) {
                var matching: Element? = null
                for (c2 in e2.fetchChildNodesList()!!) {
                    if (c2.name == c1.name) {
                        matching = c2
                        break
                    }
                }
                if (matching != null) {
                    val b = c1.compareTo(matching)
                    if (!b) {
                        return false
                    }
                }
            }

            return true

        }
        else {
            return false
        }

    }

    /**
     * Counts the outgoing associations of this element and all its descendants. Incoming arrays
     * are never added.
     */
    fun fetchAssociationCount() : Int {
        var sum = 0;
        if (childNodes != null) {
            for (e in childNodes!!) {
                sum += e.fetchAssociationCount();
            }
        }
        if (outgoing != null) {
            sum += outgoing!!.size;
        }
        return sum;
    }

    /**
     * Looks at outgoing associations only, but searches the whole subtree.
     */
    fun hasAssociations(): Boolean {
        if (outgoing != null) {
            if (outgoing!!.size > 0) {
                return true;
            }
        }
        if (childNodes != null) {
            for (e in childNodes!!) {
                if (e.hasAssociations()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks at both directions, but only on this element, not its descendants.
     */
    fun hasDirectAssociations(): Boolean {
        if (outgoing != null) {
            if (outgoing!!.size > 0) {
                return true;
            }
        }
        if (incoming != null) {
            if (incoming!!.size > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Levels count down from this element, which sits at currentLevel. With level 2 and
     * currentLevel 0, the attribute lands on grandchildren. If level is below currentLevel, the
     * subtree is walked and nothing is applied.
     */
    fun applyAttributeAtLevel(
        level: Int,
        attrName: String,
        attrVal: String,
        currentLevel: Int,
        overwrite: Boolean
    ) {
        if (level == currentLevel) {
            addAttribute(attrName, attrVal, overwrite);
        } else if (childNodes != null) {
            val ch = fetchChildNodesList()
            if (ch != null) {
                for (r in ch) {
                    r.applyAttributeAtLevel(
                        level,
                        attrName,
                        attrVal,
                        currentLevel + 1,
                        overwrite
                    );
                }
            }
        }
    }

    /**
     * Without overwrite, an existing value is kept.
     */
    private fun addAttribute(attrName: String, attrVal: String, overwrite: Boolean) {
        if (overwrite) {
            addAttribute(attrName, attrVal);
        } else {
            if (!containsAttribute(attrName)) {
                addAttribute(attrName, attrVal);
            }
        }
    }

    /**
     * "type" is stored in its own field, not in elemAttrs, so it is checked separately.
     */
    fun containsAttribute(attrName: String): Boolean {
        if (attrName == "type") {
            return type != null;
        } else {
            return if (elemAttrs != null) elemAttrs!!.containsKey(attrName) else false;
        }
    }

    /**
     * Level 1 adds the child paths, and level 2 adds the grandchildren's. A level of 0 or less
     * adds nothing.
     */
    fun findDescendantsOfLevel(level: Int, output: MutableList<String>) {
        if (level == 1) {
            output.addAll(fetchChildPaths());
        } else if (level > 1) {
            if (childNodes != null) {
                for (child in childNodes!!) {
                    child.findDescendantsOfLevel(level - 1, output);
                }
            }
        }
    }

    @Suppress("unused")
    fun processRules(
        newModel: ElementGraphModel,
        depth: Int,
        keyword: String,
        currentDepth: Int,
        elementName: String?,
        parentElement: Element?
    ) {
        // A keyword "a/b/c" gives p = "a" and rest = "b/c" for the next level. An empty p matches
        // any name, so once the path is used up, every deeper element matches.
        var p = keyword
        var rest = ""
        if (p.contains("/")) {
            val pos = p.indexOf('/')
            rest = p.substring(pos + 1)
            p = p.substring(0, pos)
        }
        if (p == elementName || p == "") {
            // parentElement must be non-null whenever this element matches.
            var n = parentElement!!.fetchChildByName(this.name)
            if (n == null) {
                n = parentElement.createChild(this.name)
            }
            // Children are visited only while depth exceeds currentDepth.
            if (depth > currentDepth) {
                if (childNodes != null) {
                    for (e in childNodes!!) {
                        e.processRules(newModel, depth, rest, currentDepth + 1, e.name, n)
                    }
                }
            }
        }
    }

    @Suppress("unused")
    fun recurseAll(
        newModel: ElementGraphModel,
        depthRule: DetailLevelRuleInterface,
        depSearchMode: DepSearchMode,
        keyword: String,
        currentDepth: Int,
        elementName: String?
    ) {
        var p = keyword
        var rest = ""
        if (p.contains("/")) {
            val pos = p.indexOf('/')
            rest = p.substring(pos + 1)
            p = p.substring(0, pos)
        }
        if (p == elementName || p == "") {
            newModel.createOrGetElement(this)
            if (depthRule.depth() > currentDepth) {
                if (childNodes != null) {
                    for (e in childNodes!!) {
                        e.recurseAll(
                            newModel,
                            depthRule,
                            depSearchMode,
                            rest,
                            currentDepth + 1,
                            e.name
                        )
                    }
                }
            }
        }
    }

    /**
     * Only elements that have an attribute map are tested. Children are always visited.
     */
    fun fetchElementsByAttribute(attrCheck: AttributeRestriction, e: ArrayList<Element>) {
        if (elemAttrs != null) {
            val value = fetchAttribute(attrCheck.name)
            if (attrCheck.checkAttribute(value)) {
                e.add(this)
            }
        }

        if (childNodes != null) {
            for (c in childNodes!!) {
                c.fetchElementsByAttribute(attrCheck, e)
            }
        }
    }

    /**
     * If lev is less than currentLevel, nothing is collected below this point.
     */
    fun fetchTypesOfLevel(lev: Int, currentLevel: Int, types: MutableSet<String>) {
        if (lev == currentLevel) {
            if (this.type != null) {
                types.add(type!!)
            }
        } else if (lev > currentLevel) {
            if (childNodes != null) {
                for (child in childNodes!!) {
                    child.fetchTypesOfLevel(lev, currentLevel + 1, types)
                }
            }
        }
    }

    /**
     * Leaves take their type from the attribute map, not from the type field.
     */
    fun fetchTypesOfCurrentLeafNodes(h: MutableSet<String>) {
        if (childNodes == null || childNodes!!.size == 0) {
            if (elemAttrs != null) {
                if (elemAttrs!!.containsKey("type")) {
                    h.add(elemAttrs!!.get("type")!!)
                }
            }
        } else {
            if (childNodes != null) {
                for (child in childNodes!!) {
                    child.fetchTypesOfCurrentLeafNodes(h)
                }
            }
        }
    }

    @Suppress("unused")
    @Throws(InterruptedException::class)
    fun processRulesPhase1(
        newModel: ElementGraphModel,
        keyword: String,
        postFilter: Any?,
        freeze_deps_level: Boolean,
        attributeNames: Set<String>,
        useDepthRule: Boolean,
        currentDepth: Int,
        elementName: String,
        newModelParent: Element
    ) {
        var p = keyword
        var rest = ""
        if (p.contains("/")) {
            val pos = p.indexOf('/')
            rest = p.substring(pos + 1)
            p = p.substring(0, pos)
        }

        // Thread.interrupted() also clears the interrupt flag. Checking it once per element lets a
        // long traversal be cancelled.
        if (Thread.interrupted()) {
            throw InterruptedException("Interrupted")
        }

        if (p == elementName || p == "") {
            // An existing child with the same name is reused, so repeated names merge into one
            // node.
            var newModelElement = newModelParent.fetchChildByName(elementName)
            if (newModelElement == null) {
                newModelElement = Element(newModelParent, elementName)
            }

            if (childNodes != null) {
                for (child in childNodes!!) {
                    val cname = child.name
                    child.processRulesPhase1(
                        newModel,
                        rest,
                        postFilter,
                        freeze_deps_level,
                        attributeNames,
                        useDepthRule,
                        currentDepth + 1,
                        cname,
                        newModelElement
                    )
                }
            }
        }
    }

    @Throws(InterruptedException::class)
    fun searchAssociations2_initNodesOnly(
        detailLevel: Int, //what is the smallest detail level we keep
        elements: Set<Element>,
        recurseLevel: Int, //current tree position
        abstracted: MutableSet<Element>, //our output is here
        globalParent: Element,  //parent of 'this', used for fetching 'this' and adding to the map
        totalModelToNewModelMap: MutableMap<Element, Element>,
        parentInNewModel: Element,
        elemList: MutableSet<Element>
    ) {
        if (recurseLevel > detailLevel) {
            return
        } else if (elements.contains(this)) {
            return
            //already added
        } else {
            val thisElementAbstracted = parentInNewModel.createOrGetElement(name, 0)
            abstracted.add(thisElementAbstracted)
            // globalParent must have a child with this name. If not, the branch is logged and
            // abandoned, and no mapping is recorded for it.
            val globalElement = globalParent.fetchChildByName(name)
            if (globalElement == null) {
                System.err.println("Null pointer with globalElement searchAssociations2_initNodesOnly ${buildPath()}")
                return
            }
            totalModelToNewModelMap[globalElement] = thisElementAbstracted
            // The element itself is recorded, but its children would exceed the detail level. For
            // example, with detailLevel 2 and recurseLevel 2, no children are visited.
            if (recurseLevel + 1 > detailLevel) {
                return
            } else {
                if (Thread.interrupted()) {
                    throw InterruptedException("Interrupted")
                }
                var isParentWithChildrenSeparatelyAvailable = false
                if (childNodes != null) {
                    // If any child already appears in elemList, this element's children are not
                    // expanded here.
                    isParentWithChildrenSeparatelyAvailable = ElementHandlingUtils.containsChildInList(this, elemList)
                    if (!isParentWithChildrenSeparatelyAvailable) {
                        //does the elements hold a child separately
                        for (e in ArrayList(childNodes!!)) {
                            //copy the children list here to prevent concurrent modification errors
                            //this also means any dynamically added new children are not included
                            e.searchAssociations2_initNodesOnly(
                                detailLevel, elements, recurseLevel + 1, abstracted, globalElement,
                                totalModelToNewModelMap, thisElementAbstracted, elemList
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares names along both ancestor chains, starting from the top below the root and ending
     * with the elements themselves. At most depth entries are compared. When one chain is shorter,
     * only its length is compared, so a prefix counts as equal.
     */
    private fun pathEqualsWith(a: Element, depth: Int): Boolean {
        val g = a.fetchAncestorElementsWithoutRoot()
        val g2 = fetchAncestorElementsWithoutRoot()
        g.add(a)
        g2.add(this)
        var i = 0
        while (i < g.size && i < depth && i < g2.size) {
            if (!g[i].nameEquals(g2[i].name)) {
                return false
            }
            i++
        }
        return true
    }

    /**
     * Uses identity, not names, and walks up through parents until it finds elem or reaches the
     * top.
     */
    private fun equalsOrIsChildOf(elem: Element): Boolean {
        return if (this === elem) {
            true
        } else if (this.parent == null) {
            false
        } else {
            this.parent!!.equalsOrIsChildOf(elem)
        }
    }

    /**
     * Builds a chain from list[startFrom] onward, each new element under the previous one, and
     * returns the deepest. If startFrom is at or past the end of the list, this element is
     * returned.
     */
    fun createElements(list: ArrayList<String>, startFrom: Int): Element {
        var p: Element = this
        for (i in startFrom until list.size) {
            p = Element(p, list[i])
        }
        return p
    }

    fun iterateDependenciesIncoming(
        newModel: ElementGraphModel,
        fromE: Element,
        attributeName: String?,
        attributeValue: String?,
        exact: Boolean,
        matches: MutableList<MatchObject>,
        fromattr: AttributeRestriction?,
        toattr: AttributeRestriction?
    ) {
        if (incoming != null) {
            for (ea in incoming!!) {
                // A root fromE disables the source check, so every incoming association is passed
                // to filterDependencies.
                if (!fromE.isRoot()) {
                    if (!ea.from!!.equalsOrIsChildOf(fromE)) continue
                }
                filterDependencies(newModel, attributeName, attributeValue, exact, fromattr, toattr, ea);
            }
        }

        if (childNodes != null) {
            for (child in childNodes!!) {
                child.iterateDependenciesIncoming(
                    newModel,
                    fromE,
                    attributeName,
                    attributeValue,
                    exact,
                    matches,
                    fromattr,
                    toattr
                )
            }
        }
    }


    fun iterateDependenciesOutgoing(
        newModel: ElementGraphModel,
        toE: Element,
        attributeName: String?,
        attributeValue: String?,
        exact: Boolean,
        matches: MutableList<MatchObject>,
        fromattr: AttributeRestriction?,
        toattr: AttributeRestriction?
    ) {
        if (outgoing != null) {
            for (ea in outgoing!!) {
                // A root toE disables the target check.
                if (!toE.isRoot()) {
                    if (!ea.to!!.equalsOrIsChildOf(toE)) continue
                }
                filterDependencies(newModel, attributeName, attributeValue, exact, fromattr, toattr, ea);
            }
        }

        if (childNodes != null) {
            for (child in childNodes!!) {
                child.iterateDependenciesOutgoing(
                    newModel,
                    toE,
                    attributeName,
                    attributeValue,
                    exact,
                    matches,
                    fromattr,
                    toattr
                )
            }
        }
    }

    fun iterateDependenciesOutgoing(notToE: Element?, output: MutableList<SElementAssociation>, immediateOnly: Boolean) {
        if (outgoing != null) {
            for (ea in outgoing!!) {
                // A null notToE keeps every outgoing association. A root notToE drops every one.
                if (notToE != null) {
                    if (notToE.isRoot()) continue
                    if (ea.to!!.equalsOrIsChildOf(notToE)) continue
                }
                output.add(ea);
            }
        }

        // With immediateOnly, only this element's own associations are collected.
        if (!immediateOnly) {
            if (childNodes != null) {
                for (child in childNodes!!) {
                    child.iterateDependenciesOutgoing(notToE, output, false)
                }
            }
        }
    }
}
