/*
 * Models one node of a named tree that also carries an attribute map and directed associations to
 * other nodes. The associations are held as outgoing and incoming arrays of SElementAssociation.
 * Each association is listed in its source's outgoing and its target's incoming;
 * addDependency/addUser and removeDependency/removeUser each edit one side only, so callers update
 * both ends. Paths join names with "/" from the top down and stop below any ancestor whose
 * isRoot() is true. Most queries recurse depth-first over childNodes and fill a collection passed
 * in by the caller. Many of them poll Thread.interrupted() and throw to cancel long walks.
 * Structural edits (remove, merge, flatten, applyDetail) rewire parent links and association ends
 * together, so the tree and the association graph stay consistent.
 */
package obvanix.analyzerbase.data

import com.google.common.collect.HashMultiset
import com.google.common.collect.ImmutableMap
import com.google.common.collect.Lists
import java.io.Serializable
import java.util.Locale
import java.util.Stack
import java.util.StringTokenizer
import kotlin.math.floor
import obvanix.analyzerbase.filtering.DepSearchMode
import obvanix.analyzerbase.util.ArrayUtil
import obvanix.analyzerbase.util.Counter
import obvanix.analyzerbase.util.MapUtil
import obvanix.analyzerbase.util.MathUtil
import obvanix.analyzerbase.util.Util

/**
 * Element is an object for the elements on the tree.
 */
open class Element : Serializable {
    /**
     * Null means no children were ever added. isLeaf treats null and an empty list alike, but
     * several methods below test only for null. The list is created lazily by addChild and can be
     * reset to null by remove, applyDetail and flattenReduceLeafs.
     */
    var childNodes: MutableList<Element>? = null // children are stored as list
    /**
     * The value may be a Guava ImmutableMap (installed by addAttributeValue), a HashMap or a
     * LinkedHashMap. Code that wants to edit it either copies it first (fetchMutableAttributes,
     * mergeAttributes, removeAttributeInfo) or checks its class (addAttributes). The "type"
     * attribute normally lives in the separate type field instead.
     */
    var elemAttrs: MutableMap<String, String>? = null // eg. visibility

    /**
     * Associations whose source is this element, or null when there are none. The array is never
     * edited in place: adding or removing one installs a new array built by ElementHandlingUtils.
     */
    var outgoing: Array<SElementAssociation>? = null
    /**
     * Associations whose target is this element, kept by addUser/removeUser in the same
     * copy-on-change way as outgoing.
     */
    var incoming: Array<SElementAssociation>? = null

    /**
     * Type for element
     */
    var type: String? = null

    /**
     * Name for element
     */
    var name = ""
    /**
     * Set by addChild and cleared by removeChild/detachChild. It is null for the tree top and for
     * detached elements. Methods that walk to "the top without root" treat the element whose
     * parent is null as the root.
     */
    var parent: Element? = null

    /**
     * Path building (fetchPathAsList and friends) stops climbing at the first ancestor that
     * answers true, so that ancestor's name never appears in a path. Subclasses override this to
     * mark the model root.
     */
    open fun isRoot(): Boolean = false

    val isLeaf: Boolean
        get() = childNodes == null || childNodes!!.isEmpty()

    /**
     * Leaves the element unattached with an empty name; cloneDescendants uses it and then sets
     * parent and name by hand.
     */
    constructor()

    /**
     * Attaching goes through addChild, which also sets parent. There is no duplicate-name check,
     * so creating a second child with an existing name gives two same-named siblings, and
     * fetchChildByName then only ever finds the first. With a null parent nothing is attached, the
     * name stays empty, and only an error line is printed.
     */
    constructor(parent: Element?, n: String) {
        if (parent != null) {
            parent.addChild(this)
            name = n
        } else {
            System.err.println("error, parent null, new element " + buildPath())
        }
    }

    /**
     * Resolves a child whose single name stands for several path segments joined with
     * shrinkSeparator. elemNames is both input and output: on success the segments the child
     * absorbed are removed, so the caller's loop continues from the rest. Example: elemNames [a,
     * b, c] and a child named "a> b" consume a and b, leaving [c].
     */
    private fun fetchShrinkedChildByName(elemNames: MutableList<String>): Element? {
        var c: Element = this

        // start searching only if childnodes found
        if (c.childNodes != null) {
            val childNodes = c.childNodes!!
            // Go through children and match their name parts against the remaining names
            val okNodes = ArrayList<Element>()
            // Each child is tested on its own copy of elemNames, so a child that fails half-way
            // leaves the caller's list untouched for the next child.
            for (n in childNodes) {
                // First split the name by the shrink separator into parts
                val nodeNames = ArrayList<String>(elemNames)
                val nParts = (n.name)!!.split(shrinkSeparator.toRegex()).dropLastWhile {
                    it.isEmpty()
                }.toTypedArray()
                var found = true
                for (nodeName in nParts) {
                    if (nodeNames.isNotEmpty()) {
                        // Parts must match the head of the remaining names in order; the first
                        // mismatch rejects this child.
                        if (nodeNames[0] == nodeName) {
                            nodeNames.removeAt(0)
                        } else {
                            found = false
                            break
                        }
                    } else {
                        // ok, matched this far; keep as a partial match candidate
                        okNodes.add(n)
                    }
                }

                // Check if match found (we may still find more matching parents)
                if (okNodes.size == 0 && found) {
                    elemNames.clear()
                    elemNames.addAll(nodeNames)
                    c = n!!
                    return c
                }
            }

            // Ok, now we found only partial matches
            if (okNodes.size == 1) {
                // A partial match consumes every remaining name, so resolveUnshrinkedPath ends its
                // walk at the returned element.
                elemNames.clear()
                return okNodes[0]
            } else if (okNodes.size > 1) {
                elemNames.clear()

                // More than one parent now: select first and show error about rest
                System.err.println("Shrink paths ambiguity: selecting: " + okNodes[0]!!.buildPath())
                for (i in 1 until okNodes.size) System.err.println(
                    "Shrink paths ambiguity: discarding: " + okNodes[i]!!.buildPath()
                )
                return okNodes[0]
            }
        }

        // Null when there are no children or no child's parts fit; resolveUnshrinkedPath then
        // gives up on the whole path.
        return null
    }

    /**
     * Appends without checking for an existing same-named child. It also does not take e out of a
     * previous parent's list, which is why mergeChildElements calls detachChild before addChild.
     * The list starts with capacity 1 because most elements get few children.
     */
    fun addChild(e: Element) {
        if (childNodes == null) {
            childNodes = Lists.newArrayListWithExpectedSize(1)
            childNodes!!.add(e)
        } else {
            childNodes!!.add(e)
        }
        e.parent = this
    }

    /**
     * "type" is routed to the type field, and every other name goes through addAttributeValue.
     * That call installs a fresh immutable map and requires a non-null value.
     */
    fun addAttribute(name: String, value: String?) {
        if (name == TYPE) {
            this.type = value
        } else {
            addAttributeValue(name, value)
        }
    }

    /**
     * Resolves a relative path such as "a/b/c" one segment per level with exact name equality via
     * fetchChildElement, not the overridable nameEquals. It returns null as soon as a segment is
     * missing or a matched element has no children but path remains.
     */
    fun fetchDescendant(string: String): Element? {
        if (!string.contains("/")) {
            val e = fetchChildElement(string)
            return e
        }

        val pos = string.indexOf('/')
        val root = string.substring(0, pos)
        val e = fetchChildElement(root)
        if (e != null && e.childNodes != null) {
            val next = string.substring(pos + 1)
            val found = e.fetchDescendant(next)
            if (found != null) {
                return found
            }
        }
        return null
    }

    /**
     * Drops the association arrays across this subtree only. The elements at the other ends still
     * list the same associations in their own arrays.
     */
    fun clearDepsAway() {
        outgoing = null
        incoming = null

        // Delete at tree
        if (this.childNodes != null) {
            val elems = fetchChildNodesList()!!
            for (cE in elems) {
                cE.clearDepsAway()
            }
        }
    }

    /**
     * fetchPathAsList is leaf-first. Appending "" and reversing puts an empty first segment, so
     * the join starts with "/". Example: root > src > Main gives [Main, src], then [Main, src,
     * ""], then ["", src, Main], which joins to "/src/Main".
     */
    fun buildPath(): String {
        val a = fetchPathAsList()
        a.add("")
        a.reverse()
        return a.joinToString("/")
    }

    /**
     * The leading "/" is produced only when no top segments were trimmed (start == 0).
     */
    fun buildPartialPath(start: Int, end: Int): String {
        val a = fetchPathAsList(start, end)
        if (start == 0) {
            a.add("")
        }
        a.reverse()
        return a.joinToString("/")
    }

    /**
     * Leaf-first list of names, this element's own name first. It stops before the first ancestor
     * whose isRoot() is true; without such an ancestor, the topmost element's name is included.
     */
    fun fetchPathAsList(): ArrayList<String> {
        val a = ArrayList<String>()
        a.add(name)
        var p = parent
        while (p != null && !p.isRoot()) {
            a.add(p.name)
            p = p.parent
        }
        return a
    }

    /**
     * Trims the leaf-first list from both ends. With end > 0 the loop removes size - end entries
     * from the front (the deep end), keeping the `end` topmost names. With start > 0 it then
     * removes `start` names from the top. Example: /a/b/c/d gives [d, c, b, a]; end = 3 leaves [c,
     * b, a]; start = 1 leaves [c, b]; buildPartialPath(1, 3) then yields "b/c". start larger than
     * what remains throws IndexOutOfBoundsException.
     */
    fun fetchPathAsList(start: Int, end: Int): ArrayList<String> {
        val a = ArrayList<String>()
        a.add(name)
        var p = parent
        while (p != null && !p.isRoot()) {
            a.add(p.name)
            p = p.parent
        }

        if (end > 0) {
            for (i in a.size - 1 downTo end) {
                a.removeAt(0)
            }
        }

        if (start > 0) {
            for (i in 1..start) {
                a.removeAt(a.size - 1)
            }
        }

        return a
    }

    fun fetchPathAsReverseList(detail: Int): ArrayList<String> {
        // fetchDepth is used only as a capacity hint, but it dereferences parent, so this must not
        // be called on a detached element.
        val a = ArrayList<String>(fetchDepth())
        a.add(name)
        var p = parent
        while (p != null && !p.isRoot()) {
            a.add(p.name)
            p = p.parent
        }

        // remove parts in the beginning
        for (i in a.size - 1 downTo 0) {
            if (i < detail) {
                break
            }
            a.removeAt(0)
        }

        return a
    }

    open fun findDescendantsToLevel(
        string: String?, level: Int, output: ArrayList<Element>, depth: Int
    ) {
        // depth is the caller's layer count. After the increment, recursionNow counts the layers
        // collected so far including this one, and children are visited only while it stays below
        // level. Example: depth 0 and level 2 collect this element and its children, but no
        // grandchildren.
        var recursionNow = depth
        recursionNow++
        if (string == null) {
            output.add(this)
            if (childNodes != null && recursionNow < level) {
                for (e in fetchChildNodesList()!!) {
                    e.findDescendantsToLevel(null, level, output, recursionNow)
                }
            }
        } else if (!string.contains("/")) {
            // An empty last segment matches any name. In both branches a matched element brings
            // its subtree along, within the level limit.
            if (string == name || string.length == 0) {
                output.add(this)
            } else {
                return
            }

            // Make recursive iteration of children
            if (childNodes != null && recursionNow < level) {
                for (e in fetchChildNodesList()!!) {
                    e.findDescendantsToLevel(null, level, output, recursionNow)
                }
            }
        } else {
            // Path form: the first segment must be this element's name. When the rest has no
            // further slash, only children for which nameEquals(rest) holds are visited. When it
            // has more slashes, every child is visited and tests its own first segment.
            val splitted = string.split("/".toRegex()).dropLastWhile {
                it.isEmpty()
            }.toTypedArray()
            val root = splitted[0]
            val next = string.substring(string.indexOf("/") + 1)
            if (root == name) {
                if (childNodes != null) {
                    if (next.contains("/")) {
                        for (e in fetchChildNodesList()!!) {
                            e.findDescendantsToLevel(next, level, output, recursionNow)
                        }
                    } else {
                        for (e in fetchChildNodesList()!!) {
                            if (e.nameEquals(next)) {
                                e.findDescendantsToLevel(next, level, output, recursionNow)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are keyed by buildPath(), so two elements with the same path keep only the later one
     * in pre-order. Elements without an attribute map are skipped, but their children are still
     * searched.
     */
    open fun fetchElementsByAttribute(
        attrName: String, value: String, m: MutableMap<String, Any>
    ) {
        if (elemAttrs != null) {
            val v = elemAttrs!![attrName]
            if (v == value) {
                m[this.buildPath()] = this
            }
        }

        // Make recursive iteration of children
        if (childNodes != null) {
            for (r in fetchChildNodesList()!!) {
                r.fetchElementsByAttribute(attrName, value, m)
            }
        }
    }

    /**
     * Compares the type field, not a "type" entry of the attribute map. Results are keyed by path,
     * like fetchElementsByAttribute.
     */
    open fun fetchElementsByType(value: String, m: MutableMap<String, Any>) {
        if (type != null) {
            if (type == value) {
                m[this.buildPath()] = this
            }
        }

        // Make recursive iteration of children
        if (childNodes != null) {
            for (r in fetchChildNodesList()!!) {
                r.fetchElementsByType(value, m)
            }
        }
    }

    @Throws(InterruptedException::class)
    fun fetchElementsByAttributeMatching(
        attributeName: String,
        greater: Boolean,
        value: Float,
        filterElement: Element?,
        elements: MutableCollection<Element>
    ) {
        // Checked on entry to every element. Thread.interrupted() also clears the flag, so the
        // cancellation surfaces once as this exception.
        if (Thread.interrupted()) {
            throw InterruptedException("Canceled")
        }

        // The presence test goes through fetchAttribute, and the value is then read from elemAttrs
        // and parsed as a float. The comparison is strict: with greater = true and value 10,
        // "12.5" is added and "10" is not. Unparsable values are reported and skipped.
        if (fetchAttribute(attributeName) != null) {
            val s = elemAttrs!![attributeName]
            if (s != null) {
                // Convert value into float
                try {
                    val f = s.toFloat()
                    if (greater && (f > value)) {
                        elements.add(this)
                    } else if (!greater && (f < value)) {
                        elements.add(this)
                    }
                } catch (nfe: NumberFormatException) {
                    System.err.println(
                        "Could not parse value into float: $s (node: ${this.buildPath()}"
                    )
                }
            }
        }

        // Make recursive iteration of children
        if (childNodes != null) {
            // filterElement acts as a shape mask. A child is searched only when the mask has a
            // same-named child at the same position, and that mask child is passed down with it. A
            // null mask searches everything.
            for (child in fetchChildNodesList()!!) {
                if (filterElement == null) {
                    child.fetchElementsByAttributeMatching(attributeName, greater, value, null, elements)
                } else {
                    // Select right filterchild and make the recursive call there
                    val filterChild = filterElement.fetchChildByName(child.name)
                    if (filterChild != null) {
                        child.fetchElementsByAttributeMatching(attributeName, greater, value, filterChild, elements)
                    }
                }
            }
        }
    }

    /**
     * Pre-order search using nameEquals, so a subclass override changes what counts as a match.
     */
    open fun fetchElementsByName(n: String, r: MutableCollection<Element>) {
        if (nameEquals(n)) {
            r.add(this)
        }

        // Make recursive iteration of children
        if (childNodes != null) {
            for (e in fetchChildNodesList()!!) {
                e.fetchElementsByName(n, r)
            }
        }
    }

    fun findDescendants(string: String?, output: MutableList<Element>) {
        // Paths must be relative: a leading "/" is rejected with a NullPointerException before any
        // matching.
        if (string != null && string.startsWith("/")) {
            throw NullPointerException()
        }
        // Same walk as findDescendantsToLevel without the level limit, and the final segment is
        // compared with plain == instead of nameEquals. Example: on an element named "src", the
        // path "src/main" visits only children named "main", and each of them adds itself and its
        // whole subtree.
        if (string == null) {
            output.add(this)
            if (childNodes != null) {
                for (e in fetchChildNodesList()!!) {
                    e.findDescendants(null, output)
                }
            }
        } else if (!string.contains("/")) {
            if (string == name || string == "") {
                output.add(this)
            } else {
                return
            }

            // Make recursive iteration of children
            if (childNodes != null) {
                for (e in fetchChildNodesList()!!) {
                    e.findDescendants(null, output)
                }
            }
        } else {
            val splitted = string.split("/".toRegex()).dropLastWhile {
                it.isEmpty()
            }.toTypedArray()
            val root = splitted[0]
            val next = string.substring(string.indexOf("/") + 1)
            if (root == name) {
                if (childNodes != null) {
                    if (next.contains("/")) {
                        for (e in fetchChildNodesList()!!) {
                            e.findDescendants(next, output)
                        }
                    } else {
                        for (e in fetchChildNodesList()!!) {
                            if (e.name == next) {
                                e.findDescendants(next, output)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Union of attribute keys over the subtree. The type field is not a key, so "type" appears
     * only if some map holds it directly.
     */
    fun fetchAttributeNames(aNames: MutableSet<String>) {
        if (this.elemAttrs != null) {
            aNames.addAll(this.elemAttrs!!.keys)
        }

        // Make recursive iteration of children
        if (this.childNodes != null) {
            for (e in fetchChildNodesList()!!) {
                e.fetchAttributeNames(aNames)
            }
        }
    }

    /**
     * tmE is the element at the same position in a parallel tree, found by child names. Its keys
     * are used only where this element has no attribute map at all. Once the parallel tree lacks a
     * child name, the rest of that branch continues with null.
     */
    fun fetchAttributeNames(aNames: MutableSet<String>, tmE: Element?) {
        if (this.elemAttrs != null) {
            aNames.addAll(this.elemAttrs!!.keys)
        } else if (tmE != null) {
            // Tree matching: Check tree match node elemAttrs
            if (tmE.elemAttrs != null) {
                aNames.addAll(tmE.elemAttrs!!.keys)
            }
        }

        // Make recursive iteration of children
        if (this.childNodes != null) {
            for (e in fetchChildNodesList()!!) {
                var tmChild: Element? = null
                if (tmE != null) {
                    tmChild = tmE.fetchChildByName(e.name)
                }
                e.fetchAttributeNames(aNames, tmChild)
            }
        }
    }


    /**
     * Reads outgoing arrays only, so an association whose two ends both lie in the subtree
     * contributes its type once. Blank types are skipped.
     */
    fun fetchAssociationTypes(aNames: MutableSet<String>) {
        if (outgoing != null) {
            for (ea in outgoing!!) {
                if (!ea.type.isBlank()) {
                    aNames.add(ea.type)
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
     * The test is applied to the children of each non-leaf element, so the element this is called
     * on is never tested itself. Names are lowercased with the default locale but namePart is not,
     * so callers pass a lowercase fragment.
     */
    fun findWithPartialNameMatch(namePart: String, output: ArrayList<Element>) {
        if (childNodes != null) {
            filterElementsByContainInName(namePart, output)
            fetchChildNodesList()!!.forEach {
                it.findWithPartialNameMatch(namePart, output)
            }
        }
    }

    /**
     * Same walk as findWithPartialNameMatch with an ends-with test; postfix is likewise not
     * lowercased here.
     */
    fun findPartialNameEndsWith(postfix: String, output: ArrayList<Element>) {
        if (childNodes != null) {
            filterElementsByPostfixInName(postfix, output)
            fetchChildNodesList()!!.forEach {
                it.findPartialNameEndsWith(postfix, output)
            }
        }
    }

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
     * Counts this element plus all its descendants, so a leaf gives 1.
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
     * The name "type" is answered from the type field, and any other name from the map. The result
     * is null when the map or the key is missing.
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
     * For "type", both the type field and any "type" map entry are added, so one element can
     * contribute two values. Values are gathered over the whole subtree without removing
     * duplicates.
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
                out.add(elemAttrs!![aName]!!)
            }
        }
        if (childNodes != null) {
            for (e in fetchChildNodesList()!!) {
                e.fetchAttributeValues(aName, out)
            }
        }
    }

    fun fetchAttributeNames(): Collection<String> {
        // Returns the map's key view, not a copy; with an immutable map that view cannot be
        // modified.
        return if (elemAttrs != null) {
            elemAttrs!!.keys
        } else ArrayList()
    }

    /**
     * Absolute paths (via buildPath) of the direct children only.
     */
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
     * @param requestedId  -> this can be for instance: ui/Nutrition/art_name
     */
    fun createOrGetElement(requestedId: String?, recursionLevel: Int): Element {
        // requestedId must not be null. A leading "/" is reported and stripped, and recursionLevel
        // serves only the high-recursion warning. Existing children are followed with nameEquals.
        // At the first missing segment, createElementChain builds the whole remaining id under the
        // current element. Example: under an element whose child "ui" exists without "Nutrition",
        // "ui/Nutrition/art_name" creates Nutrition and art_name under ui.
        var id = requestedId!!
        if (id.startsWith("/")) {
            System.err.println("Invalid id: $id")
            id = id.substring(1)
        }
        if (recursionLevel > 100) {
            System.err.println("Warning: recursion very high, constructing $id")
        }
        if (!id.contains("/")) {
            val child = fetchChildByName(id)
            return child ?: Element(this, id)
        }
        val pos = id.indexOf('/', 0)
        val root = id.substring(0, pos)
        if (childNodes == null) {
            return createElementChain(id)
        }
        val child = fetchChildByName(root)
        if (child != null) {
            val e = child.createOrGetElement(id.substring(pos + 1), recursionLevel + 1)
            if (e != null) return e
        }
        return createElementChain(id)
    }

    /**
     * Always creates new elements, even where same-named children exist. An empty middle segment,
     * as in "a//b", creates a child with an empty name; trailing empty segments are dropped.
     */
    fun createElementChain(id: String): Element {
        var current: Element = this
        // Trailing empty segments are dropped, as with Java's String.split
        for (n in id.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
            current = Element(current, n)
        }
        return current
    }

    /**
     * Same walk as createOrGetElement, but the Boolean reports whether anything was created. A
     * leading "/" throws instead of being stripped. Example: "a/b" with an existing a and no b
     * returns (new b, true).
     */
    fun createOrGetElement2(id: String): Pair<Element, Boolean> {
        if (id.startsWith("/")) {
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
     * Updates only this source side. Each addition copies the whole array, so the cost grows with
     * the number of outgoing associations. The target's incoming list is updated separately
     * through addUser.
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

    /**
     * Target-side counterpart of addDependency, with the same copy-on-add behavior.
     */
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
     * Appends each element's direct children before descending into them, and excludes the element
     * itself. Example: a with children b and c, where b has d, gives [b, c, d].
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
        // Pre-order: the element's own path is tested before its children's.
        if (filter.filter(this)) out.add(this.buildPath())
        if (childNodes != null) {
            for (e in fetchChildNodesList()!!) {
                e.traverseNodes(out, filter)
            }
        }
    }

    /**
     * Breadth-first, using a list as a queue (removeAt(0)), and including this element. Keys are
     * paths, so a later element with the same path overwrites an earlier one.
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

    /**
     * Returns the live list, not a copy. Callers that remove children while iterating copy it
     * first, as remove and removeIfMatches do.
     */
    fun fetchChildNodesList(): MutableList<Element>? {
        return if (childNodes != null) childNodes else null
    }

    /**
     * Returns the element that follows this subtree in pre-order: the next sibling, or else the
     * nearest ancestor's next sibling. The result is null at the top. The parent must have a
     * children list.
     */
    fun fetchNextSiblingRecursive(): Element? {
        if (parent == null) return null
        val c = ArrayList(parent!!.fetchChildNodesList()!!)
        val i = c.indexOf(this) + 1
        return if (i < c.size) {
            c[i]
        } else parent!!.fetchNextSiblingRecursive()
    }

    /**
     * True when any element follows this subtree in pre-order, the same question
     * fetchNextSiblingRecursive answers with the element. The position is found by identity (===).
     */
    fun hasSiblingRecursive(): Boolean {
        if (parent == null) return false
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
     * Order matters: the element is first detached from its parent (which must exist). Then each
     * association is dropped from the array at its other end, and the whole subtree below is
     * dismantled. Afterwards every descendant has lost its association arrays and its children
     * list.
     */
    fun remove() {
        parent!!.removeChild(this)
        if (outgoing != null) {
            for (ea in outgoing!!) {
                ea.to!!.removeUser(ea)
            }
            outgoing = null
        }
        if (incoming != null) {
            for (ea in incoming!!) {
                ea.from!!.removeDependency(ea)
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

    /**
     * The same cleanup as remove without detaching from the parent, because the parent is itself
     * being dismantled.
     */
    private fun removeButLeave() {
        if (outgoing != null) {
            for (ea in outgoing!!) {
                ea.to!!.removeUser(ea)
            }
            outgoing = null
        }
        if (incoming != null) {
            for (ea in incoming!!) {
                ea.from!!.removeDependency(ea)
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

    /**
     * A null argument is ignored. The children list must exist, and list removal uses equals,
     * which Element does not override here.
     */
    fun removeChild(element: Element?) {
        if (element != null) {
            childNodes!!.remove(element)
            element.parent = null
        }
    }

    /**
     * Edits only this element's outgoing array; the target's incoming entry is handled by
     * removeUser.
     */
    fun removeDependency(sElementAssociation: SElementAssociation) {
        if (outgoing != null) {
            outgoing = ElementHandlingUtils.removeFromArrayEA(outgoing!!, sElementAssociation)
        }
    }

    /**
     * Edits only this element's incoming array; the source's outgoing entry is handled by
     * removeDependency.
     */
    fun removeUser(sElementAssociation: SElementAssociation) {
        if (incoming != null) {
            incoming = ElementHandlingUtils.removeFromArrayEA(incoming!!, sElementAssociation)
        }
    }

    /**
     * Linear scan returning the first child accepted by nameEquals. Subclass overrides of
     * nameEquals change lookups across the whole class.
     */
    fun fetchChildByName(n: String?): Element? {
        if (childNodes == null) return null
        for (e in childNodes!!) {
            if (e.nameEquals(n)) {
                return e
            }
        }
        return null
    }

    /**
     * Like fetchChildByName but with plain string equality, ignoring any nameEquals override.
     */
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
        // Null equals null, so typeEquals("") is true only for an empty-string type, never for a
        // null one.
        if (type == null && s == null) return true
        if (type == null) return false
        return if (s == null) false else type == s
    }

    fun fetchChildCount(): Int {
        return if (childNodes == null) 0 else childNodes!!.size
    }


    /**
     * Structural equality of the name trees, ignoring attributes, associations and child order.
     * Null and empty child lists count as different. Duplicate sibling names collapse in the name
     * sets, and only the first same-named child is compared. Example: children {a, b} and {b, a}
     * are equal when their subtrees are.
     */
    fun compareTo(e2: Element): Boolean {
        if (this.childNodes == null && e2.childNodes != null) {
            return false
        }
        if (this.childNodes != null && e2.childNodes == null) {
            return false
        }
        if (this.childNodes == null && e2.childNodes == null) {
            return true
        }

        val names1 = HashSet<String>()
        val names2 = HashSet<String>()
        for (c1 in this.fetchChildNodesList()!!) {
            names1.add(c1.name)
        }
        for (c2 in e2.fetchChildNodesList()!!) {
            names2.add(c2.name)
        }

        if (names1 == names2) {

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
     * Sums outgoing arrays over the subtree, so an association between two elements of the subtree
     * is counted once.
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
     * Looks only at outgoing arrays in the subtree; incoming associations never make this true.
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
     * Only this element, in either direction; descendants are not consulted.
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

    fun applyAttributeAtLevel(
        level: Int,
        attrName: String,
        attrVal: String,
        currentLevel: Int,
        overwrite: Boolean
    ) {
        // currentLevel is this element's distance from the starting element, so a call with
        // currentLevel 0 and level 1 sets the attribute on the starting element's children. The
        // descent stops at the target level.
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
     * With overwrite false, an existing value is kept. containsAttribute answers "type" from the
     * type field, so this also works for type.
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

    fun containsAttribute(attrName: String): Boolean {
        if (attrName == "type") {
            return type != null;
        } else {
            return if (elemAttrs != null) elemAttrs!!.containsKey(attrName) else false;
        }
    }

    fun findDescendantsOfLevel(level: Int, output: MutableList<String>) {
        // level 1 collects the children's paths, level 2 the grandchildren's, and so on; 0 or
        // below collects nothing.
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
        // The keyword is a slash-separated filter consumed one segment per level, and an empty
        // segment matches any name. Matching is against the elementName argument; recursive calls
        // pass the child's own name. Example: "src/main" matches elementName "src", its children
        // are checked against "main", and below that the empty rest matches everything until the
        // depth limit.
        var p = keyword
        var rest = ""
        if (p.contains("/")) {
            val pos = p.indexOf('/')
            rest = p.substring(pos + 1)
            p = p.substring(0, pos)
        }
        if (p == elementName || p == "") {
            // Mirrors the matched element into the tree under parentElement, reusing a same-named
            // child there when present. parentElement must therefore be non-null.
            var n = parentElement!!.fetchChildByName(this.name)
            if (n == null) {
                n = parentElement.createChild(this.name)
            }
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
        // Same keyword walk as processRules, but each matched element is registered in newModel
        // via createOrGetElement, and the depth limit comes from depthRule.depth().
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

    fun fetchElementsByAttribute(attrCheck: AttributeRestriction, e: ArrayList<Element>) {
        // Only elements that already have an attribute map are tested, even when the restriction
        // names "type" (which fetchAttribute reads from the field). Elements without a map never
        // reach checkAttribute.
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

    fun fetchTypesOfLevel(lev: Int, currentLevel: Int, types: MutableSet<String>) {
        // Call with currentLevel 0 to collect the types of elements exactly lev levels below the
        // start. Branches stop once they are deeper than lev.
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

    fun fetchTypesOfCurrentLeafNodes(h: MutableSet<String>) {
        // Reads the "type" entry of the attribute map rather than the type field. Only leaves
        // whose map carries that key contribute.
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
        freezeDepsLevel: Boolean,
        attributeNames: Set<String>,
        useDepthRule: Boolean,
        currentDepth: Int,
        elementName: String,
        newModelParent: Element
    ) {
        // Keyword splitting works as in processRules: this level's segment goes to p, and the
        // remainder goes to the children.
        var p = keyword
        var rest = ""
        if (p.contains("/")) {
            val pos = p.indexOf('/')
            rest = p.substring(pos + 1)
            p = p.substring(0, pos)
        }

        if (Thread.interrupted()) {
            throw InterruptedException("Interrupted")
        }

        if (p == elementName || p == "") {
            // Mirrors the matched name under newModelParent, reusing an existing child.
            // Non-matching elements and their subtrees are skipped entirely. There is no depth
            // limit in this walk.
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
                        freezeDepsLevel,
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
        // Stops beyond the detail level and at elements already in `elements`. Otherwise it makes
        // a copy under parentInNewModel and records the pair (total-model element, copy) in
        // totalModelToNewModelMap.
        if (recurseLevel > detailLevel) {
            return
        } else if (elements.contains(this)) {
            return
            //already added
        } else {
            val thisElementAbstracted = parentInNewModel.createOrGetElement(name, 0)
            abstracted.add(thisElementAbstracted)
            // globalParent is the total-model counterpart of this element's parent, so the name
            // lookup yields this element's counterpart. Without one, the branch is abandoned after
            // its copy was already created.
            val globalElement = globalParent.fetchChildByName(name)
            if (globalElement == null) {
                System.err.println("Null pointer with globalElement searchAssociations2_initNodesOnly ${buildPath()}")
                return
            }
            totalModelToNewModelMap[globalElement] = thisElementAbstracted
            // Children are visited only if they would still be within the detail level. Example:
            // detailLevel 2 reached at recurseLevel 1 copies this element and its children, then
            // stops.
            if (recurseLevel + 1 > detailLevel) {
                return
            } else {
                if (Thread.interrupted()) {
                    throw InterruptedException("Interrupted")
                }
                var isParentWithChildrenSeparatelyAvailable = false
                if (childNodes != null) {
                    // When ElementHandlingUtils.containsChildInList reports a child of this
                    // element in elemList, the children are not descended into from here.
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

    private fun pathEqualsWith(a: Element, depth: Int): Boolean {
        // Both lists run nearest ancestor first, excluding the topmost element, with the element
        // itself appended last. The first `depth` entries are compared by name, position by
        // position.
        val otherPath = a.fetchAncestorElementsWithoutRoot()
        val ownPath = fetchAncestorElementsWithoutRoot()
        otherPath.add(a)
        ownPath.add(this)
        var i = 0
        while (i < otherPath.size && i < depth && i < ownPath.size) {
            if (!otherPath[i].nameEquals(ownPath[i].name)) {
                return false
            }
            i++
        }
        return true
    }

    private fun equalsOrIsChildOf(elem: Element): Boolean {
        // True when this is elem itself or any of its ancestors is elem (by identity), i.e. this
        // lies within elem's subtree.
        return if (this === elem) {
            true
        } else if (this.parent == null) {
            false
        } else {
            this.parent!!.equalsOrIsChildOf(elem)
        }
    }

    /**
     * Creates a new chain from list[startFrom] onward and returns its deepest element. It returns
     * this when startFrom is at or past the end of the list.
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
        // Walks the subtree and offers each incoming association to filterDependencies, which
        // copies accepted ones into newModel. A non-root fromE limits the sources to elements
        // inside fromE's subtree.
        if (incoming != null) {
            for (ea in incoming!!) {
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
        // Outgoing counterpart of iterateDependenciesIncoming: targets must lie inside toE's
        // subtree unless toE is a root.
        if (outgoing != null) {
            for (ea in outgoing!!) {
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
        // Collects outgoing associations, skipping those whose target lies inside notToE; a null
        // notToE skips nothing. With immediateOnly, only this element's own associations are
        // taken.
        if (outgoing != null) {
            for (ea in outgoing!!) {
                if (notToE != null) {
                    if (notToE.isRoot()) continue
                    if (ea.to!!.equalsOrIsChildOf(notToE)) continue
                }
                output.add(ea);
            }
        }

        if (!immediateOnly) {
            if (childNodes != null) {
                for (child in childNodes!!) {
                    child.iterateDependenciesOutgoing(notToE, output, false)
                }
            }
        }
    }


    /**
     * iterated holds the sources already expanded, so each element is walked at most once per call
     * chain and cycles in the association graph terminate.
     */
    fun iterateDependenciesIncomingRecursive(newModel: ElementGraphModel, fromE: Element,
                                             attributeName: String, attributeValue: String, exact: Boolean,
                                             matches: List<MatchObject> , fromattr: AttributeRestriction, toattr: AttributeRestriction,
                                             iterated: MutableSet<Element> ) {
        // Only associations that are copied into newModel are followed further.
        // filterDependencies returns true once it has copied one, so the walk continues through
        // every copied edge and stops at the rejected ones.
        incoming?.forEach { ea ->
            var deleted = false
            // A root fromE accepts any source.
            if (fromE.isRoot() || ea.from!!.equalsOrIsChildOf(fromE)) {
                deleted = filterDependencies(newModel, attributeName, attributeValue, exact, fromattr, toattr, ea)
            }
            if (deleted) {
                if (!iterated.contains(ea.from!!)) {
                    iterated.add(ea.from!!)
                    ea.from!!.iterateDependenciesIncomingRecursive(newModel, fromE, attributeName, attributeValue, exact, matches, fromattr, toattr, iterated)
                }
            }
        }
    }

    fun iterateDependenciesOutgoingRecursive(newModel: ElementGraphModel, toE: Element,
                                             attributeName: String, attributeValue: String, exact: Boolean,
                                             matches: List<MatchObject> , fromattr: AttributeRestriction, toattr: AttributeRestriction,
                                             iterated: MutableSet<Element> ) {
        // Forward-walking mirror of iterateDependenciesIncomingRecursive: it follows the targets
        // of copied associations and records them in iterated.
        outgoing?.forEach { ea ->
            var deleted = false
            if (toE.isRoot() || ea.to!!.equalsOrIsChildOf(toE)) {
                deleted = filterDependencies(newModel, attributeName, attributeValue, exact, fromattr, toattr, ea)
            }
            if (deleted) {
                if (!iterated.contains(ea.to!!)) {
                    iterated.add(ea.to!!)
                    ea.to!!.iterateDependenciesOutgoingRecursive(newModel, toE, attributeName, attributeValue, exact, matches, fromattr, toattr, iterated)
                }
            }
        }
    }

    /**
     * Applies three gates, then copies. First, an optional association filter: "type" compares
     * ea.type; other names look up assocAttrs, using equality when exact is set and a substring
     * test otherwise; a null attributeValue only requires the key. Then come optional restrictions
     * on the source and target attributes. Example: name "kind", value "call", exact false accepts
     * "callback" and rejects a missing key.
     */
    private fun filterDependencies(newModel: ElementGraphModel, attributeName: String?, attributeValue: String?,
                                   exact: Boolean, fromattr: AttributeRestriction?, toattr: AttributeRestriction?,
                                   ea: SElementAssociation) : Boolean{
        if (attributeName != null) {
            attributeValue?.let {
                if (attributeName == "type") {
                    if (ea.type != attributeValue) return false
                } else {
                    val depAttrs = ea.assocAttrs ?: return false
                    val v: String? = depAttrs[attributeName]
                    if (v == null || exact && v != attributeValue
                            || !exact && !v.contains(attributeValue))
                        return false
                }
            } ?: run {
                val depAttrs = ea.assocAttrs ?: return false
                val v: String? = depAttrs[attributeName]
                if (v == null) {
                    return false
                }
            }
        }
        fromattr?.let{
            // The endpoint's value is inherited from the nearest ancestor with a non-empty value,
            // so restrictions set on a file also cover the elements inside it.
            var value : String? = ea.from!!.fetchAttributeOrDeriveFromParent(fromattr.name)
            if (!fromattr.checkAttribute(value)) {
                return false
            }
        }
        toattr?.let{
            var value : String? = ea.to!!.fetchAttributeOrDeriveFromParent(toattr.name)
            if (!toattr.checkAttribute(value)) {
                return false
            }
        }
        // Both ends are mapped into newModel, and the association is copied with its attributes
        // and type. When both ends map to the same element, no association is made and only a line
        // is printed, but the result is still true.
        val createdFrom: Element = newModel.createOrGetElement(ea.from!!)
        val createdTo: Element = newModel.createOrGetElement(ea.to!!)
        if (createdFrom != createdTo) {
            newModel.createAssociation(createdFrom, createdTo, ea.assocAttrs, ea.fetchType())
        } else {
            print("Self loop creation " + ea.from!!.buildPath())
        }
        return true
    }

    @Throws(InterruptedException::class)
    fun fetchElementsByAttribute(attributeName: String, allowedValues: List<String>,
                                 comparator: AttrValueComparator,
                                 elements: MutableSet<Element>, sr: SearchResult, tmElem: Element?) {
        // The element's own map is used when it has the key. Otherwise the parallel tmElem's map
        // is consulted. tmElem's children are looked up by name for the recursion, and the
        // interrupt check runs after the subtree is done.
        if ((elemAttrs == null) || !elemAttrs!!.containsKey(attributeName)) {
            tmElem?.let { tmElement ->
                tmElement.elemAttrs?.let {
                    checkAttrs(attributeName,allowedValues,comparator,elements,sr,it)
                }
            }
        } else {
            elemAttrs?.let {
                checkAttrs(attributeName,allowedValues,comparator,elements,sr,it)
            }
        }
        if (childNodes != null) fetchChildNodesList()!!.forEach { n ->
            n.fetchElementsByAttribute(attributeName, allowedValues, comparator, elements, sr, tmElem?.fetchChildByName(n.name))
        }
        if (Thread.interrupted()) throw InterruptedException("Interrupted")
    }



    private fun checkAttrs(attributeName: String, allowedValues: List<String>,
                           comparator: AttrValueComparator,
                           elements: MutableSet<Element>, sr: SearchResult, attrs : MutableMap<String,String>) {
        // A single empty allowed value accepts the element without comparing
        if (allowedValues.size == 1 && allowedValues[0] == "") {
            elements.add(this)
        } else {
            val v = attrs.get(attributeName)
            for (allowed: String in allowedValues) {
                if (v != null && comparator.attrValueMatches(v,allowed)) {
                    sr.addSearchMatch(MatchObject(buildPath(), allowed,
                            attributeName, v, MatchType.ElementAttributeMatch, this))
                    elements.add(this)
                    break
                }
            }
        }
    }


    @Throws(InterruptedException::class)
    fun fetchElementsByAttribute(attributeName: String, allowedValue: String,
                                             comparator: AttrValueComparator,
                                             elements: MutableSet<Element>, sr: SearchResult, tmElem: Element?) {
        // For "type", a non-null tmElem supplies the type even when that type is null, replacing
        // the element's own. Other names use the element's own value, and fall back to tmElem's
        // map only when the own map lacks the key or is missing.
        if (attributeName.equals("type")) {
            var t: String? = type
            tmElem?.let {
                t= tmElem.type
            }
            checkAttrWithComparator(attributeName, allowedValue, comparator, elements, sr, t)
        } else if (elemAttrs != null) {
            elemAttrs!![attributeName]?.let { value ->
                checkAttrWithComparator(attributeName, allowedValue, comparator, elements, sr, value)
            } ?: tmElem?.let {tmElement ->
                checkAttrWithComparatorFromMap(attributeName, allowedValue, comparator, elements, sr, tmElement.elemAttrs)
            }
        } else {
            tmElem?.let { tmElement ->
                checkAttrWithComparatorFromMap(attributeName, allowedValue, comparator, elements, sr, tmElement.elemAttrs)
            }
        }
        if (childNodes != null) fetchChildNodesList()!!.forEach { n ->
            var tmChild:Element? = null
            tmElem?.let{tmElement ->
                tmChild =tmElement.fetchChildByName(n.name)
            }
            n.fetchElementsByAttribute(attributeName, allowedValue, comparator, elements, sr, tmChild)
        }
        if (Thread.interrupted()) throw InterruptedException("Interrupted")
    }

    private fun checkAttrWithComparator(attributeName: String, allowedValue: String,
                                        comparator: AttrValueComparator,
                                        elements: MutableSet<Element>, sr: SearchResult, v : String?) {
        // An empty allowed value adds every element that reaches this check as an
        // ElementContainsAttributeMatch, without looking at v, which may be null.
        if (allowedValue.isEmpty()) {
            sr.addSearchMatch(MatchObject(buildPath(), allowedValue, attributeName, v,
                    MatchType.ElementContainsAttributeMatch, this))
            elements.add(this)
        } else {
            if (v != null && comparator.attrValueMatches(v,allowedValue)) {
                sr.addSearchMatch(MatchObject(buildPath(), allowedValue, attributeName, v,
                        MatchType.ElementAttributeMatch, this))
                elements.add(this)
            }
        }
    }

    fun checkAttrWithComparatorFromMap(attributeName: String, allowedValue: String,
                                                   comparator: AttrValueComparator, elements : MutableSet<Element>,
                                                   sr: SearchResult, attrs : MutableMap<String,String>?) {
        // With an empty allowed value the element is added even if attrs lacks the key. For a
        // non-empty value, a null map returns without adding anything.
        if (allowedValue.isEmpty()) {
            sr.addSearchMatch(MatchObject(buildPath(), allowedValue, attributeName, "",
                    MatchType.ElementContainsAttributeMatch, this))
            elements.add(this)
        } else {
            var v : String? = (attrs?:return)[attributeName]
            if (v != null && comparator.attrValueMatches(v,allowedValue)) {
                sr.addSearchMatch(MatchObject(buildPath(), allowedValue, attributeName, v,
                        MatchType.ElementAttributeMatch, this))
                elements.add(this)
            }
        }
    }

    fun checkAttr(attributeName: String, kw: String,
                  checker: (String) -> Boolean, elements: MutableSet<Element>, sr: SearchResult, v: String?) {
        // Records a match only when the value exists and the caller's checker accepts it; kw is
        // stored as the matched keyword.
        if (v != null && checker(v)) {
            sr.addSearchMatch(MatchObject(buildPath(), kw, attributeName, v,
                    MatchType.ElementAttributeMatch, this))
            elements.add(this)
        }
    }

    fun checkAttrFromMap(attributeName: String, pattern: String,
                         checker: (String) -> Boolean, elements: MutableSet<Element>,
                         sr: SearchResult, attrs : MutableMap<String,String>?) {
        // Map-based form of checkAttr: a null map returns at once, and a missing key adds nothing.
        var v : String? = (attrs?:return)[attributeName]
        if (v != null && checker(v)) {
            sr.addSearchMatch(MatchObject(buildPath(), pattern, attributeName, v,
                    MatchType.ElementAttributeMatch, this))
            elements.add(this)
        }
    }

    @Throws(InterruptedException::class)
    fun fetchElementsByAttributeWithBlackList(attributeName: String,
                                              allowedValues: List<String>,
                                              blacklist: List<String>,
                                              comparator: AttrValueComparator,
                                              elements: MutableSet<Element>,
                                              removed: MutableSet<Element>,
                                              sr: SearchResult, tmElem: Element?) {
        // The element's own map takes precedence, and tmElem's map is used only when the element
        // has none. Elements with neither map end up in neither output set.
        if (elemAttrs != null) {
            checkAttrsWithBlacklist(attributeName, allowedValues, blacklist, comparator, elements, removed, sr, elemAttrs!!)
        } else {
            tmElem?.let { tmElement ->
                tmElement.elemAttrs?.let {
                    checkAttrsWithBlacklist(attributeName, allowedValues, blacklist, comparator, elements, removed, sr, it)
                }
            }
        }
        if (childNodes != null) fetchChildNodesList()!!.forEach { n ->
            var tmChild: Element? = null
            tmElem?.let { tmElement ->
                tmChild = tmElement.fetchChildByName(n.name)
            }
            n.fetchElementsByAttributeWithBlackList(attributeName, allowedValues, blacklist, comparator, elements, removed, sr, tmChild)
        }
        if (Thread.interrupted()) throw InterruptedException("Interrupted")
    }

    @Throws(InterruptedException::class)
    private fun checkAttrsWithBlacklist(attributeName: String, allowedValues: List<String>,
                                        blacklist: List<String>, comparator: AttrValueComparator,
                                        elements: MutableSet<Element>,
                                        removed: MutableSet<Element>, sr: SearchResult,
                                        attrs: MutableMap<String, String>) {
        // A value matching an allowed entry is accepted unless the value itself is in the
        // blacklist (exact list membership, not the comparator). An element whose map lacks the
        // key is accepted outright. Anything not accepted goes to `removed`. Example: allowed
        // ["x"], blacklist ["x"], value "x" ends up in removed.
        var v = attrs[attributeName]
        var added = false
        v?.let { value ->
            for (allowedValue in allowedValues) {
                if (comparator.attrValueMatches(value, allowedValue)) {
                    if (!blacklist.contains(value)) {
                        elements.add(this)
                        sr.addSearchMatch(MatchObject(buildPath(), allowedValue,
                                attributeName, value, MatchType.ElementAttributeMatch, this))
                        added = true
                        break
                    }
                }
            }
        } ?: run {
            elements.add(this)
            added = true
        }
        if (!added) {
            removed.add(this)
        }
        if (Thread.interrupted()) throw InterruptedException("Interrupted")
    }

    @Throws(InterruptedException::class)
    fun fetchElementsByAttributeBlacklist(attributeName: String,
                                          blacklist: List<String>,
                                          comparator: AttrValueComparator,
                                          newElements: MutableSet<Element>,
                                          removed: MutableSet<Element>, tmElem: Element?) {

        if (elemAttrs != null) {
            // Reuses the private checkAttrs with the blacklist as its value list. removed is
            // passed as the match set and newElements as the other set, so blacklisted values go
            // to removed and other present values go to newElements. Elements lacking the
            // attribute go to neither.
            elemAttrs?.let { checkAttrs(attributeName, blacklist, comparator, removed, newElements, it) }
        } else {
            tmElem?.let { tmElement ->
                tmElement.elemAttrs?.let { tmElementAttrs ->
                    checkAttrs(attributeName, blacklist, comparator, removed, newElements, tmElementAttrs)
                }
            }
        }
        if (childNodes != null) fetchChildNodesList()!!.forEach { n ->
            var tmChild: Element? = null
            tmElem?.let { tmElement ->
                tmChild = tmElement.fetchChildByName(n.name)
            }
            n.fetchElementsByAttributeBlacklist(attributeName, blacklist, comparator, newElements, removed, tmChild)
        }
        if (Thread.interrupted()) throw InterruptedException("Interrupted")
    }

    private fun checkAttrs(attributeName: String, valueList: List<String>, comparator: AttrValueComparator,
                           elements: MutableSet<Element>, otherElements: MutableSet<Element>,
                           attrs : MutableMap<String,String>) {

        // The first listed value the comparator accepts puts the element in `elements`. Having the
        // attribute without any match puts it in otherElements, and a missing attribute adds it
        // nowhere.
        var v = attrs[attributeName]
        v?.let { value ->
            valueList.forEach { listedValue ->
                if (comparator.attrValueMatches(value, listedValue)) {
                    elements.add(this)
                    return@checkAttrs
                }
            }
            otherElements.add(this)
        }
    }

    open fun createRecursively(totalModelNode: Element?, thisModel: ElementGraphModel, output: ElementGraphModel) {
        // Copies this subtree into output, taking associations from the parallel totalModelNode
        // instead of this element. Only associations whose target is present in thisModel are
        // copied, and only their type, not assocAttrs. totalModelNode must be non-null; a child
        // without a same-named counterpart fails in the recursive call.
        val created = output.createOrGetElement(this)
        totalModelNode!!.outgoing?.forEach { assoc ->
            val e = thisModel.getElement(assoc.to!!)
            if (e != null) {
                val createdTarget = output.createOrGetElement(assoc.to!!)
                val ea: SElementAssociation = SElementAssociation(created, createdTarget, assoc.type)
                ea.initElems()
            }
        }
        if (childNodes != null) fetchChildNodesList()!!.forEach { n ->
            val totalModelNodeC = totalModelNode.fetchChildByName(n.name)
            n.createRecursively(totalModelNodeC, thisModel, output)
        }
    }

    @Throws(StoppedTraversingException::class)
    open fun traverseElements(tv : TraverseVisitor) {
        // Iterative depth-first walk with a stack. Children are pushed in order and popped in
        // reverse, so siblings are visited last-to-first. A visitor can stop the walk early by
        // throwing StoppedTraversingException, as findSiblingElementByNameUnder does.
        var s: Stack<Element> = Stack()
        s.add(this)
        while (!s.isEmpty()) {
            if (Thread.interrupted()) throw StoppedTraversingException("Interrupted")
            var x: Element = s.pop()
            tv.visit(x)
            x.childNodes?.forEach { y ->
                s.add(y)
            }
        }
    }


    /** Visits this element and descends into the children only when the visitor returns true */
    @Throws(StoppedTraversingException::class)
    fun traverseElementsConditionally(tv: ConditionalTraverseVisitor) {
        // Pre-order in child order. The interrupt check comes after the subtree, so a cancel is
        // noticed on the way back up.
        if (tv.visit(this)) {
            childNodes?.let { for (n in it) n.traverseElementsConditionally(tv) }
        }
        if (Thread.interrupted()) throw StoppedTraversingException("Interrupted")
    }

    /** Like traverseElementsConditionally, walking the matching elements of the total model alongside */
    fun traverseElementsConditionallyWithTotalModel(tv: ConditionalTraverseWithTotalElementVisitor, totalElem: Element) {
        // Every child must have a same-named counterpart under totalElem, otherwise the !! below
        // throws. StoppedTraversingException can escape on interrupt even though it is not
        // declared here.
        if (tv.visit(this, totalElem)) {
            childNodes?.let {
                for (n in it) {
                    val element = totalElem.fetchChildByName(n.name)!!
                    n.traverseElementsConditionallyWithTotalModel(tv, element)
                }
            }
        }
        if (Thread.interrupted()) throw StoppedTraversingException("Interrupted")
    }

    @Throws(StoppedTraversingException::class)
    open fun traverseElementsLevel(tv: TraverseVisitor, levelNow: Int, levelTarget: Int) {
        // Only elements exactly at levelTarget are visited; levelNow is this element's level in
        // the caller's counting. Elements above the target are only passed through, and branches
        // ending above the target produce no visits.
        if (levelNow == levelTarget) { tv.visit(this); return }
        childNodes?.let { for (n in it) n.traverseElementsLevel(tv, levelNow + 1, levelTarget) }
        if (Thread.interrupted()) throw StoppedTraversingException("Interrupted")
    }

    @Throws(StoppedTraversingException::class)
    open fun traverseElements(tElement: Element?, tv: TwoModelsTraversing) {
        // tElement is this element's counterpart and must be non-null at every visited element; a
        // child whose name is missing under the counterpart fails in the child's call.
        tv.visit(this, tElement!!)
        childNodes?.let {
            for (n in it) {
                val tcElement = tElement.fetchChildByName(n.name)
                n.traverseElements(tcElement, tv)
            }
        }
        if (Thread.interrupted()) throw StoppedTraversingException("Interrupted")
    }

    /** Number of ancestors above this element */
    fun fetchLevel(): Int {
        // Counts every ancestor including the root, so a direct child of the top has level 1.
        // Example: b in root/a/b has level 2.
        var level = 0
        var e = parent
        while (e != null) {
            level++
            e = e.parent
        }
        return level
    }

    /** Update the containment hierarchy wrt applied detail level */
    fun applyDetail(currentDepth: Int, depth: Int, newLeafs: MutableCollection<Element>) {
        // First correct children: Destroy associations & create new associations
        val outg = outgoing
        // Each end of the association is lifted to its ancestor at level `depth`;
        // fetchParentOfLevel gives null for shallower elements, which keeps that end as it is. If
        // either end moved and the two ends did not meet, a replacement association is created and
        // the old one removed. Example: depth 2 lifts /x/y/z to /x/y, so /x/y/z → /x/w becomes
        // /x/y → /x/w.
        if (outg != null) for (a in outg) {
            var fromD = a.from!!.fetchParentOfLevel(depth) ?: a.from
            var toD = a.to!!.fetchParentOfLevel(depth) ?: a.to
            if ((fromD !== a.from || toD !== a.to) && fromD !== toD) {
                val newAssoc = SElementAssociation(fromD!!, toD!!, a.type, a.assocAttrs)
                newAssoc.initElems()
                a.remove()
            }
        }
        // At or past the cut, the same lifting is applied to all outgoing associations of the
        // subtree, this element's included, before the children are dropped and the element is
        // reported as a new leaf.
        if (currentDepth >= depth) {
            // No more hierarchy allowed
            val e = ArrayList<SElementAssociation>()
            fetchOutgAssociationsFromDescendants(e)
            for (a in e) {
                var fromD = a.from!!.fetchParentOfLevel(depth) ?: a.from
                var toD = a.to!!.fetchParentOfLevel(depth) ?: a.to
                if ((fromD !== a.from || toD !== a.to) && fromD !== toD) {
                    val newAssoc = SElementAssociation(fromD!!, toD!!, a.type, a.assocAttrs)
                    newAssoc.initElems()
                    a.remove()
                }
            }
            childNodes = null
            newLeafs.add(this)
        } else {
            // Step down
            childNodes?.apply {
                for (e in fetchChildNodesList()!!) {
                    e.applyDetail(currentDepth + 1, depth, newLeafs)
                }
            }
            // Above the cut, an element left without children after the recursion also counts as a
            // leaf.
            if (childNodes == null || childNodes!!.isEmpty()) {
                newLeafs.add(this)
            }
        }
    }

    internal fun fetchParentOfLevel(depth: Int): Element? {
        // Returns the ancestor at the absolute level `depth`, this element when it is already at
        // that level, or null when it is shallower. Example: level 4 and depth 2 give the
        // grandparent.
        val myDepth = fetchLevel()
        val difference = myDepth - depth
        return if (difference > 0)
            fetchParentBehindLevels(difference)
        else if (difference < 0)
            null
        else this
    }

    private fun fetchParentBehindLevels(difference: Int): Element =
            if (difference > 0 && parent != null) parent!!.fetchParentBehindLevels(difference - 1)
            else {
                if (parent == null) System.err.println("Invalid state: parent null")
                this
            }

    private fun fetchOutgAssociationsFromDescendants(assocs: MutableList<SElementAssociation>) {
        // Includes this element's own associations. The contains check keeps each association
        // once, at the cost of a linear scan per addition.
        if (outgoing != null) for (ea in outgoing!!) { if (!assocs.contains(ea)) assocs.add(ea) }
        if (childNodes != null) for (e in fetchChildNodesList()!!) e.fetchOutgAssociationsFromDescendants(assocs)
    }

    fun fetchSubsetAttributeValueSetOf(attrName: String, level: Int, tm: ElementGraphModel,
                                       tmParent: Element?,
                                       values: MutableSet<String>, currentLevel: Int) {
        // level 0 means every level; otherwise only elements at exactly `level` contribute, with
        // currentLevel counting from the caller's start.
        if (currentLevel > level && level != 0) return
        if (currentLevel == level || level == 0) { // Add these
            // "type" is matched case-insensitively here. The counterpart in the parallel tree is
            // used only when the own type is null or the own map is missing, and a present map
            // that lacks the key does not fall back. tmParent must be non-null whenever a fallback
            // or a descent happens.
            if (attrName.equals("type", false)) {
                if (type != null) {
                    values.add(type!!) // Prefer direct attribute, might have updated (not good but still)
                } else { // If not, then see if can find it from tmParent
                    val tmCounterpart = tmParent!!.fetchChildByName(name)
                    tmCounterpart!!.type?.let {
                        values.add(it)
                    }
                }
            } else if (elemAttrs != null) {
                val v = elemAttrs!![attrName]
                v?.let { values.add(it) }
            } else { // See if can find it from tmParent
                val tmCounterpart = tmParent!!.fetchChildByName(name)
                if (tmCounterpart!!.elemAttrs != null) {
                    val v = tmCounterpart.elemAttrs!![attrName]
                    v?.let { values.add(it) }
                }
            }
        }
        childNodes?.apply {
            for (e in fetchChildNodesList()!!) {
                // The counterpart of this element becomes the parent lookup point for its
                // children.
                val tmCounterpart = tmParent!!.fetchChildByName(name) // Update parent for the next child
                e.fetchSubsetAttributeValueSetOf(attrName, level, tm, tmCounterpart, values, (currentLevel + 1))
            }
        }
    }

    fun fetchMaxDepth(curDepth: Int): Int {
        // Returns the deepest level in the subtree, counting this element as curDepth. Example: a
        // → b → c called with 0 on a gives 2. A non-null but empty children list also returns
        // curDepth.
        if (childNodes == null) return curDepth
        var depth = 0
        for (e in childNodes!!) depth = maxOf(e.fetchMaxDepth(curDepth + 1), depth)
        return if (depth == 0) curDepth else depth
    }

    /**
     * Used by fetchChildByName and most searches, so subclasses can change name matching in one
     * place.
     */
    open fun nameEquals(name: String?) = this.name == name;

    /** Recursively traverses all outgoing associations
     * @return false if traversing cancelled, true if whole model was traversed
     */
    fun traverseEA(tv: ElementAssociationVisitor): Boolean {
        // A false from the visitor propagates up through every recursive call, ending the whole
        // walk and not just the current branch.
        outgoing?.apply {
            for (ea in this) { if (!tv.visit(ea)) return false }
        }
        childNodes?.apply {
            for (e in fetchChildNodesList()!!) { if (!e.traverseEA(tv)) return false }
        }
        return true
    }

    /** Recursively traverses all outgoing and incoming associations
     * @return false if traversing cancelled, true if whole model was traversed
     */
    fun traverseEAIncAlso(tv: ElementAssociationVisitor): Boolean {
        // An association whose ends both lie in the subtree is visited twice, once from each end.
        outgoing?.apply {
            for (ea in this) { if (!tv.visit(ea)) return false }
        }
        incoming?.apply {
            for (ea in this) { if (!tv.visit(ea)) return false }
        }
        childNodes?.apply {
            for (e in fetchChildNodesList()!!) { if (!e.traverseEAIncAlso(tv)) return false }
        }
        return true
    }

    fun fetchAncestorElementNamesWithoutRoot(): List<String> {
        // Nearest ancestor first. It stops below the element whose parent is null, whether or not
        // that element overrides isRoot.
        val output = ArrayList<String>()
        var p = parent
        while (p != null && p.parent != null) {
            output.add(p.name)
            p = p.parent
        }
        return output
    }

    fun fetchAncestorElementsWithoutRoot(): MutableList<Element> {
        // Same range and order as fetchAncestorElementNamesWithoutRoot, returning the elements
        // themselves.
        val output = ArrayList<Element>()
        var p = parent
        while (p != null && p.parent != null) {
            output.add(p)
            p = p.parent
        }
        return output
    }

    fun containsAncestor(anc: Element): Boolean {
        // Searches the same range as fetchAncestorElementsWithoutRoot. It is therefore false for
        // the topmost element and for this element itself.
        var p = parent
        while (p != null && p.parent != null) {
            if (anc === p) return true
            p = p.parent
        }
        return false
    }

    fun addAttributeValue(name: String, v: String?) {
        // Every write installs a new immutable map; an existing map is copied first, so maps
        // handed out earlier are left unchanged. A null value fails at v!!. Names other than
        // "type" land here, and "type" too when called directly.
        if (elemAttrs == null) run { elemAttrs = ImmutableMap.of(name, v!!) }
        else run {
            val m = elemAttrs!!.toMutableMap()
            m[name] = v!!
            elemAttrs = ImmutableMap.copyOf(m)
        }
    }

    fun fetchDescendantsRecursive(l: MutableCollection<Element>) {
        // Adds each element's direct children before their descendants, like fetchElements.
        // Example: b(c(g)), e(f) gives [b, e, c, g, f].
        childNodes?.let {
            it.forEach { x -> l.add(x) }
            it.forEach { it.fetchDescendantsRecursive(l) }
        }
    }

    fun fetchDescendants(l: MutableCollection<Element>) {
        // True breadth-first order using a list as a queue. Example: b(c(g)), e(f) gives [b, e, c,
        // f, g], which differs from fetchDescendantsRecursive.
        val s = ArrayList<Element>()
        childNodes?.apply {
            for (c in this) {
                s.add(c)
                l.add(c)
            }
            while (s.isNotEmpty()) {
                val x = s.removeAt(0)
                x.childNodes?.apply {
                    for (y in this) {
                        l.add(y)
                        s.add(y)
                    }
                }
            }
        }
    }

    @Throws(InterruptedException::class)
    fun fetchDescendantsAndCreate(e: Element) {
        childNodes?.apply {
            for (c in this) {
                // Mirrors the subtree's names under e, reusing existing elements; the 1 passed is
                // only the recursion level for the warning. The interrupt check runs after each
                // subtree.
                val newChild = e.createOrGetElement(c.name, 1)
                c.fetchDescendantsAndCreate(newChild)
            }
        }
        if (Thread.interrupted()) throw InterruptedException("Cancelled")
    }

    fun fetchOutgoingAssociationsOfDescendants(
            to: List<Element>,
            assocs: MutableList<SElementAssociation>,
            allowDescendantsTo: Boolean,
            tester: (SElementAssociation) -> Boolean) {
        // Without allowDescendantsTo, only associations whose target is in the list are taken.
        // With it, exact targets are always taken, and targets inside a listed element are taken
        // when tester accepts them, once per listed ancestor that contains them. Nested list
        // entries can therefore add the same association more than once.
        outgoing?.apply {
            for (a in this) {
                if (!allowDescendantsTo) {
                    if (to.contains(a.to)) assocs.add(a)
                } else {
                    if (to.contains(a.to)) {
                        assocs.add(a)
                    }
                    for (toElem in to) {
                        if (a.to!!.isDescendantOf(toElem)) {
                            if (tester(a)) assocs.add(a)
                        }
                    }
                }
            }
        }
        childNodes?.forEach { c -> c.fetchOutgoingAssociationsOfDescendants(to, assocs, allowDescendantsTo, tester) }
    }

    /**
     * Appends outgoing associations of the whole subtree, this element's first, with no filtering.
     */
    fun fetchOutgoingAssociationsRecursive(assocs: MutableList<SElementAssociation>) {
        outgoing?.apply { assocs.addAll(this) }
        childNodes?.forEach { c -> c.fetchOutgoingAssociationsRecursive(assocs) }
    }

    /**
     * @param anc suspect if ancestor
     * @return true if this element is descendant in model hierarchy of given anc argument
     */
    fun isDescendantOf(anc: Element): Boolean {
        // Strict: an element is not its own descendant. The walk goes all the way up, including
        // the root.
        if (this === anc) return false
        var p = parent
        while (p != null) {
            if (p === anc) return true
            p = p.parent
        }
        return false
    }

    fun copyAssociationsFrom(r: Element, elementGraphModel: ElementGraphModel,
                             initLater: MutableList<SElementAssociation>) {
        // Associations are only constructed here and queued in initLater for the caller to
        // complete. Targets are resolved through elementGraphModel.getElement and skipped when
        // absent, and self loops are skipped. Attributes are copied into a new mutable map.
        r.outgoing?.forEach { a ->
            val e = elementGraphModel.getElement(a.to!!) ?: return@forEach
            if (this !== e) initLater.add(SElementAssociation(this, e, a.type, a.assocAttrs?.toMutableMap()))
        }
        // Children are paired with r's same-named children; unpaired children are skipped with
        // their subtrees.
        childNodes?.forEach { c -> r.fetchChildByName(c.name)?.let { c.copyAssociationsFrom(it, elementGraphModel, initLater) } }
    }

    fun copyAssociationsFromOutIn(r: Element, elementGraphModel: ElementGraphModel,
                                  initLater: MutableList<SElementAssociation>,
                                  removeLater: MutableSet<SElementAssociation>) {
        // Each outgoing end is resolved in elementGraphModel by its ancestor chain. Associations
        // that would point at this element or into its subtree are skipped. The new association is
        // queued in initLater, and the original is queued in removeLater.
        r.outgoing?.forEach { a ->
            if (a.from != null && a.to != null) {
                val e = elementGraphModel.getElement(a.to!!.fetchElementWithAncestors())
                if (this !== e && !e.containsAncestor(this)) {
                    val ea = SElementAssociation(this, e, a.type, a.assocAttrs)
                    removeLater.add(a)
                    initLater.add(ea)
                }
            }
        }
        // Incoming associations are re-created the same way, with the source resolved by its
        // ancestor chain. Their originals are not queued for removal.
        r.incoming?.forEach { a ->
            if (a.from != null) {
                val e = elementGraphModel.getElement(a.from!!.fetchElementWithAncestors())
                if (this !== e && !e.containsAncestor(this)) {
                    val ea = SElementAssociation(e, this, a.type, a.assocAttrs)
                    initLater.add(ea)
                }
            }
        }
    }

    /**
     * This element first, then ancestors nearest first, excluding the topmost element;
     * copyAssociationsFromOutIn resolves elements by this chain.
     */
    private fun fetchElementWithAncestors(): List<Element> {
        val output = ArrayList<Element>()
        output.add(this)
        var p = parent
        while (p != null && p.parent != null) {
            output.add(p)
            p = p.parent
        }
        return output
    }

    /**
     * Unlike fetchAttribute, "type" is matched case-insensitively here.
     */
    fun fetchAttrValue(attrName: String): String?
            = if (attrName.equals("type", false)) type else elemAttrs?.get(attrName)


    fun fetchAttributeOrDeriveFromParent(a: String): String? {
        // An empty string counts as missing. The walk climbs until an ancestor has a non-empty
        // value and returns the topmost element's value, possibly null or empty, when none does.
        val v = fetchAttribute(a)
        if (v.isNullOrEmpty() && parent != null)
            return parent!!.fetchAttributeOrDeriveFromParent(a)
        return v
    }

    fun fetchAncestorWithAttribute(a: String): Element? {
        // Returns the nearest element (this one included) with a non-empty value for the
        // attribute, or null when none has one.
        val v = fetchAttribute(a)
        if (v.isNullOrEmpty() && parent != null)
            return parent!!.fetchAncestorWithAttribute(a)
        if (!v.isNullOrEmpty()) return this
        return null
    }

    fun hasOutgoingAssociations(): Boolean {
        // True for the element's own outgoing associations, or for a descendant's association
        // whose target lies outside this subtree (see hasOutgoingAssociationsRecursive).
        val immediate = !outgoing.isNullOrEmpty()
        if (immediate) return true
        childNodes?.forEach { child -> if (child.hasOutgoingAssociationsRecursive(this)) return true }
        return immediate
    }

    fun hasIncomingAssociations(): Boolean {
        // Incoming mirror of hasOutgoingAssociations: own incoming, or a descendant's incoming
        // from outside this subtree.
        val immediate = hasIncomingImmediateAssociations()
        if (immediate) return true
        childNodes?.forEach { child -> if (child.hasIncomingAssociationsRecursive(this)) return true }
        return immediate
    }

    fun hasIncomingImmediateAssociations(): Boolean {
        return !incoming.isNullOrEmpty()
    }

    fun hasIncomingAssociationsRecursive(scope: Element): Boolean {
        // An association counts when its source does not have scope among its ancestors, so a
        // source equal to scope itself counts. If scope is the topmost element, every association
        // counts, since the ancestor lists exclude it.
        val immediate = hasIncomingImmediateAssociations()
        if (immediate) {
            incoming?.forEach{ inc ->
                val from = inc.from!!
                if (!from.fetchAncestorElementsWithoutRoot().contains(scope)) return true
            }
        }
        childNodes?.forEach {child -> if (child.hasIncomingAssociationsRecursive(scope)) return true }
        return false
    }

    fun hasOutgoingAssociationsRecursive(scope: Element): Boolean {
        // Outgoing mirror of hasIncomingAssociationsRecursive: a target counts when scope is not
        // among its ancestors.
        val immediate = !outgoing.isNullOrEmpty()
        if (immediate) {
            outgoing?.forEach { ea ->
                val to = ea.to!!
                if (!to.fetchAncestorElementsWithoutRoot().contains(scope)) return true
            }
        }
        childNodes?.forEach { child -> if (child.hasOutgoingAssociationsRecursive(scope)) return true }
        return false
    }

    fun isAssociatedTo(e: Element): Boolean {
        // True when this subtree has an outgoing association to e or to anything inside e; the
        // tester accepts every association.
        val toList = mutableListOf(e)
        val assocs = mutableListOf<SElementAssociation>()
        fetchOutgoingAssociationsOfDescendants(toList, assocs, true, { true })
        return assocs.size > 0
    }

    fun hasType() = !type.isNullOrEmpty()

    open fun fetchElementsByNameIgnoreCase(searchedName: String, r: ArrayList<Element>) {
        // Case-insensitive, pre-order, and independent of any nameEquals override.
        if (name.equals(searchedName, true)) r.add(this)
        childNodes?.forEach { e -> e.fetchElementsByNameIgnoreCase(searchedName, r) }
    }

    internal fun addAttributes(attributes: Map<String, String>?) {
        if (attributes != null) {
            // A Guava immutable map is copied, merged and replaced by a new immutable map.
            // Otherwise the map is merged in place, and a HashMap is created when none exists.
            // Incoming keys overwrite existing ones.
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
        // Replaces the map with a copy of attributes. A null or empty argument leaves the current
        // map untouched rather than clearing it.
        if (attributes != null && !attributes.isEmpty())
            elemAttrs = java.util.HashMap(attributes)
    }

    fun createChild(name: String) : Element {
        return Element(this, name)
    }

    internal fun equalsAttributes(e: Element): Boolean {
        // Map equality by content. Null equals only null, so an empty map and a missing map count
        // as different.
        if (elemAttrs != null && e.elemAttrs != null)
            return elemAttrs == e.elemAttrs
        if (elemAttrs != null)
            return false
        if (e.elemAttrs != null)
            return false
        return true
    }

    fun removeIfNotAncestorOrEquals(preserve: List<Element>) {
        // Keeps the preserved elements with their whole subtrees and the ancestors needed to reach
        // them, and removes everything else through remove(). The children are iterated on a copy
        // because remove() edits this element's list.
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
                val childNodesCopy = ArrayList<Element>(fetchChildNodesList())
                for (child in childNodesCopy) {
                    child.removeIfNotAncestorOrEquals(preserve)
                }
            }
        }
    }

    fun recurseWithPartialPath(path : String): Element? {
        // Finds the first element anywhere below that matches the path's first segment and whose
        // children then match the rest consecutively. Example: "b/c" searched from a root not
        // named b finds b at any depth, then its child c. When the first segment matches but the
        // rest fails, deeper elements of the same name under it are not tried.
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
        outgoing?.forEach { ea -> run {
            //if "to" exists in this model, then clone association as well.
            val to = ea.to!!
            val e = thisModel.getElement(to)
            if (e != null) {
                val createdTarget = output.createOrGetElement(ea.to!!)
                val ea2 = SElementAssociation(created, createdTarget, ea.type)
                ea2.initElems()
            }
        } }
        if (childNodes != null) fetchChildNodesList()!!.forEach { c -> run {
            c.createRecursively(thisModel, output)
        }}
    }

    fun fetchAncestor(): Element? {
        // Returns the ancestor directly below the topmost element, i.e. the top-level branch this
        // element sits in. Example: z in root/x/y/z gives x. The result is null for the topmost
        // element and its direct children.
        var p = parent
        var output : Element? = null
        while (p != null) {
            if (p.parent == null) return output
            output = p
            p = p.parent
        }
        return null
    }

    private fun fetchAncestorOfLevelUncached(level: Int): Element? {
        // Walks up level differences from fetchLevel; when already at or above `level`, this
        // element is returned.
        val x = fetchLevel()
        var ancestor : Element? = this
        var delta = x - level
        while (delta > 0) {
            ancestor = ancestor!!.parent
            delta--
        }
        return ancestor
    }

    fun fetchAncestorOfLevelCached(level: Int, cache: MutableMap<Int, Element>? = null): Element? {
        // Without a cache it delegates to the uncached walk. The key mixes level and this
        // element's hashCode into one Int, and a hit returns the stored ancestor without walking.
        if (cache == null) return fetchAncestorOfLevelUncached(level)
        var h = 17
        h = 31 * h + level
        h = 31 * h + hashCode()
        if (cache.containsKey(h)) return cache[h]
        val x = fetchLevel()
        var ancestor : Element = this
        var delta = x - level
        while (delta > 0) {
            ancestor = ancestor.parent!!
            delta--
        }
        cache[h] = ancestor
        return ancestor
    }

    fun initializeAttributes(): MutableMap<String,String> {
        // Replaces any existing map, dropping its attributes, with an empty insertion-ordered map,
        // and returns it for the caller to fill.
        val attrs = java.util.LinkedHashMap<String,String>()
        elemAttrs = attrs
        return attrs
    }

    fun deriveAttributeFromChildren(name: String) {
        // The map is created first, so the containsKey check below can run even on an element that
        // had no attributes.
        if (elemAttrs == null) {
            elemAttrs = com.google.common.collect.Maps.newHashMap()
        }
        if (childNodes != null) {
            // Builds the set union of this element's value and its direct children's values, each
            // split on ";". Example: own "a;b" and children "b" and "c;d" give {a, b, c, d}. The
            // set is unordered, so the joined order is not fixed. Leaves get only the empty map.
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
        // A matching element is removed with its whole subtree, so its children are not visited.
        // Otherwise children are checked on a copy of the list, since removal edits it.
        if (elemAttrs != null && elemAttrs!!.containsKey(attr)) {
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
        // The element itself is removed when its map lacks the key or it has no map at all.
        // Recursion continues only below elements that keep the attribute.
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

    fun fetchAssociationsTo(target: Element, tester: (SElementAssociation) -> Boolean): List<SElementAssociation> {
        // Only this element's own outgoing associations whose target is target by identity and
        // that the tester accepts; descendants are not searched.
        val eas = mutableListOf<SElementAssociation>()
        outgoing?.forEach { ea -> if (ea.to === target && tester(ea)) eas.add(ea) }
        return eas
    }

    fun fetchElementsByNameOnLevel(n: String, level: Int, x: MutableList<Element>, i: Int) {
        // i is this element's level in the caller's counting. Children are collected when they sit
        // at `level`, so a call with i 0 and level 1 checks the direct children. The name "all"
        // accepts every child.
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
        // At the target level, collects children that have children and the attribute
        // filetype=directory. path is the caller-built path of this element, so a call with "" and
        // i 0 yields "/name" entries.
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
        // "type" is compared against the type field and other names against the map; a missing
        // value is never equal.
        when (aname) {
              "type" -> if (type != null && type == aval) return true
              else -> if (elemAttrs != null && elemAttrs!!.containsKey(aname) && elemAttrs!![aname] == aval) return true
        }
        return false
    }


    // Collects leaf elements that have no incoming (withoutIncoming == true) or no outgoing (withoutIncoming == false) associations
    open fun findLeafsWithoutEdges(withoutIncoming: Boolean, out: MutableList<Element>) {
        // Only elements with a null children list are tested. An element whose list exists but is
        // empty is neither tested nor descended into.
        if (childNodes != null) {
            for (e in childNodes!!) {
                e.findLeafsWithoutEdges(withoutIncoming, out)
            }
        } else if (withoutIncoming) {
            if (incoming != null && incoming!!.isNotEmpty()) return
            out.add(this)
        } else {
            if (outgoing != null && outgoing!!.isNotEmpty()) return
            out.add(this)
        }
    }

    internal fun initializeAttributesFrom(x: Element) {
        // Shares x's map instance instead of copying it, so in-place edits through addAttributes
        // on one element also show on the other.
        elemAttrs = x.elemAttrs
        type = x.type
    }

    /**
     * Removes the level below `flatten`: at the element whose children sit at that level (current
     * + 1 == flatten), each non-file child is replaced by its own children. Example: /a with
     * children b (holding x and y) and file f ends with children x, y, f. current must be this
     * element's level in the same counting as flatten.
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
                // A null type is not in ignoreTypes, so untyped children are flattened too. A
                // non-file child without children simply disappears, though its associations are
                // still moved.
                if (!ignoreTypes.contains(c.type)) {
                    if (c.childNodes != null) {
                        var origPathOfParent: String? =  c.fetchAttribute("orig_path")
                        // Grandchildren record where they came from; an existing orig_path on the
                        // child is extended so that repeated flattening keeps the first location.
                        if (origPathOfParent == null) origPathOfParent = c.buildPath()

                        for(cc in c.childNodes!!) {
                            cc.addAttributeValue("orig_path", origPathOfParent+'/'+cc.name)
                            targetElems.add(cc)

                        }
                    }

                    if (c.outgoing != null) {
                        for (ea in c.outgoing!!) {
                            // A target inside this subtree would leave an association within the
                            // subtree after moving, so it is queued for removal.
                            if(ea.to!!.isDescendantOf(this)){
                                // Would be a link from the element to the element itself
                                removeEas.add(ea)
                            } else {
                                // The association object itself is retargeted. The far end keeps
                                // its own list entry, and this element takes the entry over below.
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

            for(entry in elemsByName.entries){
                val value = entry.value
                if(value.size>1){
                    val names = HashMultiset.create<String>()
                    for (a in value){
                        // Clashing names become "x (parent b)". This runs before parents are
                        // reassigned below, so a.parent still names the old child level.
                        val newName = a.name+" (parent "+a.parent!!.name+")"
                        names.add(newName)
                        a.name= newName

                        if(names.count(newName)>1){
                            System.err.println("ERROR: OVERLAPPING NAMES AFTER FLATTEN")
                        }
                    }
                }
            }


            for (e in targetElems) {
                e.parent = this
            }



            // Moved grandchildren come first, followed by the file children that were kept.
            this.childNodes = Lists.newArrayListWithExpectedSize(targetElems.size + ignoreElems.size)
            for (targetElem in targetElems) {
                childNodes!!.add(targetElem)
            }
            for (ignoreElem in ignoreElems) {
                childNodes!!.add(ignoreElem)
            }

            if (movedIncomingEas.isNotEmpty()) {
                this.incoming = ArrayUtil.extend(movedIncomingEas, incoming ?: arrayOf())
            }
            if (movedOutgoingEas.isNotEmpty()) {
                this.outgoing = ArrayUtil.extend(movedOutgoingEas, outgoing ?: arrayOf())
            }

            // Internal associations are removed only after the arrays have been rebuilt.
            for(toBeRemoved in removeEas){
                toBeRemoved.remove()
            }

        } else {
            for (c in childNodes!!) {
                c.flattenLevel(flatten, current + 1)
            }
        }
    }


    fun flattenReduceLeafs(detail: Int, i: Int) {
        if (outgoing != null) {
            for (ea in this.outgoing!!) {
                // Any target deeper than detail is lifted to its ancestor at level detail, which
                // then lists the association as incoming. Example: detail 2 and a target at level
                // 4 lift the target two levels up.
                val lev = ea.to!!.fetchLevel()
                if (lev > detail) {
                    // Reduce
                    ea.to = ea.to!!.fetchParentOfLevel(detail)
                    ea.to!!.addUser(ea)
                }
            }
        }

        // At the detail level, every descendant's outgoing associations are moved onto this
        // element, and the children are then dropped.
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

    private fun flattenReduceLeafs(detail: Int, i: Int, element: Element) {
        if (outgoing != null) {
            for (ea in this.outgoing!!) {
                // The descendant's association is re-sourced to element and appended to element's
                // outgoing list; target lifting follows as in the public overload.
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
                e.flattenReduceLeafs(detail, i + 1, element)
            }
        }
    }



    private fun expandChildren(globalElement: Element) {
        // A missing subtree is filled in from the global counterpart with copies that carry names
        // only, without attributes or associations. Where children exist, the method recurses into
        // same-named global children and reports names the global model lacks.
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
        // Like expandChildren, but an existing empty list counts as missing too, and a global
        // element without children leaves this one unchanged.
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

    private fun cloneDescendants(globalElement: Element) {
        // The caller must have created the children list and ensured the global element has
        // children. Each fresh copy then expands from its global counterpart; its own list starts
        // as null, so it clones the whole subtree.
        for (x in globalElement.childNodes!!) {
            val newElement = Element()
            newElement.parent = this
            newElement.name = x.name
            childNodes!!.add(newElement)
            newElement.expandChildren(x)
        }
    }

    fun combineAttributesFrom(e: Element, ignoreAttributes: Collection<String>) {
        // Runs only when e has attributes. An empty own map is created first so
        // MapUtil.combineMaps always gets two maps, and the combined result replaces this
        // element's map.
        if (e.elemAttrs != null && e.elemAttrs!!.isNotEmpty()) {
            if (this.elemAttrs == null) {
                this.elemAttrs = HashMap()
            }
            this.elemAttrs = MapUtil.combineMaps(e.elemAttrs!!, this.elemAttrs!!, ignoreAttributes) as MutableMap<String, String>
        }
    }

    fun fetchPath(detail: Int): String {
        // Absolute path cut to the top `detail` levels. Example: /a/b/c with detail 2 gives
        // "/a/b".
        val a = fetchPathAsReverseList(detail)
        a.add("")
        a.reverse()
        return Util.joinList(a, "/")
    }

    private fun propagateTotal(attr: String): Float {
        var x = 0.0f
        // An element's own value wins and its subtree is not added. Otherwise children are summed,
        // and leaves without the value give 0. Example: a with b = "3" and c(d = "2.5") gives 5.5.
        // A non-numeric value throws NumberFormatException.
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
        // Never null: a missing value, including a null type, becomes "". "type" is matched
        // case-insensitively, as in fetchAttrValue.
        return fetchAttrValue(a) ?: ""
    }

    fun fetchAssociations(): Array<SElementAssociation?> {
        // A new array with outgoing first, then incoming; a self loop appears twice.
        return (if(outgoing!=null) outgoing!!.toList() else emptyList()).plus(if (incoming!=null) incoming!!.toList() else emptyList()).toTypedArray<SElementAssociation?>()
    }

    fun fetchMutableAttributes(): MutableMap<String, String> {
        // A fresh copy is installed on every call, so a map shared through initializeAttributesFrom
        // is not modified. Maps returned by earlier calls no longer affect this element.
        elemAttrs = if (elemAttrs == null) HashMap() else HashMap<String, String>(elemAttrs!!)
        return elemAttrs!!
    }



    fun findSiblingElementByNameUnder(fileTypeForParent: String, elementName: String): Element? {

        // The search root is the nearest strict ancestor of the given type. Its whole subtree is
        // searched, including that ancestor and this element, in traverseElements order (last
        // child first).
        val p = this.fetchParentOfType(fileTypeForParent) ?: return null
        val output = ArrayList<Element>()
        try {
            p.traverseElements(object : TraverseVisitor {
                override fun visit(e2: Element) {
                    // typeEquals("") skips only elements whose type is the empty string; a null
                    // type is still checked.
                    if (e2.typeEquals("")) return  // Skip

                    if (e2.name == elementName) {
                        output.add(e2)
                        // Throwing from the visitor is how the walk stops at the first hit; the
                        // catch then returns it.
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
        // Strict ancestors only, nearest first; the result is null when none has the type.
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
        // Already at or above the wanted level, this element is returned. Otherwise the loop
        // climbs level - newLevelForDeps steps. Example: level 5 and target 3 climb twice.
        if (level == newLevelForDeps) return this
        if (level < newLevelForDeps) return this


        var p: Element? = this
        do {
            p = p!!.parent
        } while (--level != newLevelForDeps)
        return p
    }

    fun findMatchingAllAttributeValues(searchKeyword: String, allowPartialMatch: Boolean, foundElements: MutableSet<Element>) {
        // Post-order: children are searched before this element. Only map values are compared, not
        // keys or the type field, and partial means substring.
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
     * Collects a chain of single-child elements that can be collapsed. A chain starts only at an
     * element with exactly one child and ends at the first element with zero or several children,
     * which is added when it is not a file or class. Example: a → b → c, where c has two children,
     * gives [a, b, c].
     */
    fun fetchShrinkable(shrinkable: MutableList<Element>) {
        if (childNodes != null && childNodes!!.size == 1) {
            val hasAssociations = outgoing != null && outgoing!!.isNotEmpty() || incoming != null && incoming!!.isNotEmpty()
            // An element with associations ends the chain and is added only if the chain already
            // started, so collapsing never begins at an element that has associations.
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


    fun collectAttributeValuesDescending(name: String, values: MutableList<String>) {
        // Values of direct children are appended before deeper ones. The starting element's own
        // value is excluded, and duplicates are kept.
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
        // Same order as collectAttributeValuesDescending, with ";"-joined values split into parts.
        if (childNodes != null) {
            for (c in childNodes!!) {
                val value = c.fetchAttribute(name)
                if (value != null) {
                    if (value.contains(";")) {
                        // The parts are added in place of the whole value, and are not
                        // deduplicated.
                        values.addAll(value.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray())
                    } else {
                        values.add(value)
                    }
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
                    // The list is used as a set through contains, so each addition costs a scan.
                    if (value.contains(";")) {
                        val replacementValues =
                            value.split(";".toRegex()).dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                        for (s in replacementValues) {
                            if (!values.contains(s)) {
                                values.add(s)
                            }
                        }
                    }
                    // The unsplit value is added as well, so "a;b" contributes a, b and "a;b".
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
        // Counts descendants (not this element) that have a value for the name; "type" counts
        // non-null type fields.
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

    fun fetchAncestorsUntil(anc: Element): List<Element>? {
        // Ancestors from anc down to the parent, with anc included and top-most first. The result
        // is null when anc is not an ancestor. Example: c in /a/b/c with anc a gives [a, b].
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
        // Counts levels below the nearest root, so a direct child of the root has depth 1. The
        // parent chain must reach a root, or the !! at the top throws.
        return if (parent!!.isRoot()) 1 else parent!!.fetchDepth() + 1
    }

    fun detachChild(elem: Element) {
        // The children list must exist. Unlike remove(), associations are left untouched, which
        // lets the element be reattached elsewhere.
        elem.parent = null
        childNodes!!.remove(elem)
    }

    fun calculateDependencyToElementsRatio(currentDepth:Int, maxDetailForCreatingTheAttribute:Int): Pair<Int, Int> {
        var deps = 0
        // Post-order totals: elements counts this element plus descendants, and deps adds outgoing
        // and incoming sizes. An association inside the subtree is therefore counted at both ends.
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
        ownDeps /= 2
        deps += ownDeps

        // The ratio is set only within the detail limit and for subtrees of more than 10 elements.
        // Example: 12 elements and 30 counted ends give 2.5, formatted by
        // MathUtil.plainDecimalFormat.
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

    fun updateNamesWithMapping(stripName: (String)->String , mapping: Map<String, String>) {
        // The exact name is tried first, then the stripped name. Either way the former name is
        // kept in old_name, and the whole subtree is processed.
        if (mapping.containsKey(name)) {
            addAttribute("old_name", name)
            name = mapping[name]!!
        } else {
            val nameStripped = stripName(name)
            if (mapping.containsKey(nameStripped)) {
                addAttribute("old_name", name)
                var extension: String? = null
                // Keeps the extension that stripName dropped, e.g. "Foo.java" stripped to "Foo" and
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
                child.updateNamesWithMapping(stripName, mapping)
            }
        }
    }

    fun verify(elems: MutableSet<Element>, out: MutableSet<String>, visited: Int) {
        var visited = visited
        // A marker is printed when the passed count is a multiple of 1000, which includes a first
        // call with 0. The increments below stay local to this call.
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
            if (names.size != this.childCount()) {
                out.add("Problem with overlapping element paths under " + buildPath())
            }
        }
    }


    // mergeChildToParent mergeParentToChild - Choice between "if key already exists what to do" when handling properties e and this
    // collapsingChildren - If children properties formed by this element will be brought with the other element
    @Throws(ObvanixEngineError::class)
    fun mergeElement(e: Element, mergeChildToParent: Boolean, mergeParentToChild: Boolean, collapsingChildren: Boolean) {
        // Order: attributes first, then associations, then children, whose merges repeat the same
        // steps. Each merged element ends with merged=true through addAttribute, which installs an
        // immutable map.
        mergeAttributes(e, mergeChildToParent, mergeParentToChild)
        mergeAssociations(e)
        if (!collapsingChildren) {
            mergeChildElements(e)
        } else {
            mergeChildElementsInformation(e)
        }
        addAttribute("merged", "true")
    }

    /**
     * e's children that have a same-named child here are merged into it with neutral flags, and
     * the rest are moved over. The loop runs on a copy because detachChild edits e's list.
     */
    @Throws(ObvanixEngineError::class)
    private fun mergeChildElements(e: Element) {
        // Added elements to existing hierarchy, nothing to replace
        val l: List<Element>? = e.fetchChildNodesList()
        if(l!=null && l.isNotEmpty()) {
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
                c.parent = null
                this.mergeElement(c, mergeChildToParent = false, mergeParentToChild = false, collapsingChildren = true)
            }
            e.childNodes = null
        }
    }

    @Throws(ObvanixEngineError::class)
    fun mergeAttributes(e: Element, mergeChildToParent: Boolean, mergeParentToChild: Boolean) {
        // Works on a copy, so an immutable map is handled too; the result is installed only when
        // non-empty. The rules are checked in order, so exact keys such as "coupling" and the
        // external dependency counts are kept before the generic numeric summing could catch them.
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
                                // The larger value is taken only when one of the direction flags
                                // is set; with neither flag the existing value stays.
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
                            // List attributes are merged as an ordered union: "a;b" and "b;c" give
                            // "a;b;c".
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
                                m[key] = "0"
                            } else {
                                // Same key and different value, add them one after each other
                                val o: String = m[key]!!
                                // Different values are joined with " -- " unless the old value
                                // already contains the new one as a substring, so "xy" followed by
                                // "y" stays "xy".
                                if (!o.contains(value)) {
                                    m[key] = m[key] + " -- " + value
                                }
                            }
                        }

                    }
                } else {
                    // For a key present only in e: with mergeChildToParent, a compare value of
                    // added, changed or removed becomes "changed", and other compare values are
                    // reported and not copied. Any other key is copied as is.
                    if (mergeChildToParent) {
                        if (key == "compare") {
                            // there was a conflict, choose changed
                            if (value == "added" || value == "changed" || value == "removed") {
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
        // Both values must parse as doubles, and a failure throws ObvanixEngineError naming the
        // element. A whole, finite sum uses the plain number format: 2.5 + 1.5 gives "4".
        try {
            val i1 = x.toDouble()
            val i2 = y.toDouble()
            val sum = i1 + i2
            if (sum == floor(sum) && !sum.isInfinite()) {
                m.put(attr, MathUtil.plainNumberFormat(sum))
            } else {
                m.put(attr, MathUtil.plainDecimalFormat(sum))
            }
        } catch (nfe: NumberFormatException) {
            throw ObvanixEngineError("Could not merge numeric data: ${attr}= ${m[attr]}, ${attr}=${y} of " + e.buildPath())
        }
    }


    /**
     * Moves e's associations onto this element. Associations that would end at this element, at
     * its parent, at one of its children, or anywhere below it are removed entirely instead, since
     * they would turn into self loops or containment links.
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
                    // Associations with a missing end are reported and left out; e's array is
                    // cleared regardless.
                    System.err.println("== " + ea.toHumanString())
                }
            }
            e.incoming = null
        }
        for (ea in toBeRemoved) {
            ea.remove()
        }

        // The ends are retargeted before filtering, so duplicates of this element's current
        // incoming are found.
        for (ea in inList) ea.to = this
        // SElementAssociation.filterDupesAvoidBlacklist drops moved associations that duplicate
        // ones this element already has before they are appended.
        inList = SElementAssociation.filterDupesAvoidBlacklist(inList, incoming).toMutableList()
        if (inList.size > 0) if (incoming == null) incoming = inList.toTypedArray() else {
            for (ea in inList) {
                incoming = ElementHandlingUtils.copyArrayAddingOneElementAssociation(incoming!!, ea)
            }
        }


        toBeRemoved = ArrayList()
        var outList: MutableCollection<SElementAssociation> = ArrayList()

        if (e.outgoing != null) {
            for (ea in e.outgoing!!) {
                if (ea.to != null && ea.from != null) {
                    // Same rule for targets: a target at this element, its parent, its children or
                    // below it is dropped.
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

        // Retargeting happens before the duplicate filter, as for incoming, so the comparison is
        // made against this element's existing outgoing.
        for (ea in outList) ea.from = this
        outList = SElementAssociation.filterDupesAvoidBlacklist(outList, outgoing).toMutableList()

        if (outList.size > 0) if (outgoing == null) outgoing = outList.toTypedArray() else {
            for (ea in outList) {
                outgoing = ElementHandlingUtils.copyArrayAddingOneElementAssociation(outgoing!!, ea)
            }
        }
    }

    fun extendMap(
        name: String,
        nameMap: MutableMap<String, MutableList<Element>>,
        child: Element,
        postfixOrExtension: String,
        postfixOrExtensions: MutableMap<Element, String>
    ) {
        // Records the child's extension or postfix for renaming, then groups the child under its
        // base name, creating the group on first use.
        postfixOrExtensions[child] = postfixOrExtension
        if (nameMap.containsKey(name)){
            nameMap[name]!!.add(child)
        } else {
            val l = ArrayList<Element>()
            nameMap[name] = l
            l.add(child)
        }
    }

    fun mergeChildPairs(mi: MergeInformation, counter: Counter) {
        val mergeGroups = ArrayList<MutableList<Element>>()

        var extension: String
        var postfix: String
        var pos: Int

        if (childNodes != null) {
            var byName1: MutableMap<String, MutableList<Element>>? = null
            var byName2: MutableMap<String, MutableList<Element>>? = null
            var postfixOrExtensions: MutableMap<Element, String> = HashMap()

            // Siblings are grouped by base name. Group 1 takes extensions in extensions1; group 2
            // takes names ending in a postfix from postfixes2, or else extensions in extensions2.
            // A base name present in both groups is merged. Names without a dot take part in
            // neither.
            loop@ for (child in childNodes!!) {
                val n = child.name
                if (!n.contains(".")) continue //didn't find . - skip
                pos = n.lastIndexOf(".")
                extension = n.substring(pos + 1)
                if (mi.extensions1.contains(extension)) {
                    //found match - add to map1
                    if (byName1 == null) byName1 = HashMap()
                    val newName = n.substring(0, pos)
                    extendMap(newName, byName1, child, extension, postfixOrExtensions)
                    continue@loop //stop trying to look for second ones now
                } else {
                    var found = false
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
            // Both groups must be non-empty for any merging. Example: "Foo.cpp" in group 1 and
            // "Foo.h" in group 2 share base "Foo" and become one element.
            if (byName1 != null && byName2 != null) {
                //see that maps have overlapping values
                for (s in byName1.keys) {
                    if (byName2.containsKey(s)) {
                        //key s is in both maps - merge
                        val mergeGroup = ArrayList<Element>()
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
                // Only children whose names have no dot are searched further, so merged elements
                // (whose names still contain a dot) are not descended into.
                if (!child.name.contains(".")) child.mergeChildPairs(
                    mi,
                    counter
                )
            }
        }
    }

    private fun mergeFromGroup(
        counter: Counter,
        postfixOrExtensions: Map<Element, String>,
        mergeGroup: List<Element>
    ) {
        var formPart: String
        // The first group member, from group 1, survives. The others are merged into it and
        // detached, and after each merge its associations to its own ancestors are removed.
        // Example: "Foo.cpp" with "Foo.h" becomes "Foo{.cpp,.h}"; a postfix that already contains
        // a dot, such as "_test.cpp", is appended without adding another.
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
            val ancsSet: MutableSet<Element> = LinkedHashSet()
            ancsSet.addAll(mainElement.fetchAncestorElementsWithoutRoot())
            mainElement.eliminateParentAssociations(ancsSet)
        }

        newName = mainElement.name
        dot = newName.lastIndexOf(".")
        // The main element was grouped by its extension, so its name has a dot and the body before
        // the last dot is well defined.
        val bodyPart = newName.substring(0, dot)
        newExtension.append("}")
        newName = bodyPart + newExtension
        mainElement.name = newName

        counter.now()
    }

    /**
     * Removes outgoing associations that point to the given ancestors, recursively for this element and its descendants
     */
    fun eliminateParentAssociations(ancestors: MutableSet<Element>) {
        val eliminate: MutableList<SElementAssociation> = java.util.ArrayList()


        // Each element adds itself to the shared set before recursing, so descendants also drop
        // links to it. The set is never reduced, so it still holds earlier siblings' subtrees when
        // later siblings are processed.
        if (outgoing != null) for (ea in outgoing!!) {
            if (ancestors.contains(ea.to)) {
                eliminate.add(ea)
            }
        }
        for (ea in eliminate) {
            ea.remove()
        }

        ancestors.add(this)

        if (childNodes != null) {
            for (c in childNodes!!) c.eliminateParentAssociations(ancestors)
        }
    }

    fun recurseDepth(currentDepth: Int): Int {
        // Counts this element as currentDepth + 1, so a leaf called with 0 gives 1, and a → b
        // called with 0 on a gives 2.
        var max: Int = currentDepth + 1

        if (childNodes != null) {
            for (c in childNodes!!) {
                max = Math.max(c.recurseDepth(currentDepth + 1), max)
            }
        }
        return max
    }

    fun removeChildren() {
        // Leaves an empty, non-null list, so isLeaf becomes true while checks for childNodes ==
        // null still see a list. Associations of the removed children are not touched.
        if (childNodes != null) {
            for (child in childNodes!!) {
                child.parent = null
            }
            childNodes!!.clear()
        }
    }

    fun fetchAncestorOfType(t: String): Element? {
        var wanted: Element? = null
        // This element counts. Untyped elements pass the question to their parent. A search for
        // "file" stops with null on reaching a dir or repository. Example: a class inside File.kt
        // finds File.kt.
        type.run {
            when (this == null || this!!.isEmpty()) {
                true -> if (parent != null) wanted = parent!!.fetchAncestorOfType(t)
                false -> when (this == t) {
                    true -> wanted = this@Element
                    false -> when (t == "file" && (this == "dir" || this == "repository")) {
                        true -> wanted = null
                        false -> wanted = parent!!.fetchAncestorOfType(t)
                    }
                }
            }
        }
        return wanted
    }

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
        // Collects into ops the children at level d that should be merged into their parent; the
        // actual detaching is left to the caller. With tmElemOrNull, the decisions are read from
        // the same-named elements of that parallel tree.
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

                // A child without a counterpart in the parallel tree is skipped with a
                // one-character marker.
                if (tC == null) {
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
                        // Protected elements are skipped entirely, so they stay in the tree with
                        // their subtrees.
                        continue;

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

    fun hasChangedDeps(): Boolean {
        // True when any association in the subtree, in either direction, carries a compare
        // attribute.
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
        // mergeAssociations pulls c's associations onto the receiver. For attributes, the parallel
        // element absorbs tC's when one is given; otherwise this element absorbs c's, with
        // mergeChildToParent set.
        if (mergeDeps) mergeAssociations(c)
        if (mergeAttrs) when (tmElemOrNull != null) {
            true -> tmElemOrNull.mergeAttributes(tC, true, false)
            false -> this.mergeAttributes(c, true, false)
        }
    }


    @Throws(ObvanixEngineError::class)
    fun removeAndMergeElementsOnLevel2(
            d: Int,
            currentLevel: Int,
            mergeDeps: Boolean,
            mergeAttrs: Boolean,
            tmElemOrNull: Element?,
            ops: MutableList<Element>,
            m: ElementGraphModel,
            protectChangedDeps: Boolean
    ) {

            // At the parent of level d, leaf grandchildren are first merged into each child, then
            // the child into this element. Repository elements are never merged and always lead to
            // a deeper call. A child missing from the parallel tree is skipped with a marker.
            if (childNodes != null) {

                childNodes
                        ?.forEach {
                            var c = it
                            var elem = this
                            var tC: Element? = it
                            if (tmElemOrNull != null) {
                                tC = tmElemOrNull.fetchChildByName(it.name)
                                if (tC == null) {
                                    System.err.println("=-")
                                    return@forEach
                                } else {
                                    elem = tmElemOrNull
                                }
                            }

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
                                                    // A non-leaf grandchild throws ObvanixEngineError
                                                    // listing its children's paths.
                                                    if (it.childNodes != null && it.childNodes!!.size > 0) {
                                                        var msg = ""
                                                        it.childNodes!!.forEach {
                                                            msg += " " + it.buildPath() + "\n"
                                                        }
                                                        throw ObvanixEngineError("Internal error with element merging, elem " + it.buildPath() + " is not leaf. Children: " + msg)
                                                    }

                                                    val tCc = tC.fetchChildByName(it.name)!!

                                                    c.mergeAndMark(mergeDeps, mergeAttrs, tmElemOrNull, ops, it, tCc)
                                                }
                                    }

                                    // Don't remove elements that have changed dependencies
                                    if (protectChangedDeps) {
                                        // The protection check comes after the grandchildren were
                                        // absorbed, so a protected child keeps its grandchildren's
                                        // merged data but is not merged away itself.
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

        // Only diagnostics: associations whose ends have no parent are reported; nothing is
        // changed.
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

    internal fun containsSiblingOfType(t: String, totalElem: Element): Boolean {

        // Sibling types are read from the parallel tree under totalElem's parent. Every sibling
        // must have a counterpart there, and this element must have a parent.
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

        // Strict descendants only; this element's own type does not count.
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
        // Strict descendants only; containsAttribute answers "type" from the type field.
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

    fun removeDescendantsIf(checker: (Element) -> Boolean) {
        if (childNodes != null) {
            // The checker is applied to children, never to this element. Matching children are
            // removed with their subtrees through remove() on a copy of the list, and the
            // survivors are then searched the same way.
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

    fun removeElementsByName(partOfName: String) {
        // A substring match removes this element itself and everything below it, so its parent
        // must exist.
        if (this.name.contains(partOfName)) {
            this.remove()
        } else if (this.childNodes != null) {
            for (child in ArrayList(this.childNodes!!)) {
                child.removeElementsByName(partOfName)
            }
        }

    }

    fun removeIfMatches(f: SElementFilter) {

        if (childNodes != null) {
            // Only children are tested. A removed child's subtree is not searched, and the copy of
            // the list keeps iteration stable while removals edit it.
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
        // Appends with ";" without checking for duplicates: "a" then "b" gives "a;b". It writes
        // through addAttributeValue, so even "type" goes into the map here.
        if (elemAttrs == null) {
            addAttributeValue(attr, v)
        } else {
            if (!elemAttrs!!.containsKey(attr)) {
                addAttributeValue(attr, v)
            } else {
                addAttributeValue(attr, elemAttrs!!.get(attr) + ";" + v)
            }
        }
    }

    fun hasIncomingAssociationsToElementsWithAttr(attrName: String, totalModel: ElementGraphModel): Boolean {

        // Only this element's own incoming associations. The check on each source is delegated to
        // totalModel.elementOrItsAncestorOfTypeContainsAttribute with type "file".
        if (incoming != null) {
            incoming!!.forEach {
                if (totalModel.elementOrItsAncestorOfTypeContainsAttribute(it.from!!, "file", attrName)) {
                    return true
                }
            }
        }

        return false
    }

    fun hasOutgoingAssociationsToElementsWithAttr(attrName: String, totalModel: ElementGraphModel): Boolean {

        // Outgoing mirror: each target is checked through the same total-model call.
        if (outgoing != null) {
            outgoing!!.forEach {
                if (totalModel.elementOrItsAncestorOfTypeContainsAttribute(it.to!!, "file", attrName)) {
                    return true
                }
            }
        }

        return false
    }

    fun containsAssociationWithAttr(attrName: String, value: String): Boolean {

        // True when any outgoing association in the subtree has the attribute with exactly that
        // value.
        if (outgoing != null) {
            outgoing!!.forEach { assoc ->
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
        // Rebuilds the map without the key instead of removing in place, which also works for
        // immutable maps. The whole subtree is cleaned, including elements that never had the key.
        if (elemAttrs != null) {
            if (elemAttrs!!.containsKey(attrName)) {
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
        if (childNodes != null) {
            childNodes!!.forEach {
                it.removeAttributeInfo(attrName)
            }
        }
    }

    /**
     * Moves the associations of m and all its descendants onto this element. Ones whose other end
     * is this element or lies inside it would become self loops and are removed; the rest are
     * re-ended here and passed to initElems.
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

    /**
     * Shared constants and helpers that work on whole models or on attribute names rather than one
     * element.
     */
    companion object {
        /**
         * Shortcut used for double levels: "displayname (id) > "
         */
        @JvmField
        val shrinkSeparator: String = "> "

        // Defaults
        const val DIRECTION_TO_FROM: Int = 0
        const val DIRECTION_TO: Int = 1
        const val DIRECTION_FROM: Int = 2
        const val DIRECTION_UNDIRECTED: Int = 3

        const val DEFAULTDIR: String = "both"
        /**
         * The attribute name that addAttribute stores in the type field instead of the map.
         */
        private const val TYPE = "type"

        /**
         * Resolves an absolute path from m.rootNode one segment at a time, skipping empty segments
         * such as the leading one. When no child has the next name, children whose names combine
         * several segments are tried. Example: "/a/b/c" against a child "a> b" that holds "c"
         * resolves to c. The result is null when nothing fits.
         */
        fun resolveUnshrinkedPath(purePath: String, m: ElementGraphModel): Element? {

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
                        current = current.fetchShrinkedChildByName(elemNames)
                        if (current == null) {
                            return null
                        }
                    }
                }
            }

            return current

        }

        /**
         * Each incoming association of globalElement has its source lifted to the ancestor at
         * detailLevel. When that ancestor has a copy in the new model other than
         * thisElementAbstracted, a new association between the copies is appended to output; the
         * caller completes it.
         */
        fun addInternalAssocWithMap(detailLevel: Int, thisElementAbstracted: Element, globalElement: Element, ancCache: MutableMap<Int, Element>?, totalModelToNewModelMap: Map<Element, Element>, output: MutableList<SElementAssociation>) {

            if (globalElement.incoming != null) {
                globalElement.incoming
                        ?.forEach { assoc ->

                            val ancestor = assoc.from!!.fetchAncestorOfLevelCached(detailLevel, ancCache)

                            val mappedAncestor = totalModelToNewModelMap[ancestor]
                            if (totalModelToNewModelMap.containsKey(ancestor)
                                    && mappedAncestor !== thisElementAbstracted
                            ) {
                                output.add(SElementAssociation(mappedAncestor!!, thisElementAbstracted, assoc.type, assoc.assocAttrs))
                            }
                        }
            }

        }


        /**
         * Numeric merging is decided by name alone: "_count" anywhere, or a loc, coupling or
         * fix_to_change prefix. Names containing "attr_diff_" are excluded, so "attr_diff_count"
         * is not summed.
         */
        private fun isNumericAttribute(attr: String): Boolean {
            val nameImplies = (attr.contains("_count")
                    || attr.startsWith("loc")
                    || attr.startsWith("coupling")
                    || attr.startsWith("fix_to_change")
                    )

            return nameImplies && !attr.contains("attr_diff_")
        }


        /**
         * Names treated as ";"-separated lists whose values are merged as a union.
         */
        internal fun isListAttribute(attrName: String): Boolean {
            return attrName.equals("license")
                    || attrName.contains("_list");
        }

        /**
         * Both values must parse as doubles, otherwise NumberFormatException is thrown. A whole
         * result is formatted without decimals, so "3" and "7.0" give "7".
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
