/*
 * Holds a software-structure model as a tree of Element nodes under a RootElement, with directed
 * SElementAssociation dependencies stored on each element's outgoing and incoming lists. Most
 * reads resolve a slash path by dropping the leading slash and asking rootNode for the descendant,
 * or walk the tree with ElemIterator, visitor traversals or explicit queues. A model can be a
 * subset view whose totalModel points at a fuller ElementGraphModel, and many methods then map an
 * element to its counterpart there by name path (getElement) to read attributes or associations.
 * Structural operations such as join, minus, flatten and remove edit this tree in place, and each
 * association they build is wired in with initElems. Results are exported as deps text or XML, and
 * a model can be deep-copied through Java serialization.
 */
package obvanix.analyzerbase.data

import com.google.common.collect.Maps
import com.google.common.collect.Sets
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Collections
import java.util.LinkedList
import java.util.NoSuchElementException
import java.util.Queue
import java.util.concurrent.LinkedBlockingQueue
import java.util.regex.Matcher
import java.util.regex.Pattern

import obvanix.analyzerbase.filtering.DepSearchMode
import obvanix.analyzerbase.util.CommonUtil
import obvanix.analyzerbase.util.Counter
import obvanix.analyzerbase.util.MapUtil
import obvanix.analyzerbase.util.MathOperation
import obvanix.analyzerbase.util.MathUtil
import obvanix.analyzerbase.util.ProgressInterface
import obvanix.analyzerbase.util.Util

/**
 * Serializable is what lets cloneModel copy the whole model with object streams, so every object
 * reachable through non-transient fields must itself be serializable or writeObject fails with
 * NotSerializableException.
 */
open class ElementGraphModel : GraphModel, Serializable {

    /**
     * Root of the element hierarchy.
     */
    var rootNode = RootElement()

    /**
     * Map from an association to an attribute map; it is emptied together with the tree in
     * clearAll and together with the dependencies in removeDependencies.
     */
    var elementAssociationsDeprecated: MutableMap<SElementAssociation, MutableMap<String, String>> = LinkedHashMap()

    /**
     * Elements of this model marked for highlighting, tested by hasHighlightFor; filled with all
     * leaves by initializeAsHighlightNodes, by path mapping from a parent model in
     * transferHighlightNodes, or replaced wholesale by initializeHighlightElements.
     */
    var highlightElements: MutableSet<Element> = HashSet()

    /**
     * With a null total model, every method that checks "totalModel != null && totalModel !==
     * this" treats this model as the total model and reads its own elements.
     */
    constructor(modelPath: String) : super(modelPath, null)

    /**
     * Passing a total model makes this instance a subset view; attribute lookups and exports then
     * go to counterparts in that model.
     */
    constructor(modelPath: String, totalModel: GraphModelInterface?) : super(modelPath, totalModel)

    // copy constructor
    constructor(m: ElementGraphModel) : this(m.modelPath, m.totalModel) {
        // The path and totalModel reference are taken over as they are, and createRecursively is
        // then asked to rebuild m's element tree inside this model.
        m.rootNode.createRecursively(m, this)
    }

    /**
     * Built on an element iterator that starts at rootNode; relationsIterator hands out this same
     * iterator.
     */
    fun getAssociationIterator(): Iterator<SElementAssociation> {
        return SElementAssociationIterator(getElementIterator(rootNode))
    }

    /**
     * Yields the elements of the tree from rootNode; callers such as fetchLeafNodes and toDepsText
     * depend on it reaching every element.
     */
    fun getElementIterator(): Iterator<Element> {
        return ElemIterator(rootNode)
    }

    /**
     * Takes the highest fetchLevel among elements that own an outgoing list and the targets of
     * those edges, so an element with no outgoing list only counts when something points to it.
     * Example: a level-2 element with an edge to a level-4 element gives 4; a model with no edges
     * returns the starting value 0.
     */
    fun getMaxDepthOfDependencies(): Int {
        var level = 0
        val iter = getElementIterator()
        while (iter.hasNext()) {
            val e = iter.next()
            if (e.outgoing != null) {
                val lev = e.fetchLevel()
                level = Math.max(level, lev)
                for (ea in e.outgoing!!) {
                    level = Math.max(level, ea.to!!.fetchLevel())
                }
            }
        }
        return level
    }

    /**
     * Builds a subset model bound to totalModel; when a distinct parent model is given, its
     * highlighted elements are recreated here by path so the subset keeps the same highlights. A
     * parent lacking a total model is only reported, and the copy still runs.
     */
    constructor(totalModel: ElementGraphModel, parentModel: ElementGraphModel)
        : this(totalModel.modelPath, totalModel) {
        if (totalModel !== parentModel) {
            if (parentModel.totalModel == null) System.err.println("Check the model is not totalmodel: "
                + parentModel)
            val t1 = System.currentTimeMillis()
            transferHighlightNodes(parentModel)
            println("t d " + (System.currentTimeMillis() - t1))
        }
    }

    /**
     * Reading from a non-total model is reported but still performed.
     */
    override fun fetchNodeAttributeNullIfNotExists(nodeId: String, attributeName: String): String? {
        // The "type" attribute lives in Element.type rather than in elemAttrs, so it is answered
        // from the field; an unknown path or an element without an attribute map gives null.
        if (!thisIsTotalModel()) System.err.println("ElementGraphModel::fetchNodeAttributeNullIfNotExists " +
            "Error: trying to read from temporary structure!")
        val e = getElementNoException(nodeId) ?: return null
        return if (attributeName == "type") {
            e.type
        } else e.elemAttrs?.get(attributeName)
    }

    /**
     * Each top-level child starts the recursion at level 1 and all matches land in one shared set,
     * so types repeated across subtrees appear once; the root must have a child list or the !!
     * throws.
     */
    override fun fetchTypesOfLevel(level: Int): MutableSet<String> {
        val h: MutableSet<String> = HashSet()
        for (e in rootNode.fetchChildNodesList()!!) {
            e.fetchTypesOfLevel(level, 1, h)
        }
        return h
    }


    /**
     * @param s  path to the correct element in the structure of the model, can contain '/'
     * @return Element found from the given path
     */
    override fun fetchElement(s: String): Element {
        // Element names are stored without slashes, so a single leading slash is removed first:
        // "/a/b" is looked up as "a/b". An unknown path raises NoSuchElementException carrying the
        // stripped path.
        var string = s
        if (string.startsWith("/")) {
            string = string.substring(1)
        }
        return rootNode.fetchDescendant(string) ?: throw NoSuchElementException(string)
    }


    /**
     * Each top-level child searches its own subtree into one shared element list, and the matches
     * are then converted to slash paths with buildPath.
     */
    @Deprecated("")
    override fun findDescendants(element: String) : MutableList<String> {
        var n = element
        if (n.startsWith("/")) {
            n = n.substring(1)
        }
        val c = ArrayList<String>()
        val output = ArrayList<Element>()
        for (e in rootNode.fetchChildNodesList()!!) {
            e.findDescendants(n, output)
        }
        for (e in output) {
            c.add(e.buildPath())
        }
        return c
    }

    /**
     * @param name the name of the node to be searched for
     */
    override fun fetchElementsByName(name: String): List<Element> {
        // The search starts at rootNode and appends every match to r, so the result order follows
        // the tree walk inside Element.
        val r: MutableList<Element> = ArrayList()
        rootNode.fetchElementsByName(name, r)
        return r
    }


    /**
     * @param attrName
     * @param value
     * @return map from the paths of the elements having the given value to the elements
     */
    override fun fetchElementsByAttribute(attrName: String, value: String) : Map<String, Any> {
        // "type" is routed to fetchElementsByType because element types are stored in a field
        // rather than in the attribute map that fetchElementsByAttribute searches.
        val m: MutableMap<String, Any> = Maps.newHashMap()
        // special case of type
        if (attrName != "type") {
            rootNode.fetchElementsByAttribute(attrName, value, m)
        } else {
            rootNode.fetchElementsByType(value, m)
        }
        return m
    }

    /**
     * returns the child elements of the given node
     *
     * @param s path to the parent node from which to fetch nodes
     * @return list of the children of the parent node specified
     */
    override fun findChildrenNodes(s: String): List<Element> {
        // Returns a fresh list, so callers can modify it without touching the tree; a leaf yields
        // an empty list and an unknown path throws from fetchElement.
        val out: MutableList<Element> = ArrayList()
        val e: Element = fetchElement(s)
        val ch = e.fetchChildNodesList()
        if (ch != null) out.addAll(ch)
        return out
    }

    /**
     * Searching for elements whose name contains the given part
     */
    override fun findWithPartialNameMatch(namePart: String): List<Element> {
        // search query given by the user
        return findWithLowercasePartialName(namePart.toLowerCase())
    }

    /**
     * Helper function that fetches the nodes and their children whose name contains the given part
     *
     * @param namePart search query given by the user
     * @return List of elements whose name contains the given part
     */
    private fun findWithLowercasePartialName(namePart: String): List<Element> {
        // Matching is case-insensitive because the caller lowercases the query and each name is
        // lowercased here: query "Core" becomes "core" and matches "MyCoreLib". Top-level names
        // are tested here and deeper levels by Element.findWithPartialNameMatch; the root itself
        // is never a candidate.
        val output = ArrayList<Element>()
        val list = rootNode.fetchChildNodesList()!!
        for (e in list) {
            val s = e.name.toLowerCase()
            if (s.contains(namePart)) {
                output.add(e)
            }
            e.findWithPartialNameMatch(namePart, output)
        }
        return output
    }

    /**
     * Same walk as the partial-name search, but with a suffix test; unlike that search, this
     * method lowercases the postfix itself, so callers may pass it in any case.
     */
    fun findPartialNameEndsWith(postfix: String): ArrayList<Element> {
        val p = postfix.toLowerCase()
        val output = ArrayList<Element>()
        val list = rootNode.fetchChildNodesList()!!
        for (e in list) {
            val s1 = e.name.toLowerCase()
            if (s1.endsWith(p)) {
                output.add(e)
            }
            e.findPartialNameEndsWith(p, output)
        }
        return output
    }

    /**
     * @param s path of the element we want to check against
     * @return does element exists in within the data structure
     */
    override fun containsNode(s: String): Boolean {
        // Uses the non-throwing lookup, so "/" counts as present because it resolves to rootNode.
        return getElementNoException(s) != null
    }

    /**
     * The list is read from its last index to its first, so it must hold the outermost ancestor at
     * the end. A name that is not found is skipped and the walk stays at the current node, so the
     * result is the deepest node reached: for [c, b, a] with b missing, the walk is root, a, then
     * c looked up under a.
     */
    fun getElement(ancestors: List<Element>): Element {
        var c: Element = rootNode
        for (i in ancestors.size - 1 downTo 0) {
            val t: Element? = c.fetchChildByName(ancestors[i].name)
            if (t != null) {
                c = t
            }
        }
        return c
    }

    /**
     * Get stored attribute values and make information easier to access by caching info on the highest level and
     * populating detailed information to the model.
     */
    override fun rebuildAttributeCache() {
        // Rebuilds both attribute caches from scratch in two passes over the tree, then refreshes
        // numericAttributes and the model metrics.
        val old = System.currentTimeMillis()
        attrValuesMap = Maps.newHashMap()
        attrValuesMapType = mutableMapOf()
        /*
         * First phase to initialize all names
         */
        try {
            // Phase one only creates containers: a per-type map for every type seen and an empty
            // value set for every attribute name, so phase two can fill them without checking for
            // their presence.
            this.rootNode.traverseElements(object : TraverseVisitor {
                @Throws(StoppedTraversingException::class)
                override fun visit(e: Element) {
                    val t = e.type
                    if (t != null) {
                        if (!attrValuesMapType.containsKey(t)) {
                            val attrValuesOfType: MutableMap<String, MutableList<String>> = LinkedHashMap()
                            attrValuesMapType[t!!] = attrValuesOfType
                        }
                    }
                    for (attrName in e.fetchAttributeNames()) {
                        if (!attrValuesMap.containsKey(attrName)) {
                            val set: MutableSet<String> = Sets.newHashSet()
                            attrValuesMap[attrName!!] = set
                        }
                    }
                }
            })
        } catch (e1: StoppedTraversingException) {
        }

        /*
        * Second phase to get all values
         */
        try {
            // Phase two fills the containers: attrValuesMap gathers distinct values per attribute,
            // while attrValuesMapType keeps a list per type and attribute with repeats. Example:
            // two "class" elements with loc=10 give {"10"} in attrValuesMap["loc"] but ["10","10"]
            // under attrValuesMapType["class"]["loc"].
            this.rootNode.traverseElements(object : TraverseVisitor {
                @Throws(StoppedTraversingException::class)
                override fun visit(e: Element) {
                    val t = e.type

                    if (t != null) {
                        // The !! relies on phase one having created a map for every non-null type;
                        // typeless elements take the else branch and only feed attrValuesMap.
                        val map = attrValuesMapType[t]!!
                        if (e.elemAttrs != null) {
                            for ((key, value) in e.elemAttrs!!) {
                                (attrValuesMap[key] as MutableSet<String?>?)!!.add(value)
                                // The per-type list for an attribute is created on first sight, so
                                // types only list attributes that their own elements carry.
                                val values = map.computeIfAbsent(key) { k: String? -> mutableListOf() }
                                values.add(value)
                            }
                        }
                    } else {
                        if (e.elemAttrs != null) {
                            for ((key, value) in e.elemAttrs!!) {
                                (attrValuesMap[key] as MutableSet<String?>?)!!.add(value)
                            }
                        }
                    }
                }
            })
        } catch (e1: StoppedTraversingException) {
        }
        // An attribute counts as numeric when CommonUtil.isNumberSet accepts its whole value set;
        // a NullPointerException from one set is logged and only that attribute is skipped.
        numericAttributes.clear()
        for ((key, value) in attrValuesMap) {
            try {
                if (CommonUtil.isNumberSet(value)) {
                    numericAttributes.add(key!!)
                }
            } catch (npe: NullPointerException) {
                System.err.println("Error with the attribute data: $key")
            }
        }
        val time = System.currentTimeMillis() - old
        // The logged build time is taken before calculateModelMetrics runs, so it covers only the
        // two cache passes.
        calculateModelMetrics()
        println("attribute cache build time: $time ms.")
    }

    /**
     * Values are parsed with toFloat, so a non-numeric value of this attribute raises
     * NumberFormatException; order follows the element iterator.
     */
    override fun fetchAttributeValuesAsFloatList(string: String): ArrayList<Float> {
        val f = ArrayList<Float>()
        val i: Iterator<Element> = getElementIterator()
        while (i.hasNext()) {
            val e: Element = i.next()
            if (e.containsAttribute(string)) {
                f.add(e.fetchAttribute(string)!!.toFloat())
            }
        }
        return f
    }

    /**
     * Same parsing as the list variant, keyed by element path, so each element contributes at most
     * one entry.
     */
    override fun fetchAttributeValuesAndNodesAsFloatList(string: String): Map<String, Float> {
        val out: MutableMap<String, Float> = Maps.newHashMap()
        val i: Iterator<Element> = getElementIterator()
        while (i.hasNext()) {
            val e: Element = i.next()
            if (e.containsAttribute(string)) {
                out[e.buildPath()] = e.fetchAttribute(string)!!.toFloat()
            }
        }
        return out
    }

    /**
     * Returns the live map stored on the association, not a copy, so writes through it change the
     * association.
     */
    fun getAssocAttrs(ea: SElementAssociation): MutableMap<String, String>? {
        return ea.assocAttrs
    }

    /**
     * A present but empty attribute map still counts as having attributes; only a null map gives
     * false.
     */
    fun hasAttrs(ea: SElementAssociation): Boolean {
        return ea.assocAttrs != null
    }

    override fun toDepsText(withDependencies: Boolean, withDepDetails: Boolean, withAttributes: Boolean): String {
        val b = StringBuffer()
        val printedNodes: MutableSet<String> = HashSet()
        val printedDeps: MutableSet<String> = HashSet()

        if (withAttributes) {
            val iter = getElementIterator()
            while (iter.hasNext()) {
                var x = iter.next()
                val tm = totalModel
                if (tm != null && tm !== this) {
                    val totalModelElement: Element? = (tm as ElementGraphModel).getElement(x)
                    if (totalModelElement != null) {
                        x = totalModelElement
                    }
                }
                val m = x.elemAttrs
                if (m != null) {
                    val p = x.buildPath()
                    for ((key, value) in m) {
                        if (GraphModel.autogeneratedAttributeNames.contains(key)) continue
                        b.append("@")
                        b.append(p)
                        printedNodes.add(p)
                        b.append(":")
                        b.append(key)
                        b.append(":")
                        b.append(encodeForDeps(value))
                        b.append("\n")
                    }
                }
            }
        }
        // Each dependency is rendered into its own buffer so the finished line can be compared
        // against printedDeps, and identical lines are emitted once.
        if (withDependencies) {
            val iter = getAssociationIterator()
            while (iter.hasNext()) {
                val x = iter.next()
                val depInfoBuf = StringBuffer()
                printDepInfo(depInfoBuf, printedNodes, x, withDepDetails)
                val s = depInfoBuf.toString()
                if (!printedDeps.contains(s)) {
                    printedDeps.add(s)
                    b.append(s)
                }
            }
        }

        // make sure all nodes are linked/defined
        // some could have been left out without
        // this special handling
        val iter = getElementIterator()
        while (iter.hasNext()) {
            val x = iter.next()
            val p: String = x.buildPath()
            if (!printedNodes.contains(p)) {
                b.append(p)
                b.append("\n")
            }
        }

        return b.toString()
    }

    /**
     * Writes "from:to[:type][:value...]"; attribute keys are left out and only values follow, in
     * the map's iteration order. Example: an edge /a to /b of type "call" with {count=3} gives
     * "/a:/b:call:3", and with an empty type "/a:/b:3".
     */
    private fun printDepInfo(b: StringBuffer, printedNodes: MutableSet<String>, x: SElementAssociation, withDepDetails: Boolean) {
        val from: String = x.fetchFromPath()
        val to: String = x.fetchToPath()
        b.append(from)
        printedNodes.add(from)
        b.append(":")
        b.append(to)
        printedNodes.add(to)

        if (withDepDetails) {
            val type: String = x.fetchType()
            // An empty type string is left out rather than written as an empty field between
            // colons.
            if (type != "") {
                b.append(":")
                b.append(type)
            }
            val m = x.assocAttrs
            if (m != null) {
                for ((key, value) in m) {
                    // The "type" attribute is skipped because the association type was already
                    // written by fetchType above.
                    if (key == "type") continue

                    b.append(":")
                    b.append(encodeForDeps(value))
                }
            }
        }
        b.append("\n")
    }

    /**
     * All three flags are true, so the differing parameter order of the four-argument overload
     * (attributes first) has no effect here.
     */
    @Throws(IOException::class)
    override fun toDepsText(fw: FileWriter) {
        toDepsText(true, true, true, fw)
    }

    /**
     * Uses Breadth-first search to find the first leaf element nearest to the RootElement
     *
     * @return the first leaf -Element
     */
    override fun fetchFirstLeafNearestToRoot() : Element? {
        // Breadth-first order guarantees the returned leaf has the smallest depth, ties going to
        // earlier children; the root itself is tested first, and null comes back only if no leaf
        // is reached.
        val queue: Queue<Element?> = LinkedList()
        queue.add(rootNode)
        while (!queue.isEmpty()) {
            val current = queue.poll()
            if (current!!.isLeaf) {
                return current
            }
            if (current.childNodes != null) {
                for (n in current.childNodes!!) {
                    queue.add(n)
                }
            }
        }
        return null
    }

    /**
     * Renaming is done entirely by the root's recursion, with ns and mapping handed down
     * unchanged.
     */
    override fun updateNamesWithMapping(ns: (String) -> String, mapping: Map<String, String>) {
        rootNode.updateNamesWithMapping(ns, mapping)
    }

    /**
     * Returns an empty list when the root has no child list instead of throwing.
     */
    override fun fetchRootNames(): MutableCollection<String> {
        val out = ArrayList<String>()
        if (rootNode.childNodes != null) {
            for (childOfRoot in rootNode.fetchChildNodesList()!!) {
                out.add(childOfRoot.name)
            }
        }
        return out
    }

    /**
     * One shared set of visited elements is passed into every verify call, so an element object
     * reached twice anywhere is reported; index is advanced before each top-level child is
     * verified.
     */
    override fun verifyModel(i: Int): Collection<String> {
        var index = i
        val out: MutableSet<String> = HashSet()
        val elems: MutableSet<Element> = HashSet()
        if (rootNode.childNodes != null) {
            for (childOfRoot: Element in rootNode.fetchChildNodesList()!!) {
                if (elems.contains(childOfRoot)) {
                    out.add("Problem with element "+childOfRoot!!.buildPath())
                } else {
                    elems.add(childOfRoot)
                }
                index++
                childOfRoot!!.verify(elems, out, index)
            }
            // Flags duplicate top-level names: two children named "a" give 1 distinct name against
            // a child count of 2, and the message is added.
            if (rootNode.fetchChildNodesList()!!.distinctBy { it.name }.size != rootNode.childCount()) out.add("Problem with overlapping element paths under /")
        }
        return out
    }

    /**
     * Exports the ElementGraphModel to a text file in deps format
     */
    @Throws(IOException::class)
    override fun toDepsText(withAttributes: Boolean, withDependencies: Boolean,
                            withDepDetails: Boolean, fw: FileWriter) {
        // Streams deps text to the writer through visitors: in a subset model the two-model
        // visitor walks each element together with its total-model counterpart, otherwise a
        // single-model visitor is used. A stopped traversal is only printed, leaving whatever was
        // already written.
        var tm: ElementGraphModel? = null
        val totalModelNow = totalModel
        if (totalModelNow != null && totalModelNow !== this) {
            tm = totalModelNow as ElementGraphModel
        }
        if (tm != null) {
            try {
                rootNode.traverseElements(tm.rootNode,
                    ToDepsTextTwoModelsVisitor(withAttributes,
                        fw, this, withDependencies))
            } catch (e: StoppedTraversingException) {
                e.printStackTrace()
            }
        } else {
            // only one
            try {
                rootNode.traverseElements(
                    ToDepsTextVisitor(withAttributes,
                        fw, this, withDependencies))
            } catch (e: StoppedTraversingException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Exports the ElementGraphModel to XML format
     */
    @Throws(IOException::class)
    override fun toXmlFile(fw: FileWriter) {
        // Writes the model header, the model attributes, then every top-level subtree at indent 2,
        // and finally closes the elements and model tags.
        var tm: ElementGraphModel? = null
        val totalModelNow = totalModel
        val elemToNum = HashMap<Any?, Any?>()
        val numToElem = HashMap<Any?, Any?>()

        // write the header
        fw.write("<model version=\"2.1\">\n  <elements t=\"architecture\">\n")
        if (totalModelNow != null && totalModelNow !== this) {
            tm = totalModelNow as ElementGraphModel
        }
        val mt = ModelTools()
        for ((k, v) in modelAttributes) mt.writeAttribute(fw, "    ", k, v)
        // All elements are numbered before any node is dumped, because dumpNode looks up numbers
        // in elemToNum, including for elements it has not yet written.
        mt.numberElements(rootNode, Counter(), elemToNum, numToElem)
        // In a subset model each top-level element is dumped together with its same-named
        // top-level element of the total model, which may be null.
        if (tm == null) {
            for (e in rootNode.childNodes!!) {
                mt.dumpNode(e, elemToNum, 2, fw, null)
            }
        } else {
            for (e in rootNode.childNodes!!) {
                val te: Element? = tm.rootNode.fetchChildByName(e.name)
                mt.dumpNode(e, elemToNum, 2, fw, te)
            }
        }
        fw.write("\n</elements>\n</model>\n")
    }

    /**
     * Stores the given map itself on the association, so the caller and the association share one
     * map afterwards.
     */
    private fun putAttrs(ea: SElementAssociation, m: MutableMap<String, String>) {
        ea.assocAttrs = m
    }

    /**
     * A one-cell array gives the visitor a mutable counter it can increase, and its single value
     * is the result.
     */
    override fun calcAttrEntryCount() : Int {
        val attributeCount = intArrayOf(0)
        try {
            rootNode.traverseElements(CalcAttrEntryCountVisitor(attributeCount))
        } catch (e: StoppedTraversingException) {
            e.printStackTrace()
        }
        return attributeCount[0]
    }

    /**
     * Returns descendants of the given element that are in the level specified
     * Level 1 means direct children, level 2 means their respectively direct children.
     *
     * @param elem  The path of the element which's descendants we want to find
     * @param level The level for those nodes are searched for.. recursion won't look deeper
     * @return list of paths to descendants in the correct level
     */
    override fun findDescendantsToLevel(elem: String, level: Int): MutableList<String> {
        // The search starts at the root with current depth 0 and the matches are turned into slash
        // paths.
        val c = ArrayList<String>()
        val output = ArrayList<Element>()
        rootNode.findDescendantsToLevel(elem, level, output, 0)
        for (e in output) {
            c.add(e.buildPath())
        }
        return c
    }

    /**
     * Same search as findDescendantsToLevel, returning the elements in a new list instead of their
     * paths.
     */
    override fun findDescendantsToLevelElem(elem: String, level: Int): MutableList<Element> {
        val c = ArrayList<Element>()
        val output = ArrayList<Element>()
        rootNode.findDescendantsToLevel(elem, level, output, 0)
        c.addAll(output)
        return c
    }

    /**
     * traverseElements starts at the top-level children, so the root itself is never collected.
     */
    fun getLeafElements(): List<Element> {
        val out = ArrayList<Element>()
        try {
            traverseElements(LeafCollectorVisitor(out))
        } catch (traversingStopped: StoppedTraversingException) {
            traversingStopped.printStackTrace()
        }
        return out
    }

    fun getParentElements(): List<Element> {
        val out = ArrayList<Element>()
        try {
            traverseElements(ParentCollectorVisitor(out))
        } catch (traversingStopped: StoppedTraversingException) {
            traversingStopped.printStackTrace()
        }
        return out
    }
    /**
     * Collects the dependency types used in the model
     *
     * @return Sorted collection of dependency type names
     */
    override fun collectDependencyTypes() : MutableCollection<String> {
        // The set removes repeated type names across subtrees and the copy is sorted
        // alphabetically before return.
        val aNames: MutableSet<String> = HashSet()
        for (e in rootNode.fetchChildNodesList()!!) {
            e.fetchAssociationTypes(aNames)
        }
        val arr = ArrayList(aNames)
        Collections.sort(arr)
        return arr
    }

    /**
     * Constructs a Set of all attributes within the model that are valid for current nodes
     *
     * @return Set of attribute names
     */
    override fun fetchAttributeNamesOfCurrentNodes(): MutableCollection<String> {
        // In a subset model each top-level element is passed together with its total-model
        // counterpart, which may be null, so names are collected only for elements present in this
        // subset; contrast fetchAttributeNames, which asks the total model for everything.
        val attrNames: MutableSet<String> = HashSet()
        var tm: ElementGraphModel? = null
        val totalModelNow = totalModel
        if (totalModelNow != null && totalModelNow !== this) {
            tm = totalModelNow as ElementGraphModel
        }
        if (tm == null) {
            for (e in rootNode.fetchChildNodesList()!!) {
                e.fetchAttributeNames(attrNames)
            }
        } else {
            for (e in rootNode.fetchChildNodesList()!!) {
                val tmE = tm.getElement(e)
                e.fetchAttributeNames(attrNames, tmE)
            }
        }
        return attrNames
    }

    /**
     * Remove all objects to prepare for new data
     */
    override fun clearAll() {
        // The old tree is replaced with a new RootElement rather than emptied, after the
        // superclass state and the association map are cleared.
        super.clearAll()
        rootNode = RootElement()
        elementAssociationsDeprecated.clear()
    }

    /**
     * Gets type of the node from the data structure needed especially for visualization
     *
     * @param node Path defining the node for which element the type is asked
     * @return String presentation of type
     */
    override fun fetchElemType(node: String): String? {
        val e: Element? = fetchElement(node)
        return e!!.type
    }

    /**
     * Gets attribute value of a node from the graph model
     *
     * @param elemPath Path to the element in the structure
     * @param name     attribute name that is asked for
     * @return String presentation of attribute value
     */
    override fun fetchNodeAttributeNullIfNotExistsOld(elemPath: String, name: String): String? {
        // Unlike fetchNodeAttributeNullIfNotExists, an unknown path throws NoSuchElementException
        // from fetchElement instead of giving null, and there is no total-model warning.
        val e: Element? = fetchElement(elemPath)
        return if (name == "type") {
            e!!.type
        } else e!!.elemAttrs?.get(name)
    }

    override fun checkIfEmpty(): Boolean {
        return rootNode.childCount() == 0
    }

    /**
     * The other model's elements, attributes and associations are merged into this one by
     * joinModelEGM; a different GraphModelInterface implementation fails the cast.
     */
    override fun add(tempModel: GraphModelInterface) {
        joinModelEGM(tempModel as ElementGraphModel)
    }

    override fun hasDependencies(): Boolean {
        return rootNode.hasAssociations()
    }

    /**
     * Returns the paths of all elements in a level
     *
     * @param level The depth level that is searched to be collected to the list.
     * @return Paths of elements in the given level
     */
    override fun collectPathsOfLevel(level: Int): MutableList<String> {
        val output: MutableList<String> = ArrayList()
        rootNode.findDescendantsOfLevel(level, output)
        return output
    }

    override fun fetchAttributesUnder(p: String, attrName: String, out: MutableList<String>) {
        val e: Element? = fetchElement(p)
        e!!.fetchAttributeValues(attrName, out)
    }


    override fun fetchDependencies(): MutableList<SElementAssociation> {
        val eas = ArrayList<SElementAssociation>()
        try {
            traverseElements(CollectOutgoingVisitor(eas))
        } catch (traversingStopped: StoppedTraversingException) {
            traversingStopped.printStackTrace()
        }
        return eas
    }

    override fun hasConnection(): Boolean {
        return false
    }

    override fun close() {
    }

    /**
     * Gets main elements of the model from the data structure
     */
    override fun fetchMainNodes(): List<Element> {
        // Returns the root's live child list, not a copy, so changes made by callers alter the
        // tree.
        return if (rootNode.childNodes == null) ArrayList(0) else rootNode.childNodes!!
    }

    /**
     * Collects the attribute names of the model into the attribute name set
     */
    override fun collectAttributeNames() {
        // Collection goes through fetchAttributeNames, which in a subset model reads the total
        // model, and the gathered set replaces the stored attribute name set.
        val attrNames: MutableSet<String> = HashSet()
        val t1 = System.currentTimeMillis()
        fetchAttributeNames(attrNames)
        setAttributeNameSet(attrNames)
        val t2 = System.currentTimeMillis()
        println(" fetchAttributeNames Duration " + (t2 - t1))
    }

    /**
     * A missing endpoint is logged and reported as no dependency rather than throwing.
     */
    fun containsDependencyFromTo(e1: String, e2: String): Boolean {
        val x = getElementNoException(e1)
        if (x == null) {
            System.err.println("cannot find element e1")
            return false
        }
        val y = getElementNoException(e2)
        if (y == null) {
            System.err.println("cannot find element e2")
            return false
        }
        return x.isAssociatedTo(y)
    }

    override fun fetchNodeCount(): Int {
        // One less than rootNode.fetchNodeCount(), which leaves the root element out of the total.
        return rootNode.fetchNodeCount() - 1
    }

    override fun fetchAssociationCount(): Int {
        return rootNode.fetchAssociationCount()
    }

    /**
     * Returns the element's live attribute map, or null for an unknown path or an element without
     * attributes.
     */
    override fun fetchNodeAttributes(s: String): MutableMap<String, String>? {
        val t : Element = getElementNoException(s) ?: return null
        return t.elemAttrs
    }

    /**
     * Needs totalModel to be an ElementGraphModel, or the cast throws; each top-level child starts
     * at level 1 and receives the total model and its root so values can be read from
     * counterparts.
     */
    fun getSubsetAttributeValueSetOf(attrName: String, level: Int): Set<String> {
        val tm = totalModel as ElementGraphModel
        val values = HashSet<String>()
        for (e in rootNode.fetchChildNodesList()!!) {
            e.fetchSubsetAttributeValueSetOf(attrName, level, tm, tm.rootNode, values, 1)
        }
        return values
    }

    /**
     * The root path is handled by summing the counts of its top-level children, which leaves the
     * root element out.
     */
    override fun findDescendantsCount(elemPath: String): Int {
        if (elemPath == "/") {
            var c = 0
            for (e in rootNode.fetchChildNodesList()!!) {
                c += e.fetchNodeCount()
            }
            return c
        }
        return fetchElement(elemPath).fetchNodeCount()
    }


    /**
     * Replaces the tree with a new one holding only former leaves, each put directly under the
     * root by name; leaves with the same name collapse into one element. Only names and
     * association types carry over, so element attributes and types are not copied.
     */
    override fun flatten() {
        // flatten down to the lowest leaf
        // note that the lower levels are dropped
        // so situation where some levels are nested and some not
        // is quite messy..
        val egm = ElementGraphModel(modelPath)
        try {
            // Example: an edge from /a/x to /b/y becomes an edge from /x to /y; edges into
            // non-leaf targets are dropped.
            this.rootNode.traverseElements(object : TraverseVisitor {
                @Throws(StoppedTraversingException::class)
                override fun visit(e: Element) {
                    // Only elements without children are copied; their ancestors disappear from
                    // the flattened model.
                    if (e.childCount() == 0) {
                        val elem = egm.createOrGetElementFromPath("/" + e.name)
                        if (e.hasOutgoingAssociations()) {
                            for (ea in e.outgoing!!) {
                                if (ea.to!!.isLeaf) {
                                    val elem2 = egm.createOrGetElementFromPath("/" + ea.to!!.name)
                                    // Self-loops are skipped, which also covers two leaves that
                                    // collapsed into one element because they shared a name.
                                    if (elem2 != elem) {
                                        val newEa = SElementAssociation(elem, elem2, ea.fetchType())
                                        newEa.initElems()
                                    }
                                }
                            }
                        }
                    }
                }
            })
        } catch (traversingStopped: StoppedTraversingException) {
            traversingStopped.printStackTrace()
        }
        // Swapping rootNode is the last step, so the old tree stays intact while the new one is
        // built.
        rootNode = egm.rootNode
    }

    /**
     * Moves every element whose type matches one of the given types directly under the root and
     * records its previous path in the orig_location attribute.
     */
    override fun flattenModelByTypes(types: List<String>) {
        val transferToRoot = LinkedHashMap<String, MutableList<Element?>>()

        
        val stack = ArrayList<Element?>()
        stack.add(this.rootNode)

        // The list is used as a FIFO queue from the root, so candidates are found level by level
        // and grouped by name in first-seen order.
        while (stack.isNotEmpty()) {
            val elem = stack.removeAt(0)
            var matches = false
            for (type in types) {
                if (elem!!.typeEquals(type)) { matches=true } 
            }
            if (matches) {
                transferToRoot.getOrPut(elem!!.name) {
                    val list = ArrayList<Element?>()
                    list
                }.add(elem)
            }
            if (elem!!.childNodes != null) {
                stack.addAll(elem.childNodes!!)
            }
        }

        // Groups are keyed by name, so same-named matches are handled together to keep names
        // unique under the root.
        for ((_, elems) in transferToRoot) {
            // A single match keeps its name; origPath must be read before detachChild, because
            // buildPath follows the parent chain that detaching changes.
            if (elems.size == 1) {
                val element = elems[0]
                val origPath = element!!.buildPath()
                val parent = element!!.parent
                parent!!.detachChild(element)
                rootNode.addChild(element)
                element.addAttribute("orig_location", origPath)
            } else {
                // Several matches with one name get their group index appended: two elements named
                // "util" become "util 0" and "util 1".
                elems.forEachIndexed { i, element ->
                    val origPath = element!!.buildPath()
                    val parent = element!!.parent
                    parent!!.detachChild(element)
                    rootNode.addChild(element)
                    element.name = element.name + " " + i
                    element.addAttribute("orig_location", origPath)
                }
            }
        }
    }

    /**
     * Reduction is done by the root's recursion, starting at depth 0 with the given detail.
     */
    override fun flattenReduceLeafs(detail: Int) {
        rootNode.flattenReduceLeafs(detail, 0)
    }



    /**
     * Throws when the attribute is missing (the !!) or its text is not an integer (toInt).
     */
    override fun fetchModelAttributeInt(attr: String): Int {
        return fetchModelAttribute(attr)!!.toInt()
    }

    /**
     * Groups associations by endpoint paths: groups of one edge go unchanged into newDeps2, larger
     * groups are merged into one new association added to newDeps with its label. Associations
     * with a missing endpoint are skipped, and merging requires totalModel to be an
     * ElementGraphModel.
     */
    fun groupDependencies(edgeLabelAttribute: String, eas: Set<SElementAssociation>,
                          newDeps: MutableList<Pair<SElementAssociation, String?>>,
                          newDeps2: MutableList<SElementAssociation>) {
        val tm: GraphModelInterface? = totalModel
        val h = LinkedHashMap<Pair<String, String>, MutableList<SElementAssociation>>()

        for (ea: SElementAssociation in eas) {
            if (ea.from == null || ea.to == null) {
                continue
            }
            // Groups associations by the ordered pair of endpoint paths, so A->B and B->A land in
            // different groups. LinkedHashMap keeps groups in first-seen order.
            val key = Pair(ea.from!!.buildPath(), ea.to!!.buildPath())
            val v = h.computeIfAbsent(key) { k: Pair<String, String> -> ArrayList() }
            v.add(ea)
        }
        // assocCount counts output associations, one per group, and is only printed at the end.
        var assocCount = 0
        for (e in h.entries) {
            if (e.value.size == 1) {
                assocCount = handleSingleDepCase(newDeps2, assocCount, e)
                continue
            }
            assocCount = handleMultiDepGrouping(edgeLabelAttribute, newDeps, tm as ElementGraphModel, assocCount, e)
        }
        println("Dependencies: $assocCount")
    }

    /**
     * Merges all associations between one ordered pair of paths into a new association. Its type
     * and label depend on edgeLabelAttribute: "count" and "detailed_count" label it with the total
     * count, "type" joins the distinct types with ";" into the new type, and any other name joins
     * that attribute's distinct values with ";" as both type and attribute.
     */
    private fun handleMultiDepGrouping(edgeLabelAttribute: String, newDeps: MutableList<Pair<SElementAssociation, String?>>,
                                       tm: ElementGraphModel, assocCountIn: Int,
                                       e: Map.Entry<Pair<String, String>, MutableList<SElementAssociation>>): Int {
        var assocCount = assocCountIn
        var inputsHaveCompare = false
        var mergedHasCompare = false
        var compareRemovedCount = 0
        var compareAddedCount = 0
        var totalCount = 0
        val labelParts = LinkedHashSet<String>()
        val labelPartsCustom = LinkedHashSet<String>()

        // first collect drawing style etc data
        val totalModelAttrMaps: MutableList<Map<String, String>?> = ArrayList()
        val attrMaps: MutableList<Map<String, String?>> = ArrayList()
        for (d in e.value) {
            val attrMap = d!!.assocAttrs
            if (attrMap != null) {
                attrMaps.add(attrMap)
                if (attrMap.containsKey("compare")) {
                    inputsHaveCompare = true
                    if (attrMap["compare"] == "added") {
                        compareAddedCount++
                    } else if (attrMap["compare"] == "removed") {
                        compareRemovedCount++
                    }
                }
            }
            for (m in tm.getElementAssociationAttributesFor(d)) {
                totalModelAttrMaps.add(m)
            }
            // For "detailed_count" the total is built from each association's count attribute; a
            // non-numeric count is reported and contributes 1 instead.
            if (edgeLabelAttribute == "detailed_count") {
                var b = false
                if (attrMap != null) {
                    if (attrMap.containsKey("count")) {
                        val c = attrMap["count"]!!
                        if (MathUtil.isInteger(c)) {
                            totalCount += c.toInt()
                        } else {
                            System.err.println("Count attribute not having numeric value: "
                                + c + " for " + d.toHumanString())
                            totalCount++
                        }
                    }
                }
                totalCount++
            } else {
                totalCount++
                if (edgeLabelAttribute != "count" && edgeLabelAttribute != "detailed_count") {
                    if (edgeLabelAttribute == "type") {
                        labelParts.add(d.fetchType())
                    } else if (attrMap != null) {
                        val v = attrMap[edgeLabelAttribute]
                        if (v != null) {
                            labelPartsCustom.add(v)
                        }
                    }
                }
            }
        }
        // The joined text becomes the new association type; LinkedHashSet keeps first-seen order
        // and drops repeats, so types call, use, call give "call;use".
        var type = ""
        if (edgeLabelAttribute != "type") {
            type = Util.joinList(labelPartsCustom, ";")
        } else {
            type = Util.joinList(labelParts, ";")
        }
        assocCount++
        val attrs: MutableMap<String, String> = LinkedHashMap()
        // All attribute maps of the grouped associations are combined into one map by
        // MapUtil.combineMapWith.
        MapUtil.combineMapWith(attrs as MutableMap<String, String?>, attrMaps)
        // Every association in the group shares the same path pair, so the first one's endpoints
        // serve for the merged association.
        val newDep = SElementAssociation(e.value[0].from!!,
            e.value[0].to!!, type, attrs)

        // The merged edge always carries a count attribute: three edges without special labelling
        // give count "3".
        newDep.addAttribute("count", totalCount.toString())
        var label: String? = null
        // For "type" the label stays null because the types are already in the association type.
        if (edgeLabelAttribute == "count" || edgeLabelAttribute == "detailed_count") {
            label = totalCount.toString()
        } else if (edgeLabelAttribute != "type") {
            label = Util.joinList(labelPartsCustom, ";")
            newDep.addAttribute(edgeLabelAttribute, label)
        }
        newDeps.add(Pair(newDep, label))
        if (newDep.hasAttribute("compare")) {
            mergedHasCompare = true
        }
        // Warns when the inputs carried a compare marker but the combined attributes lost it.
        if (inputsHaveCompare && !mergedHasCompare) {
            System.err.println("ERROR: group function is dropping information out.. "
                + e.value[0].toHumanString())
        }
        val depcount = e.value.size
        // Reconciles compare markers: a mix of "added" and "removed", or only some edges marked,
        // yields "changed". Example: two edges, one "added" and one unmarked, give 1 of 2 added
        // and so "changed"; if all are added or all removed, the combined value is left as it is.
        if (compareAddedCount > 0 && compareRemovedCount > 0) {
            // they were different..
            newDep.addAttribute("compare", "changed")
        } else if (compareAddedCount == depcount) {
            // they were all added.
        } else if (compareRemovedCount == depcount) {
            // they were all removed.
        } else if (compareRemovedCount > 0 && compareRemovedCount != depcount) {
            // they were different : what ever added or not..
            newDep.addAttribute("compare", "changed")
        } else if (compareAddedCount > 0 && compareAddedCount != depcount) {
            // was different. combined added and removed = changed
            newDep.addAttribute("compare", "changed")
        }
        return assocCount
    }

    /**
     * A lone association is passed on unchanged, and the counter grows by one.
     */
    private fun handleSingleDepCase(newDeps2: MutableList<SElementAssociation>, assocCountIn: Int, e: Map.Entry<Pair<String, String>, MutableList<SElementAssociation>>): Int {
        var assocCount = assocCountIn
        val singleDep = e.value[0]!!
        assocCount++
        newDeps2.add(singleDep)
        return assocCount
    }

    /**
     * Resolves both endpoints in this model by path and returns the attribute maps of a's outgoing
     * associations of the same type whose target is that exact resolved element; an endpoint
     * missing here gives an empty list.
     */
    private fun getElementAssociationAttributesFor(d: SElementAssociation): List<Map<String, String>?> {
        val a = getElement(d.from!!)
        val b = getElement(d.to!!)
        val out: MutableList<Map<String, String>?> = ArrayList()
        if (a == null || a.outgoing == null) { return out }
        for (x in a.outgoing!!) {
            if (d.typeEquals(x.type)) {
                if (x.to === b) {
                    val assocAttrMap = x.assocAttrs
                    if (assocAttrMap != null) {
                        out.add(assocAttrMap)
                    }
                }
            }
        }
        return out
    }

    /**
     * The visitor sets has[0]; a StoppedTraversingException is used to leave early and return the
     * flag. Only the subtrees of top-level children are searched, so attributes on the root are
     * not considered.
     */
    override fun hasAttributes(first: String): Boolean {
        val has = BooleanArray(1)
        for (elem in rootNode.childNodes!!) {
            try {
                elem.traverseElements(AttributePresenceVisitor(first, has))
            } catch (traversingStopped: StoppedTraversingException) {
                return has[0]
            }
        }
        return has[0]
    }

    /**
     * Each flattening removes one level, so later level numbers are shifted down by how many were
     * already flattened: levels [2, 4] flatten level 2 and then level 3, which was level 4. The
     * shift matches the intent when levels are given in ascending order.
     */
    override fun flatten(levels: MutableList<Int>) {
        var flattened = 0
        for (i in levels) {
            rootNode.flattenLevel(i - flattened, 0)
            flattened++
        }
    }

    override fun nodesTraverser(): ElemTraverser {
        return ElementGraphModelElemTraverser(this)
    }

    /**
     * Returns whether an element existed at the path; removal itself is left to Element.remove.
     */
    override fun removeElementRecursive(s: String): Boolean {
        val x = getElementNoException(s)
        if (x != null) {
            x.remove()
            return true
        }
        return false
    }

    /**
     * Adds every leaf to the existing highlight set without clearing it first.
     */
    @Throws(InterruptedException::class)
    override fun initializeAsHighlightNodes() {
        try {
            this.rootNode.traverseElements(object : TraverseVisitor {
                @Throws(StoppedTraversingException::class)
                override fun visit(e: Element) {
                    if (e.isLeaf) {
                        highlightElements.add(e)
                    }
                }
            })
        } catch (traversingStopped: StoppedTraversingException) {
            // A stop carrying the message "Interrupted" is converted into InterruptedException for
            // the caller; any other stop just ends the collection.
            if (traversingStopped.message == "Interrupted") {
                throw InterruptedException("Interrupted")
            }
        }
    }

    /**
     * Each highlighted element of the parent model is found or created here by path, so the set
     * holds elements of this model rather than of the parent.
     */
    fun transferHighlightNodes(parentModel: GraphModelInterface) {
        for (e in (parentModel as ElementGraphModel).highlightElements) {
            highlightElements.add(createOrGetElement(e))
        }
    }

    /**
     * Derives attribute name upward from the collected final targets, one ancestor level per
     * round, stopping below the root.
     */
    override fun propagateTextNoRedundant(name: String) {
        var targetNodes: ArrayList<Element> = ArrayList<Element>()
        try {
            this.rootNode.traverseElements(FinalTargetCollector(targetNodes))
        } catch (traversingStopped: StoppedTraversingException) {
            traversingStopped.printStackTrace()
        }

        // Example: a target /a/b/c gives /a/b in the first round and /a in the second; /a's parent
        // is the root, so the third round is empty and the loop ends.
        while (targetNodes.isNotEmpty()) {
            val nextTargetNodes = ArrayList<Element>()
            for (x in targetNodes) {
                val parent = x!!.parent
                if (parent != null && parent.parent != null) {
                    nextTargetNodes.add(parent)
                }
            }
            // The HashSet round-trip removes duplicate parents, so a parent shared by several
            // targets derives the attribute once per round.
            targetNodes = ArrayList<Element>(HashSet(nextTargetNodes))
            for (x in targetNodes) {
                x!!.deriveAttributeFromChildren(name)
            }
        }
    }

    /**
     * Each element takes the attribute map object of its counterpart in m, so both models share
     * those maps afterwards; elements without a counterpart keep their own.
     */
    fun copyMetadata(m: GraphModelInterface) {
        val i = getElementIterator()
        val egm = m as ElementGraphModel
        while (i.hasNext()) {
            val e = i.next()
            val t = egm.getElement(e)
            if (t != null) {
                e.elemAttrs = t.elemAttrs
            }
        }
    }

    /**
     * The visitor receives a tracker and the start time together with the types; a stopped
     * traversal is only printed.
     */
    override fun removeDependenciesOfTypes(typesToBeRemoved: Collection<String>) {
        val started = System.currentTimeMillis()
        val tr = TraverseTracker()
        try {
            this.rootNode.traverseElements(RemoveDependenciesOfTypesVisitor(tr, started, typesToBeRemoved))
        } catch (traversingStopped: StoppedTraversingException) {
            traversingStopped.printStackTrace()
        }
    }

    /**
     * Removal runs as a recursion from the root; the progress interface is not passed on.
     */
    override fun removeByAttribute(attr: String, valsToBeRemoved: Collection<String>, pi: ProgressInterface) {
        rootNode.removeByAttribute(attr, valsToBeRemoved)
    }

    override fun removeWithoutAttribute(attr: String, pi: ProgressInterface) {
        rootNode.removeWithoutAttribute(attr)
    }

    /**
     * Stores the greatest depth reported by recurseDepth over all top-level subtrees as the model
     * attribute "max_detail"; the root must have a child list.
     */
    override fun calculateModelMetrics() {
        var max_detail = 0
        val current = 0
        for (e in rootNode.childNodes!!) {
            max_detail = Math.max(e!!.recurseDepth(current), max_detail)
        }
        addModelAttribute("max_detail", "" + max_detail)
    }

    /**
     * A model counts as a comparison result when its path ends with " Comparison" or
     * "/compareModel".
     */
    override fun originatedFromCompare(): Boolean {
        return modelPath.endsWith(" Comparison") || modelPath.endsWith("/compareModel")
    }

    /**
     * Creates any missing elements along the path and overwrites the type of the final element,
     * even when it already existed.
     */
    override fun createElement(elementPath: String, type: String): Any {
        val e = createOrGetElementFromPath(elementPath)
        e.type = type
        return e
    }

    override fun addElementCountsUsed(counts: MutableMap<String, Int>) {
        rootNode.traverseEA(AddElementCountsUsedVisitor(counts))
    }

    /**
     * A level of 0 walks the whole tree; any other value limits the walk to levels 0 through lev.
     */
    override fun produceDuplicateElementNames(m: MutableMap<String, MutableList<String>>, filter: String, lev: Int) {
        val duplicateVisitor = DuplicateNameVisitor(filter, m)
        try {
            if (lev == 0) {
                rootNode.traverseElements(duplicateVisitor)
            } else {
                rootNode.traverseElementsLevel(duplicateVisitor, 0, lev)
            }
        } catch (traversingStopped: StoppedTraversingException) {
            traversingStopped.printStackTrace()
        }
    }

    /**
     * In a subset model the traversal pairs each element with its total-model counterpart, so
     * attribute use is judged on total-model data; otherwise this model is walked alone.
     */
    override fun collectUsedAttributesOf(attributeNames: Collection<String>, usedOnes: MutableSet<String>) {
        var egm = this
        // traverse
        val tm: GraphModelInterface? = egm.totalModel
        if (tm != null && tm !== egm) {
            egm = tm as ElementGraphModel
            try {
                traverseElements(egm,
                    UsedAttributesOfTwoModelsVisitor(attributeNames, usedOnes))
            } catch (traversingStopped: StoppedTraversingException) {
                traversingStopped.printStackTrace()
            }
        } else {
            // only one
            try {
                egm.traverseElements(UsedAttributesOfVisitor(attributeNames, usedOnes))
            } catch (traversingStopped: StoppedTraversingException) {
                traversingStopped.printStackTrace()
            }
        }
    }

    /**
     * Maps both endpoints into this model by path and lets the visitor collect associations from
     * the source toward the mapped target; the first collected one is returned and an empty result
     * is logged and gives null.
     */
    fun getConcreteVersionOf(r: ISElementAssociation): ISElementAssociation? {
        val givenAssoc = r as SElementAssociation
        val from = getElement(givenAssoc.from!!)
        val to = getElement(givenAssoc.to!!)
        val output = ArrayList<SElementAssociation>()
        val concreteVisitor = ConcreteVersionVisitor(to, output)
        from!!.traverseEA(concreteVisitor)
        if (output.size > 0) {
            return output[0]
        } else {
            System.err.println("Error: getConcreteVersionOf returned error")
        }
        return null
    }

    override fun fetchChildren(node: String): MutableList<String> {
        val e = fetchElement(node)
        val a: MutableList<String> = ArrayList()
        val ch = e!!.fetchChildNodesList()
        if (ch != null) {
            for (c in ch) {
                a.add(c.buildPath())
            }
        }
        return a
    }

    /**
     * A missing element is created from the path first, so the attribute is always stored; the
     * path must begin with "/" because createOrGetElementFromPath drops its first character.
     */
    override fun addAttributeValue(id: String, attributeName: String, value: String) {
        var e: Element? = getElementNoException(id)
        if (e != null) {
            e.addAttribute(attributeName, value)
        } else {
            e = createOrGetElementFromPath(id)
            e.addAttribute(attributeName, value)
        }
    }

    override fun addAttributeValueNoInject(id: String, attributeName: String, value: String) {
        val e = getElementNoException(id)
        if (e != null) {
            e.addAttribute(attributeName, value)
        }
    }

    /**
     * Marks the node with injected=true in the map returned by initializeAttributes, whether the
     * node was new or already present.
     */
    fun addInjectedNodeAndReturn(n: String) : Element {
        val x = createOrGetElementFromPath(n)
        val m = x.initializeAttributes()
        m["injected"] = "true"
        return x
    }

    override fun addNode(n: String) {
        createOrGetElementFromPath(n)
    }

    /**
     * Builds a new model holding the elements of this model whose paths also exist in otherModel,
     * then copies this model's associations between the kept elements.
     */
    fun and(otherModel: GraphModelInterface): GraphModelInterface {
        val newModel = ElementGraphModel(modelPath)
        val m = otherModel as ElementGraphModel

        // nodes
        val iter = getElementIterator()
        while (iter.hasNext()) {
            val x = iter.next()
            if (m.getElement(x) != null) {
                newModel.createOrGetElement(x)
            }
        }

        // now associations
        val initLater: MutableList<SElementAssociation> = ArrayList()
        // Associations are gathered into initLater and wired together afterwards by
        // initElemAssociations rather than one by one during copying.
        newModel.copyAssociationsFrom(this, initLater)
        SElementAssociation.initElemAssociations(initLater,
            LinkedHashSet())
        return newModel
    }

    /**
     * Merges a data source and returns the attribute names it brought, in first-seen order without
     * repeats. A source holding an ElementGraphModel is merged whole, unless it is this very
     * model; otherwise nodes, node attributes and associations are rebuilt from the source's
     * lists.
     */
    override fun joinModel(ds: DataSource): Collection<String> {
        addModelAttributes(ds.modelAttributes)
        var newAttrs : ArrayList<String> = ArrayList<String>()
        if (ds.hasElementGraphModel()) {
            val newM: ElementGraphModel = ds.elementGraphModel as ElementGraphModel
            // Names are gathered into a LinkedHashSet before copying, so repeats across the
            // source's elements appear once.
            newAttrs.addAll(LinkedHashSet<String>().also { newM.rootNode.fetchAttributeNames(it) })
            if (newM !== this) joinModelEGM(newM)
        } else {
            // Nodes are created first so that nodes without attributes or associations still exist
            // afterwards.
            for (n in ds.getNodeList()) {
                createOrGetElementFromPath(n)
            }
            for ((key, value) in ds.nodeData) {
                val x = createOrGetElementFromPath(key)
                for ((key1, value1) in value) {
                    if (!newAttrs.contains(key1)) newAttrs.add(key1)
                    x.addAttributeValue(key1, value1)
                }
            }

            for (d in ds.associations) {
                val from = createOrGetElement(d.from!!)
                val to = createOrGetElement(d.to!!)
                val ea = SElementAssociation(from, to, d.fetchType())
                ea.initElems()
                if (d.assocAttrs != null) {
                    putAttrs(ea, d.assocAttrs!!)
                }
            }
        }
        return newAttrs
    }

    override fun joinModel(m: GraphModelInterface) {
        joinModelEGM(m as ElementGraphModel)
    }


    /**
     * Paths are resolved first and unknown ones skipped silently; removal is done on the element
     * objects.
     */
    fun removeElements(removed: MutableList<String>) {
        val elements: MutableList<Element> = ArrayList()
        for (n in removed) {
            val e = getElementNoException(n)
            if (e != null) {
                elements.add(e)
            }
        }

        removeElementObjects(elements)
    }

    /**
     * Removes the given elements, skipping any whose top-level ancestor is not a child of this
     * root, which rejects elements belonging to another model.
     */
    fun removeElementObjects(removed: Collection<Element>) {
        if (this.rootNode.childNodes != null) {
            for (toBeRemoved in removed) {
                // fetchAncestor must not return null for a given element, or the !! throws.
                if (!rootNode.hasChild(toBeRemoved.fetchAncestor()!!)) {
                    System.err.println("Element not found from the model, cannot remove")
                    continue
                }
                toBeRemoved.remove()
            }
        } else {
            System.err.println("Empty model, cannot remove")
        }
    }

    override fun clearDependencies() {
        for (c in rootNode.fetchChildNodesList()!!) {
            c.clearDepsAway()
        }
    }

    override fun removeAllBut(pattern: String, removeExcluding: Boolean, pi: ProgressInterface, hiddenByUser: Boolean) {
        // obtain comma-separated values
        val patterns: MutableList<String> = ArrayList()
        // Without a comma the whole trimmed text is one pattern; with commas, parts whose trimmed
        // length is 1 or less are dropped, so "a, /x/y" yields only "/x/y".
        if (pattern.contains(",")==false) {
            patterns.add(pattern.trim { it <= ' ' })
        } else {
            for (p in pattern.split(",".toRegex()).dropLastWhile { it.isEmpty() }) {
                if (p.trim { it <= ' ' }.length > 1) {
                    patterns.add(p.trim { it <= ' ' })
                }
            }
        }
        // Keep mode: the preserved elements are resolved first, then each top-level subtree is
        // passed the preserve list so that it can remove itself or its parts.
        if (removeExcluding) {
            // Pre-process: gather pointers to elements that are preserved.
            val preserve: MutableList<Element> = ArrayList()
            for (p in patterns) {
                val x = getElementNoException(p)
                if (x != null) {
                    preserve.add(x)
                } else {
                   System.err.println("Could not find: " + p)
                }
            }
            println("RemoveExcluding: $patterns")
            pi.setText("Collecting nodes to be preserved..")

            // go through every top node and remove nodes that are not in preserve
            val topNodes: MutableList<Element> = ArrayList()
            // Iterates over a copy of the top-level list, since removals may change the root's
            // child list while it is being walked.
            topNodes.addAll(rootNode.fetchChildNodesList()!!)


            for (x in topNodes) {
                x!!.removeIfNotAncestorOrEquals(preserve)
            }
        } else {
            // remove option
            println("Remove: $patterns")

            pi.setText("Collecting nodes to be removed.. patterns=$patterns")

            // first check paths as those are quicker..
            val unmatched = HashSet<String>()
            // Paths are tried first as direct lookups; the patterns that do not resolve are kept
            // for the slower attribute and name matching below.
            for (p in patterns) {
                var x = getElementNoException(p)
                if (x != null) {
                    x.remove()
                } else {
                    unmatched.add(p)
                }
                // With hiddenByUser, a placeholder element of type "hidden by user" is created at
                // each pattern path, and the path is recorded in hiddenElementsList.
                if (hiddenByUser == true) {
                    createElement(p, "hidden by user")
                    hiddenElementsList.add(p)
                }
            }

            // examples: @count=1
            val attrCondition = Pattern.compile("@(\\w+)(=)(\\w+)")
            var match : Matcher
            // The condition pattern accepts only word characters around "=", so "@count=1" removes
            // by attribute; anything else without a slash is treated as a bare name and removed
            // wherever it occurs.
            for (unmatchedPattern in unmatched) {
                match = attrCondition.matcher(unmatchedPattern)
                if (match.find()) {
                    var attr = match.group(1)
                    var operator = match.group(2)
                    var value = match.group(3)
                    rootNode.removeIfMatches(AttributeValueFilter(attr, operator, value))
                    System.err.println("Could not find matches to attr query pattern " + unmatchedPattern)
                } else {
                    if(unmatchedPattern.contains("/")==true) {
                        System.err.println("Could not find matches to path pattern " + unmatchedPattern)
                    } else {
                        rootNode.removeElementsByName(unmatchedPattern)
                    }
                }
            }
        }

        pi.progressPhase(22)
    }

    /**
     * Returns the parent's path; for a top-level element this is the root's path.
     */
    @Throws(NoSuchElementException::class)
    override fun fetchParentFor(id: String): String {
        val e = fetchElement(id)
        return e.parent!!.buildPath()
    }

    /**
     * Top-level children count as depth 1 and the deepest subtree decides the result; an empty
     * child list gives 0.
     */
    override fun fetchDepth() : Int {
        var depth = 0
        for (c in rootNode.fetchChildNodesList()!!) {
            depth = Math.max(c.fetchMaxDepth(1), depth)
        }
        return depth
    }

    /**
     * The first character is always dropped, so the path must start with "/". "/" returns the
     * root, "/a" scans the top-level children and creates a if absent, and deeper paths such as
     * "/a/b" are delegated to rootNode.createOrGetElement starting at level 1.
     */
    fun createOrGetElementFromPath(slashPath: String): Element {
        var id = slashPath
        //path format is given always with / marks, whereas elements contain names.
        id = id.substring(1)
        // The single-segment case is handled by a scan here and needs the root to have a child
        // list.
        if (id.length > 0 && !id.contains("/")) {
            for (x in rootNode.childNodes!!) {
                if (x.name == id) {
                    return x
                }
            }
            return Element(rootNode, id)
        } else {
            if (id.length > 0) {
                return rootNode.createOrGetElement(id, 1)
            } else {
                return rootNode
            }
        }
    }

    /**
     * When the association has no map yet, a new HashMap is attached first and then filled, so
     * later calls find and reuse it.
     */
    fun addElementAssociationAttribute(ea: SElementAssociation, string: String, info: String) {
        var m = getAssocAttrs(ea)
        if (m != null) {
            m[string] = info
        } else {
            val newAttrMap: MutableMap<String, String> = Maps.newHashMap()
            putAttrs(ea, newAttrMap)
            newAttrMap[string] = info
        }
    }

    /**
     * Appends in pre-order: each top-level element before its own descendants.
     */
    fun getElements(nodes: MutableList<Element>) {
        for (e in rootNode.fetchChildNodesList()!!) {
            nodes.add(e)
            e.fetchElements(nodes)
        }
    }

    /**
     * Returns a list of paths of leaf nodes in the model.
     * Searching the level as large as it goes. naive..
     *
     * @return	ArrayList<String> with full paths of the leaf nodes.
     */
    override fun fetchLeafNodes() : ArrayList<String> {
        val nodes = ArrayList<String>()
        val iter = getElementIterator()
        while (iter.hasNext()) {
            val e = iter.next()
            if (e.isLeaf == true) {
                nodes.add(e.buildPath())
            }
        }
        return nodes
    }

    /**
     * Gets the values of the attributes of the given name in the model.
     *
     * @param attributeName Name of the attribute
     * @return A map including all values for the given attribute
     */
    override fun fetchAttributeSet(attributeName: String): Map<String, String> {
        val map: MutableMap<String, String> = Maps.newHashMap()
        rootNode.fetchAttributeSet(attributeName, map)
        return map
    }

    /**
     * Gets attribute value set of the given attribute
     *
     * @param attributeName attribute name
     * @return Set of attribute value for the given attribute name
     */
    override fun fetchAttributeValueSetOf(attributeName: String): MutableSet<String> {
        // LinkedHashSet keeps values in first-seen order across subtrees and drops repeats.
        val h: MutableSet<String> = LinkedHashSet()
        for (e in rootNode.fetchChildNodesList()!!) {
            e.fetchAttributeValues(attributeName, h)
        }
        return h
    }

    /**
     * Copies each element's attributes into a fresh map, so the result is detached from the model;
     * an unknown path throws from fetchElement.
     */
    override fun fetchAttributesForElements(elems: MutableSet<String>): MutableMap<String, MutableMap<String, String>> {
        val result: MutableMap<String, MutableMap<String, String>> = Maps.newHashMap()
        for (s in elems) {
            val e = fetchElement(s)
            val attrs = Maps.newHashMap<String, String>()
            result[s] = attrs
            if (e.elemAttrs != null) {
                attrs.putAll(e.elemAttrs!!)
            }
        }
        return result
    }

    /**
     * In a subset model the whole call is delegated to the total model, so names come from all of
     * its elements, not only the ones present in this subset.
     */
    override fun fetchAttributeNames(attrNames: MutableSet<String>) {
        var tm: ElementGraphModel? = null
        val totalModelNow = totalModel
        if (totalModelNow != null && totalModelNow !== this) {
            tm = totalModelNow as ElementGraphModel
        }
        if (tm == null) {
            for (e in rootNode.fetchChildNodesList()!!) {
                e.fetchAttributeNames(attrNames)
            }
        } else {
            tm.fetchAttributeNames(attrNames)
        }
    }

    /**
     * Adds the paths of the elements matching the given pattern to elems
     *
     * @param regexp
     * @param elems
     */
    override fun populateElemsVector(regexp: Pattern, elems: MutableCollection<String>) {
        // Requires a full match of the pattern against element paths, and measures the time taken.
        val t1 = System.currentTimeMillis()
        // A pattern with slashes is only tested against paths on the level given by its slash
        // count: "/a/.*" has 2 slashes, so only paths from fetchParentElementsOnLevel at that
        // level are tried.
        if (regexp.toString().contains("/")) {
            // include partial path
            var count = 0
            val s2 = regexp.toString()
            for (i in 0 until s2.length) {
                if (s2[i] == '/') {
                    count++
                }
            }
            val levelPaths = ArrayList<String>()
            rootNode.fetchParentElementsOnLevel("", count, 0, levelPaths)
            for (path in levelPaths) {
                val matcher = regexp.matcher(path)
                if (matcher.matches()) {
                    elems.add(path)
                }
            }
        } else {
            // Without slashes every element path in the model is tested.
            val i = getElementIterator()
            while (i.hasNext()) {
                val e = i.next()
                val path = e.buildPath()
                val matcher = regexp.matcher(path)
                if (matcher.matches()) {
                    elems.add(path)
                }
            }
        }
        val t2 = System.currentTimeMillis()
        println("Duration: " + (t2 - t1))
    }

    fun getElementIterator(r: Element): Iterator<Element> {
        return ElemIterator(r)
    }

    /**
     * Builds a subset model bound to the total model and parentModel, then asks each target
     * element to add its incoming dependencies into it. Targets come from the attribute
     * restriction when to is null, from an exact path, or from a partial name match.
     */
    fun collectIncomingOf(to: String?, exactMatch: Boolean, attrCheck: AttributeRestriction,
                           parentModel: ElementGraphModel): ElementGraphModel {
        val tm = totalModel as ElementGraphModel
        val newModel = ElementGraphModel(tm, parentModel)
        val e: ArrayList<Element> = ArrayList<Element>()
        if (to == null) {
            getElementsByAttribute(attrCheck, e)
        } else {
            if (exactMatch == true) {
                val elem = fetchElement(to)
                e.add(elem)
            } else {
                e.addAll(findWithPartialNameMatch(to))
            }
        }
        for (elem in e) {
            elem.iterateDependenciesIncoming(newModel, rootNode, null, null, false, ArrayList(), null, null)
        }
        return newModel
    }

    private fun getElementsByAttribute(attrCheck: AttributeRestriction, e: ArrayList<Element>) {
        for (m in rootNode.fetchChildNodesList()!!) {
            m.fetchElementsByAttribute(attrCheck, e)
        }
    }

    override fun toString(): String {
        return "" + rootNode.childNodes
    }

    /**
     * Maps an element of any model to the element with the same name path here. The root maps to
     * rootNode, a top-level element to the root's child of that name, and deeper ones recursively
     * through their parent: for /a/b/c the chain resolves a, then b, then c, and null at any
     * missing step.
     */
    fun getElement(elem: Element): Element? {
        if (elem.parent != null && elem.parent!!.parent == null) {
            return rootNode.fetchChildByName(elem.name)
        } else if (elem.parent == null) {
            return rootNode
        } else {
            val parentMatch = getElement(elem.parent!!)
            return parentMatch?.fetchChildByName(elem.name)
        }
    }


    /**
     * recursion stack developed from the sub path picked.
     *
     * @param elem
     * @return corresponding element in the path of the model, or null if not found
     */
    fun getElementUsingLists(elem: Element): Element? {

        // note: ignores root!
        var v: MutableList<Element>? = rootNode.childNodes
        // Ancestor names are walked from the end of the list, outermost first; if a name is
        // missing, descent stops and the element's own name is then searched among the children
        // reached so far.
        val ancestors = elem.fetchAncestorElementNamesWithoutRoot()
        var i = ancestors.size - 1
        while (i >= 0 && v != null) {
            var e: Element? = null
            var ex: Element
            for (childCandidate in v) {
                ex = childCandidate!!
                if (ex.nameEquals(ancestors[i]) == true) {
                    e = ex
                    break
                }
            }
            if (e == null) {
                break
            }
            v = e.childNodes
            i--
        }
        if (v != null) {
            var ex: Element
            for (childCandidate in v) {
                ex = childCandidate!!
                if (ex.nameEquals(elem.name) == true) {
                    return ex
                }
            }
        }

        // not found: return null
        return null
    }

    /**
     * recursion stack developed from the sub path picked. throws exception if there is no such element in the model
     *
     * @param elem
     * @return corresponding element in the path of the model
     * @throws NoSuchElementException if the element is not found
     */
    fun getElementThrowExec(elem: Element): Element {
        // note: ignores root!
        val ancestors = elem.fetchAncestorElementsWithoutRoot()
        // Same descent as getElementUsingLists, but an element not found among the final children
        // raises NoSuchElementException with its path; the root and every ancestor reached need
        // child lists, or the !! throws.
        var v: MutableList<Element> = rootNode.childNodes!!
        for (i in ancestors.size - 1 downTo 0) {
            var e: Element? = null
            var ex: Element
            for (childCandidate in v) {
                ex = childCandidate!!
                if (ex.nameEquals(ancestors[i].name) == true) {
                    e = ex
                    break
                }
            }
            if (e == null) {
                break
            }
            v = e.childNodes!!
        }
        var ex: Element
        for (childCandidate in v) {
            ex = childCandidate!!
            if (ex.nameEquals(elem.name) == true) {
                return ex
            }
        }

        // not found
        throw NoSuchElementException(elem.buildPath())
    }

    /**
     * "/" resolves to the root; any other path has one leading slash removed and is looked up with
     * fetchDescendant, so a path without a leading slash is also read as relative to the root.
     */
    fun getElementNoException(string: String): Element? {
        var st = string
        var rt : Element? = null
        if (st.startsWith("/") == true) {
            st = st.substring(1)
            if (st == "") {
                rt = rootNode
            }
        }
        if (rt == null) {
            rt = rootNode.fetchDescendant(st)
        }
        return rt
    }

    fun removeDependencies() {
        elementAssociationsDeprecated.clear()
        rootNode.removeDependencies()
    }

    /**
     * The association is wired into the model by initElems immediately; the attribute map is
     * passed by reference, not copied.
     */
    fun createAssociation(createdFrom: Element, createdTo: Element,
                          assocAttrs: MutableMap<String, String>?, type: String) {
        val newAssoc = SElementAssociation(createdFrom, createdTo, type, assocAttrs)
        newAssoc.initElems()
    }

    /**
     * @param x
     * @return the corresponding node
     */
    fun createOrGetElement(x: Element): Element {
        // Create the path in that other model
        val list = x.fetchPathAsList()
        // fetchPathAsList is reversed to root-first order before the walk. At the first missing
        // step the rest is built by createElements: for /a/b/c with only a present, the walk stops
        // at a and createElements(list, 1) builds b and c.
        Collections.reverse(list)
        var p: Element = rootNode
        val size = list.size
        for (i in 0 until size) {
            val s: String = list[i]
            val child = p.fetchChildElement(s)
            if (child == null) {
                return p.createElements(list, i)
            }
            p = child
        }
        return p
    }

    fun createOrGetElement2(x: Element): Pair<Element, Boolean> {
        // Create the path in that other model
        val list = x.fetchPathAsList()
        // Same walk as createOrGetElement, also reporting whether any element had to be created.
        Collections.reverse(list)
        var p: Element = rootNode
        val size = list.size
        for (i in 0 until size) {
            val s: String = list[i]
            val child = p.fetchChildElement(s)
            if (child == null) {
                return Pair(p.createElements(list, i), true)
            }
            p = child
        }
        return Pair<Element, Boolean> (p, false)
    }

    /**
     * subtracts the mm model from this model, and returns the this model
     *
     * @param mm
     * @return
     */
    fun minusEGM(mm: ElementGraphModel): ElementGraphModel {
        // Iterates a copy of the top-level list because traverseMinusNode removes elements while
        // it runs; top-level elements without a same-named counterpart in mm are left alone.
        for (main in ArrayList(rootNode.childNodes!!)) {
            val correspondingElem = mm.rootNode.fetchChildByName(main.name)
            if (correspondingElem != null) {
                traverseMinusNode(main, correspondingElem)
            }
        }
        return this
    }

    /**
     * Removes parts of e that also exist in e2 and returns whether e itself was removed. A leaf is
     * removed only if its counterpart is also a leaf, and a parent only if all its children were
     * removed: with /a/{x,y} here and /a/{x} in mm, x goes, y stays, and so a stays.
     */
    fun traverseMinusNode(e: Element, e2: Element?): Boolean {
        if (e2 != null) {
            var removedAll = true
            if (e.childNodes != null) {
                // go through all childnodes: if correspondng child node exists, remove
                val childNodesCopy = ArrayList<Element?>(e.fetchChildNodesList()!!)
                for (child in childNodesCopy) {
                    val removed = traverseMinusNode(child!!,
                        e2.fetchChildByName(child.name))
                    if (!removed) {
                        // check if the whole set was removed
                        removedAll = false
                    }
                }
            } else {
                // Within this branch e has no children, so only the counterpart's child list
                // decides; a leaf matched against a non-leaf is kept.
                if (e.childNodes == null && e2.childNodes == null) {
                    e.remove()
                    return true
                }
                removedAll = false
            }
            // Reached only for parents, once every child subtree reported that it was removed.
            if (removedAll) {
                e.remove()
                return true // removed..
            }
        }
        return false
    }

    /*
     * This simply adds the new nodes to the new model
     */
    fun joinModelEGM(mm: ElementGraphModel?): ElementGraphModel {
        // Attributes holding dependency counts and coupling are excluded from merging, since
        // combining them from two models would mix values computed for different dependency sets.
        val ignoreAttributes = LinkedHashSet<String>()
        ignoreAttributes.add("aggregated_outgoing_dependency_count")
        ignoreAttributes.add("aggregated_incoming_dependency_count")
        ignoreAttributes.add("external_incoming_dependency_count")
        ignoreAttributes.add("external_outgoing_dependency_count")
        ignoreAttributes.add("outgoing_dependency_count")
        ignoreAttributes.add("incoming_dependency_count")
        ignoreAttributes.add("coupling")

        // fetch all elements from the mm
        val leafIterator = mm!!.getElementIterator(mm.rootNode)
        // Walks every element of mm, creating its counterpart here by path, filling the type only
        // when the counterpart has none, and merging attributes.
        while (leafIterator.hasNext()) {
            val e = leafIterator.next()
            // Leaf edges are merged through combineAssociations, which joins edges with the same
            // target and type.
            if (e.isLeaf) {
                val newElem = createOrGetElement(e)
                if (newElem.type == null) newElem.type = e.type
                newElem.combineAttributesFrom(e, ignoreAttributes)
                if (e.outgoing != null) {
                    combineAssociations(newElem, e)
                }
            } else {
                // For non-leaf elements, each outgoing edge is recreated here without checking for
                // an existing equal edge, and it reuses the source's attribute map.
                val newElem = createOrGetElement(e)
                if (newElem.type == null) newElem.type = e.type

                newElem.combineAttributesFrom(e, ignoreAttributes)
                // create also the associations that come out of this..
                if (e.outgoing != null) {
                    // Targets are created here by path as needed, so edges can bring in elements
                    // that are not yet in this model.
                    for (usedA in e.outgoing!!) {
                        val used: Element = usedA.to!!

                        val newElemTo: Element = createOrGetElement(used)

                        val ea = SElementAssociation(newElem,
                            newElemTo, usedA.type, usedA.assocAttrs)
                        ea.initElems()
                    }
                }
            }
        }
        return this
    }

    /*
     * combine each outgoing association
     */
    private fun combineAssociations(targetElement: Element, copyFrom: Element) {
        // New associations are collected first and wired with initElems only after all of
        // copyFrom's edges have been compared against targetElement's existing outgoing list.
        val newAssocs: MutableList<SElementAssociation> = ArrayList()

        if (copyFrom.outgoing != null) {
            for (copyEa in copyFrom.outgoing!!) {
                val newElemTo: Element = createOrGetElement(copyEa.to!!)
                if(targetElement.parent === newElemTo ||newElemTo.parent === targetElement ) {
                    System.err.print("_")
                }

                // An existing edge with the same target element and type absorbs the copied edge's
                // attributes instead of a new edge being added.
                var found = false
                if (targetElement.outgoing != null) {
                    for (ea in targetElement.outgoing!!) {
                        if (ea.to === newElemTo) {
                            if (ea.typeEquals(copyEa.fetchType())) {
                                ea.combineAttrsFrom(copyEa)
                                found = true
                            }
                        }
                    }
                }
                // Without a match, a new association from targetElement reuses the copied edge's
                // type and attribute map.
                if (found == false) {
                    val redirectedAssoc = SElementAssociation(targetElement,
                        newElemTo, copyEa.type, copyEa.assocAttrs)
                    newAssocs.add(redirectedAssoc)
                }
            }
        } else {
            System.err.print("D")
        }
        for (ea in newAssocs) {
            ea.initElems()
        }
    }

    /**
     * Creates each element here by path, then hands it to its counterpart in the total model to
     * create descendants; elements missing from the total model only produce a warning.
     */
    @Throws(InterruptedException::class)
    fun findDescendantsAndCreate(elements: Set<Element>, totalModel: ElementGraphModel) {
        for (e in elements) {
            createOrGetElement(e)
            val totalModelOne: Element? = totalModel.getElement(e)
            if (totalModelOne != null) {
                totalModelOne.fetchDescendantsAndCreate(e)
            } else {
                System.err.println("Warning: model ")
            }
        }
    }

    fun getElementsByNameOnLevel(n: String, level: Int): List<Element> {
        val x: MutableList<Element> = ArrayList()
        rootNode.fetchElementsByNameOnLevel(n, level, x, 0)
        return x
    }

    /**
     * Starts at the top-level children, so the root itself is never visited, unlike
     * rootNode.traverseElements used elsewhere.
     */
    @Throws(StoppedTraversingException::class)
    fun traverseElements(tv: TraverseVisitor) {
        for (n in rootNode.fetchChildNodesList()!!) {
            n.traverseElements(tv)
        }
    }

    @Throws(StoppedTraversingException::class)
    fun traverseElementsConditionally(tv: ConditionalTraverseVisitor) {
        for (n in rootNode.fetchChildNodesList()!!) {
            n.traverseElementsConditionally(tv)
        }
    }

    /**
     * Each top-level element must have a same-named counterpart in tm, or the !! throws.
     */
    @Throws(StoppedTraversingException::class)
    fun traverseElementsConditionallyWithTotalModel(tv: ConditionalTraverseWithTotalElementVisitor,
                                                    tm: ElementGraphModel) {
        for (n in rootNode.fetchChildNodesList()!!) {
            val element: Element = tm.rootNode.fetchChildByName(n.name)!!
            n.traverseElementsConditionallyWithTotalModel(tv, element)
        }
    }
    /**
     * The counterpart passed with each top-level element may be null when the total model lacks
     * that name.
     */
    @Throws(StoppedTraversingException::class)
    fun traverseElements(totalModel: ElementGraphModel, tv: TwoModelsTraversing) {
        for (n in rootNode.fetchChildNodesList()!!) {
            n.traverseElements(totalModel.rootNode.fetchChildByName(n.name), tv)
        }
    }

    /**
     * Each top-level element must have a same-named counterpart in m, or the !! throws.
     */
    fun copyAssociationsFrom(m: ElementGraphModel, initLater: MutableList<SElementAssociation>) {
        for (c in rootNode.childNodes!!) {
            val element: Element? = m.rootNode.fetchChildByName(c.name)
            c.copyAssociationsFrom(element!!, this, initLater)
        }
    }

    /**
     * @param depth returns only 1 at mimimum
     * @return Newly introduced elements into the model
     */
    fun applyDetail(depth: Int) : MutableSet<Element> {
        // Top-level children start at level 1, and every newly introduced element is added to the
        // returned set.
        val newLeafs : MutableSet<Element> = HashSet<Element>()
        for (n in rootNode.fetchChildNodesList()!!) {
            n.applyDetail(1, depth, newLeafs)
        }
        return newLeafs
    }

    /**
     * "\r\n" is replaced first so a Windows line break becomes one marker instead of two: "a\r\nb"
     * becomes "a<NEWLINE>b".
     */
    fun encodeForDeps(v: String): String {
        return v.replace("\r\n", "<NEWLINE>").replace("\r", "<NEWLINE>")
            .replace("\n", "<NEWLINE>")
    }

    override fun relationsIterator() : Iterator<ISElementAssociation> {
        return getAssociationIterator()
    }

    override fun fetchNodeAttributeOrDeriveFromParentFrom(depAssoc: ISElementAssociation, a: String): String? {
        val assoc = depAssoc as SElementAssociation
        return assoc.from!!.fetchAttributeOrDeriveFromParent(a)
    }

    override fun fetchNodeAttributeOrDeriveFromParentTo(depAssoc: ISElementAssociation, a: String): String? {
        val assoc = depAssoc as SElementAssociation
        return assoc.to!!.fetchAttributeOrDeriveFromParent(a)
    }

    /**
     * One traverser is reused for the subtree of every selected element; unknown paths are
     * skipped.
     */
    fun removeAssociations(selectedElements: Collection<String>, sel: DepSearchMode) {
        val removeTraverser = RemoveAssociationsTraverser(sel)
        for (nodeId: String in selectedElements) {
            val e = getElementNoException(nodeId)
            if (e != null) {
                try {
                    e.traverseElements(removeTraverser)
                } catch (e1: StoppedTraversingException) {
                }
            }
        }
    }

    /**
     * For each element here, reads its counterpart in totalModel, which must exist, and adds edges
     * from the element to whatever this model holds for the edge targets, or their nearest present
     * ancestor. Leaves also get further dependencies through AppendDependenciesVisitor walking the
     * total-model subtree.
     */
    fun appendDependencies(totalModel: ElementGraphModel) {
        val appendTraverser = object : TraverseVisitor {
            @Throws(StoppedTraversingException::class)
            override fun visit(e: Element) {
                val globalUserElement = totalModel.getElement(e)

                // getElementOrAncestor resolves the target in this model and returns both the
                // element found here and the total-model element it stands for.
                if (globalUserElement!!.outgoing != null) {
                    val ancs = globalUserElement.fetchAncestorElementsWithoutRoot()
                    for (globalEa in globalUserElement.outgoing!!) {
                        val elOrAnc = getElementOrAncestor(globalEa.to!!, ancs)
                        if (elOrAnc != null) {
                            val ancestor = elOrAnc.first
                            val globalAnc = elOrAnc.second
                            // An edge is added only when that total-model element is not among the
                            // source's own ancestors, so no edge points from e up to one of its
                            // ancestors.
                            if (ancs.contains(globalAnc)==false) {
                                val ancestorAssoc = SElementAssociation(e, ancestor, globalEa.type)
                                ancestorAssoc.initElems()
                            }
                        }
                    }
                }
                // Only leaves trigger the extra subtree walk, which passes this model, the
                // counterpart, its ancestors and the local element to the visitor.
                if (e.isLeaf) {
                    val ancs = globalUserElement.fetchAncestorElementsWithoutRoot()
                    globalUserElement.traverseElements(
                        AppendDependenciesVisitor(globalUserElement,
                            this@ElementGraphModel, ancs, e)
                    )
                }
            }
        }
        try {
            rootNode.traverseElements(appendTraverser)
        } catch (e1: StoppedTraversingException) {
        }
    }

    /**
     * Gets the element, or its nearest existing ancestor, with the corresponding element of the given path.
     *
     * @return
     */
    fun getElementOrAncestor(elem: Element, ancestors: List<Element>): Pair<Element, Element>? {

        // note: ignores root!
        var v: MutableList<Element> = rootNode.childNodes!!
        // Descends by name from the outermost ancestor, found at the end of the list, and returns
        // a pair: the element reached in this model and the given element or ancestor it
        // corresponds to.
        var i = ancestors.size - 1
        var lastE: Element? = null
        while (i >= 0) {
            var e: Element? = null
            var ex: Element
            for (childCandidate in v) {
                ex = childCandidate!!
                if (ex.nameEquals(ancestors[i].name) == true) {
                    e = ex
                    break
                }
            }
            // When a name is missing below the top, the last matched element is returned with the
            // ancestor one level up; a missing top-level name gives null.
            if (e == null) {
                if (i + 1 < ancestors.size) {
                    return Pair<Element, Element>(lastE!!, ancestors[i + 1])
                }
                return null
            }
            // A leaf in this model ends the descent: with ancestors [b, a] of /a/b/c and /a a leaf
            // here, the result is (a here, a given).
            if (e.childNodes == null) {
                return Pair<Element, Element>(e, ancestors[i])
            }
            v = e.childNodes!!
            lastE = e
            i--
        }
        // With all ancestors matched, the element itself is looked up by name among the children
        // reached.
        var ex: Element
        for (childCandidate in v) {
            ex = childCandidate!!
            if (ex.nameEquals(elem.name) == true) {
                return Pair<Element, Element>(ex, elem)
            }
        }
        // not found: return null
        return null
    }

    /**
     * Always top level. fine for most use cases..
     * if e = /a/b/c  and detail = 1,   then /a is returned.
     * if e = /a/f/c and detail = 3, then the element /a/f/c/ if not existing is created and returned.
     *
     * @param e      element to which we are interested to
     * @param detail 1 means return the top element
     */
    fun createOrGetElement2(e: Element, detail: Int): Element {
        // Walks down at most detail levels along e's ancestors and then e itself, creating missing
        // elements by name as it goes.
        val ancestors = e.fetchAncestorElementsWithoutRoot()
        val ancestorsCount = ancestors.size
        // Ancestors come nearest-first, so they are reversed to root-first order; a single
        // ancestor needs no reversal.
        if (ancestorsCount > 1) {
            Collections.reverse(ancestors)
        }
        if (detail > ancestorsCount) {
            ancestors.add(e)
        }
        var current: Element? = rootNode
        var curdetail = 0
        var i = 0
        while (i < ancestors.size) {
            // The walk stops once detail levels have been passed, whether the last step found or
            // created its element.
            if (curdetail >= detail) {
                break
            }
            curdetail++
            val anc = ancestors[i]
            var found = false
            if (current!!.childNodes != null) {
                val c = current.childNodes!!.firstOrNull { it!!.nameEquals(anc.name) }
                if (c != null) {
                    // An existing element at the requested depth is returned at once.
                    if (curdetail == detail) {
                        return c
                    }
                    found = true
                    current = c
                }
            }
            // A missing step is created as a new Element under the current one with the ancestor's
            // name.
            if (found == false) {
                current = Element(current, anc.name)
            }

            i++
        }
        // Reached with the root still current only when no step was taken, such as detail 0.
        if (current === rootNode)
            throw IllegalStateException("Cannot be here")
        return current!!
    }

    /**
     * Get the element from the model
     * if e = /a/b/c  and level = 1,   then /a is returned.
     *
     * @param elem   element to which we are interested to
     * @param level 1 means return the top element
     */
    fun createOrGetElement(elem: Element, level: Int): Element? {
        // Only looks up and never creates: descends by ancestor names from the outermost one,
        // returning as soon as the requested level is matched, and null when the path is missing
        // here.
        val ancestors = elem.fetchAncestorElementsWithoutRoot()
        var e: Element? = null
        var ex: Element
        // note: ignores root from beginning
        var v: MutableList<Element> = rootNode.childNodes!!
        var currentLevel = 0
        for (i in ancestors.size - 1 downTo 0) {
            currentLevel++
            e = null
            for (childCandidate in v) {
                ex = childCandidate!!
                if (ex.nameEquals(ancestors[i].name) == true) {
                    // Level counts from 1 at the top-level children: for /a/b/c and level 1, /a is
                    // returned.
                    if(currentLevel == level ) {
                        return ex
                    }
                    e = ex
                    break
                }
            }
            if (e == null) {
                break
            }
            v = e.childNodes!!
        }
        for (childCandidate in v) {
            ex = childCandidate!!
            if (ex.nameEquals(elem.name) == true) {
                return ex
            }
        }

        // not found: return null
        return null
    }

    /**
     * Maps both endpoints into this model, collects the from-element's and its descendants'
     * outgoing associations to the mapped target, filtered by type, and combines their attribute
     * maps with occurrence counting.
     */
    fun getElementAssociationAttributes(from: Element, to: Element, type: String):
        Pair<MutableMap<String,String>, MutableList<String>> {

        val tmFrom = getElement(from)
        val tmTo = getElement(to)

        val depMap: MutableMap<String, String> = Maps.newHashMap()
        val maps : MutableList<MutableMap<String,String>> = ArrayList<MutableMap<String,String>>()
        val assocs : MutableList<SElementAssociation> = ArrayList<SElementAssociation>()
        val toList = ArrayList<Element>(listOf(tmTo!!))

        // The mapped target must exist here, or the !! throws.
        tmFrom!!.fetchOutgoingAssociationsOfDescendants(toList, assocs, true,
            TypeFilter(type))

        val uniqListOfTypes = HashSet<String>()

        // Associations without attributes contribute a map holding only their type, and only those
        // types are listed in the returned list.
        for (assoc in assocs) {
            if (hasAttrs(assoc)) {
                maps.add(assoc.assocAttrs!!)
            } else {
                val tempMap = Maps.newHashMap<String,String>()
                tempMap.put("type", assoc.type)
                maps.add(tempMap)
                uniqListOfTypes.add(assoc.type)
            }
        }
        // The combined result is written into depMap by MapUtil.combineListOfMapsWithOccurrence.
        MapUtil.combineListOfMapsWithOccurrence(depMap as MutableMap<String, String?>, maps)
        return Pair(depMap,ArrayList<String>(uniqListOfTypes))
    }

    override fun collectDependencyAttributeNames(keySet: MutableSet<String>) {
        try {
            rootNode.traverseElements(CollectDependencyAttributeNamesVisitor(keySet))
        } catch (traversingStopped: StoppedTraversingException) {
            traversingStopped.printStackTrace()
        }
    }


    /**
     * Reports a missing element or attribute as an empty string instead of null.
     */
    override fun fetchNodeAttributeNotNull(nodeId: String, attributeName: String): String {
        val v = fetchNodeAttributeNullIfNotExists(nodeId, attributeName)
        if (v == null) {
            return ""
        }
        return v
    }

    /**
     * Unknown paths are logged and skipped; LinkedHashSet keeps input order and removes repeats.
     */
    fun getAsElementsList(refs: MutableList<String>): Set<Element?> {
        val out: MutableSet<Element?> = LinkedHashSet()
        for (e in refs) {
            val x = getElementNoException(e)
            if (x != null) {
                out.add(x)
            } else {
                System.err.println("ElementGraphModel getElementsAsList  ignoring: " + e)
            }
        }
        return out
    }

    /**
     * Removes leaves that take part in no association, then repeats for queued parents that have
     * become leaves, until a round queues nothing.
     */
    fun removeUnconnectedLeavesRecursive() {
        var forNextRound : MutableSet<Element?> = HashSet<Element?>()
        val unconnectedNodes = HashSet<Element?>()
        var recurse = true
        while (recurse) {
            val connectedNodes = HashSet<Element?>()
            // The first round scans the whole model: all endpoints of all outgoing associations
            // count as connected, and unconnected leaves are marked for removal.
            if (forNextRound.isEmpty()) {
                val assocScanIter = getElementIterator()
                while (assocScanIter.hasNext()) {
                    val e = assocScanIter.next()
                    if (e!!.outgoing != null) {
                        for (ea in e.outgoing!!) {
                            connectedNodes.add(ea!!.from!!)
                            connectedNodes.add(ea.to!!)
                        }
                    }
                }
                // A removed leaf's parent is queued for the next round when
                // hasDirectAssociations() is true for it.
                val leafScanIter = getElementIterator()
                while (leafScanIter.hasNext()) {
                    val e = leafScanIter.next()
                    if (connectedNodes.contains(e)==false) {
                        if (e!!.isLeaf) {
                            val p = e.parent
                            if (p!!.hasDirectAssociations()) {
                                forNextRound.add(p)
                            }
                            unconnectedNodes.add(e)
                        }
                    }
                }
            } else {
                // Later rounds only examine the queued elements, removing those that have become
                // leaves and queuing their parents under the same rule.
                val queuedForRoundAfter = HashSet<Element?>()
                for (e in forNextRound) {
                    if (e!!.isLeaf) {
                        val p = e.parent
                        if (p!!.hasDirectAssociations()) {
                            queuedForRoundAfter.add(p)
                        }
                        unconnectedNodes.add(e)
                    }
                }
                forNextRound = queuedForRoundAfter
            }

            for (e in unconnectedNodes) {
                e!!.remove()
            }
            // The loop ends when a round queues no parents.
            if (forNextRound.size == 0) {
                recurse = false
            }
        }
    }

    fun calculateShortestPathUndirected(src: Element, target: Element): List<Element>  {
        return shortestPathByDirections(src, target, true, true)
    }


    /**
     * Unit-weight Dijkstra over all elements below the root, following outgoing edges, incoming
     * edges or both. The minimum is searched by scanning the list, so each step costs time linear
     * in the element count.
     */
    private fun shortestPathByDirections(src: Element, target: Element, incoming: Boolean, outgoing: Boolean): List<Element> {
        val D = LinkedHashMap<Element, Int>()
        val previous = LinkedHashMap<Element, Element?>()
        val Q: MutableList<Element> = ArrayList<Element>()
        try {
            traverseElements(CollectQueueVisitor(Q))
        } catch (traversingStopped: StoppedTraversingException) {
            traversingStopped.printStackTrace()
        }
        // Only the source gets a distance; elements absent from D count as infinitely far in the
        // comparator.
        D[src] = 0
        while (!Q.isEmpty()) {
            println("Started")
            val t1 = System.currentTimeMillis()
            // element with the smallest known distance; unknown ones count as infinite
            val closest = Collections.min(Q) { a, b -> (D[a] ?: Int.MAX_VALUE).compareTo(D[b] ?: Int.MAX_VALUE) }
            val t2 = System.currentTimeMillis()
            println("DUR " + (t2 - t1))
            // When the closest remaining element has no distance, nothing else is reachable and
            // the search ends.
            if (D.containsKey(closest) == false) {
                break
            }
            Q.remove(closest)
            if (closest === target) {
                break
            }
            if (closest.outgoing != null && outgoing) {
                for (ea in closest.outgoing!!) {
                    val alt = D[closest]!! + 1
                    val eto:Element = ea!!.to!!
                    val knownDist = if (D.containsKey(eto)) D[eto]!! else Int.MAX_VALUE
                    if (alt < knownDist) {
                        D[ea.to!!] = alt
                        previous[ea.to!!] = closest
                    }
                }
            }
            if (closest.incoming != null && incoming) {
                for (ea in closest.incoming!!) {
                    val alt = D[closest]!! + 1
                    val efrom: Element? = ea!!.from
                    val knownDist = if (D.containsKey(efrom)) D[efrom]!!  else Int.MAX_VALUE
                    if (alt < knownDist) {
                        D[ea.from!!] = alt
                        previous[ea.from!!] = closest
                    }
                }
            }
        }
        // Example: A to B to C gives D {A:0, B:1, C:2} and previous {B:A, C:B}, so the route is
        // [A, B, C]. An unreached target, or a target equal to the source, gives an empty list.
        if (previous.containsKey(target) == false) {
            return ArrayList()
        }
        val route = ArrayList<Element>()
        var u: Element? = target
        while (previous.containsKey(u)) {
            route.add(0, u!!)
            u = previous[u]
        }
        // The source has no previous entry, so it is added explicitly at the front.
        route.add(0, src)
        return route
    }


    /**
     * Tries a path that uses incoming edges only; if none exists, tries outgoing edges only, so a
     * returned path never mixes directions.
     */
    fun calculateShortestPathDirected(src: Element, target: Element): List<Element> {
        val inroute = shortestPathByDirections(src, target, true, false)
        if (inroute.isEmpty()) {
            return shortestPathByDirections(src, target, false, true)
        }
        return inroute
    }

    /**
     * Maps both endpoints into this model and returns the attributes of the first association
     * matched by the like-type filter; several matches are reported, and none gives null.
     */
    fun getElementAssociationAttributesLike(assoc: SElementAssociation): MutableMap<String, String>? {
        val fromElement = getElement(assoc.from!!)
        val toElement = getElement(assoc.to!!)
        val typeFilter = TypeOfAssociationLikeFilter(assoc)

        val eaList = fromElement!!.fetchAssociationsTo(toElement!!, typeFilter)
        if (eaList.size > 0) {
            if(eaList.size > 1) {System.err.println("Unambiguous situation #1: "
                    + eaList)}
            return getAssocAttrs(eaList.get(0))
        }
        return null
    }

    /*
    our interest:
    what is the smallest element that contains
    this association??
     */
    fun getElementOrItsAncestor(to: Element): Element? {
        // Uses the element's own ancestor chain, so the result is the element here or its nearest
        // present ancestor, or null if even its top-level ancestor is missing.
        val eanc = getElementOrAncestor(to, to.fetchAncestorElementsWithoutRoot())
        return if (eanc == null) null else eanc.first
    }

    fun hasHighlightFor(element: Element): Boolean {
        return highlightElements.contains(element)
    }

    /**
     * Replaces the set; each element's topmost ancestor is found by walking up, and elements whose
     * topmost ancestor is not this root are mapped here by path and dropped if absent. A root
     * element cannot be passed, since its parent is null.
     */
    fun initializeHighlightElements(elements: MutableSet<Element>) {
        highlightElements = LinkedHashSet<Element>()
        for (e in elements) {
            var p = e.parent
            while (p!!.parent != null) {
                p = p.parent
            }
            // Comparing against rootNode by identity tells elements of this model apart from
            // elements of another model.
            if (p !== rootNode) {
                // element of another model
                val correspondingElement = getElement(e)
                if (correspondingElement != null) {
                    highlightElements.add(correspondingElement)
                }
            } else {
                highlightElements.add(e)
            }
        }
    }

    /**
     * Maps both endpoints into this model and returns the first association matching the type
     * filter; no match throws IndexOutOfBoundsException from eaList[0].
     */
    fun getElementAssociation(ea: SElementAssociation): SElementAssociation {
        val fromElement = getElement(ea.from!!)
        val toElement = getElement(ea.to!!)
        val typeFilter = TypeOfAssociationFilter(ea)

        val eaList = fromElement!!.fetchAssociationsTo(toElement!!, typeFilter)
        if (eaList.size > 1) {
            System.err.println("TODO warning many assocs matching to the given")
        }
        // Only the first match is returned when several associations pass the filter.
        return eaList[0]
    }

    fun getElementsOnLevel(level: Int): List<Element> {
        val x: MutableList<Element> = ArrayList()
        rootNode.fetchElementsByNameOnLevel("all", level, x, 0)
        return x
    }

    /**
     * Each top-level subtree is traversed separately, so a stop in one subtree is printed and the
     * next subtree is still counted.
     */
    override fun calculateDepCounts(depTypeCount: MutableMap<String, Int>) {
        for(child : Element? in rootNode.childNodes!!) {
            try {
                child!!.traverseElements(CalculateDepCountsVisitor(depTypeCount))
            } catch (traversingStopped: StoppedTraversingException) {
                traversingStopped.printStackTrace()
            }
        }
    }

    override fun calculateAttribute(mathOperation: MathOperation) {
        try {
            rootNode.traverseElements(CalculateAttributeVisitor(mathOperation))
        } catch (traversingStopped: StoppedTraversingException) {
            traversingStopped.printStackTrace()
        }
    }

    override fun findMatchingAllAttributeValues(searchKeyword : String, allowPartialMatch : Boolean) : MutableSet<Element> {
        val foundElements = HashSet<Element>()
        rootNode.findMatchingAllAttributeValues(searchKeyword, allowPartialMatch, foundElements)
        return foundElements
    }

    /**
     * Applied operations are kept as a ";"-separated list in the "_operations" attribute of
     * top-level nodes: "shrinkModel;flatten" contains "flatten", so that gives true.
     */
    override fun appliedOperations(op: String): Boolean {
        for (e in fetchMainNodes()) {
            if (e.elemAttrs != null) {
                if (e.elemAttrs!!.containsKey("_operations")) {
                    val ops = e.elemAttrs!!.get("_operations")
                    val operations = ops!!.split(";").dropLastWhile { it.isEmpty() }.toMutableList()
                    if (operations.contains(op)) {
                        return true
                    }
                    // Only the first top-level node carrying "_operations" is consulted; later
                    // nodes are not checked.
                    break
                }
            }
        }
        return false
    }

    /**
     * Appends the operation to the "_operations" attribute of every top-level node.
     */
    override fun addAppliedOperation(op: String) {
        // put them to nodes directly
        for (e in fetchMainNodes()) {
            e.extendAttribute("_operations",op)
        }
    }

    companion object {

        /**
         * Finds the expansion entry that covers path to with the highest detail value and returns
         * that value with its key, or null when no entry covers it.
         */
        fun getLevel(to: String, expandMap: Map<String, Int>): Pair<Int, String>? {
            var detail = Int.MIN_VALUE
            var key: String? = null
            for (e in expandMap.entries) {
                // for all elements under this expansion
                val keyPrefix = e.key + '/'
                // The appended slash limits matches to whole segments: "/ab" is not under "/a".
                // Example: {"/a":2, "/a/b":3} with "/a/b/c" gives (3, "/a/b"), while an equal
                // value later in the map does not replace the first.
                if (to.startsWith(keyPrefix) == true) {
                    if (e.value > detail) {
                        detail = e.value
                        key = e.key
                    }
                    continue
                }
                // this one is expanded to the correct depth level
                if (to == e.key && e.value > detail) {
                    detail = e.value
                    key = e.key
                }
            }
            // Int.MIN_VALUE marks that no entry matched.
            if (detail != Int.MIN_VALUE) {
                return Pair<Int, String>(detail, key!!)
            }
            // not under a provided prefix; this one is not expanded
            return null
        }

        /**
         * Collects all ancestors of the given elements, excluding the root, which is the only node
         * without a parent.
         */
        fun getAncestors(elemList: Collection<Element>): Collection<Element> {
            val elements = HashSet<Element>()
            val originalElements = HashSet(elemList)
            for (e in elemList) {
                var ancestorNode = e.parent
                while (ancestorNode != null && ancestorNode.parent != null) {
                    elements.add(ancestorNode)
                    ancestorNode = ancestorNode.parent
                }
            }
            // Elements that are themselves in the input are removed, so only added ancestors are
            // returned.
            elements.removeAll(originalElements)
            return elements
        }
    }

    /**
     * Visits each element when its parent is taken from the FIFO queue, so elements are visited
     * level by level and the root itself is never visited.
     */
    @Throws(StoppedTraversingException::class)
    fun traverseElementsBfs(tv: TraverseVisitor) {
        val q = LinkedBlockingQueue<Element?>()
        q.add(rootNode)
        while (!q.isEmpty()) {
            val current = q.remove()
            if (current!!.childNodes != null) {
                for (c in current.childNodes!!) {
                    tv.visit(c)
                    q.add(c)
                }
            }
        }
    }

    /**
     * The visitor is given the length of Element.shrinkSeparator and a shared counter; after the
     * walk, shrinkModel is recorded on the top-level nodes.
     */
    @Throws(StoppedTraversingException::class)
    fun shrinkModel() : Int {
        val counter = Counter(0)
        val separatorLength : Int = Element.shrinkSeparator.length
        traverseElementsBfs(ShrinkModelVisitor(separatorLength, counter))
        addAppliedOperation("shrinkModel")
        return counter.now()-1
    }

    /**
     * Writes this model to a byte array and reads it back, giving a deep copy of everything
     * reachable through non-transient fields; IOException or ClassNotFoundException reach the
     * caller.
     */
    @Throws(IOException::class, ClassNotFoundException::class)
    fun cloneModel() : ElementGraphModel {
        val bos = ByteArrayOutputStream()
        val oos = ObjectOutputStream(bos)
        oos.writeObject(this)
        val bais = ByteArrayInputStream(bos.toByteArray())
        val ois = ObjectInputStream(bais)
        return ois.readObject() as ElementGraphModel
    }

    /**
     * uses cache to remember elements
     */
    fun createOrGetElementFromPathUsingCache(elemPath: String, pathToElemMap: HashMap<String, Element?>): Element? {
        // A path seen before returns its cached element without touching the tree; new paths are
        // created or found and then cached.
        if(pathToElemMap.containsKey(elemPath)) {
            return pathToElemMap.get(elemPath)
        }
        val elem = createOrGetElementFromPath(elemPath)
        pathToElemMap.put(elemPath, elem)
        return elem
    }

    /**
     * Each top-level child merges its own child pairs, all of them sharing one counter.
     */
    @Throws(ObvanixEngineError::class)
    fun mergeChildPairs(mi: MergeInformation, counter: Counter) {
        if (rootNode.fetchChildNodesList() != null) {
            for (e in rootNode.fetchChildNodesList()!!) {
                e.mergeChildPairs(mi, counter);
            }
        }
    }


    // returns the value from the first main node having the attribute
    fun getRootNodeAttribute(attrName: String): String? {
        for (e in rootNode.childNodes!!) {
            if (e!!.containsAttribute(attrName)) {
                return e.fetchAttrValue(attrName);
            }
        }
        return null
    }


    /**
     * Maps the element into this model, which must succeed or the !! throws, and checks that
     * element and then its nearest ancestor of type ancType for the attribute.
     */
    fun elementOrItsAncestorOfTypeContainsAttribute(elementOfAnotherModel: Element, ancType : String, attrName: String): Boolean {
        val e = this.getElement(elementOfAnotherModel)
        if(e!!.containsAttribute(attrName)) {
            return true
        }
        val anc = e.fetchAncestorOfType(ancType)
        if (anc != null && anc.containsAttribute(attrName)) {
            return true
        }
        return false
    }

    /**
     * Breadth-first from the root, summing outgoing list sizes, so each association is counted
     * once at its source element, including any held by the root.
     */
    fun fetchDependencyCount(): Int {
        var count = 0
        val s = ArrayList<Element?>()
        s.add(rootNode)
        while (!s.isEmpty()) {
            val x = s.removeAt(0)
            if (x!!.outgoing != null) {
                count += x.outgoing!!.size
            }
            if (x!!.childNodes != null) {
                for (y in x.childNodes!!) {
                    s.add(y)
                }
            }
        }
        return count
    }


}
