package obvanix.analyzerbase.data

import com.google.common.collect.Lists
import java.io.Serializable

/**
 * Element is an object for the elements on the tree.
 */
open class Element : Serializable {
    var childNodes: MutableList<Element>? = null // children are stored as list
    var elemAttrs: MutableMap<String, String>? = null // eg. visibility

    var outgoing: Array<SElementAssociation>? = null
    var incoming: Array<SElementAssociation>? = null

    /**
     * Type for element
     */
    var type: String? = null

    /**
     * Name for element
     */
    var name = ""
    var parent: Element? = null

    open val isRoot: Boolean
        get() = false

    /**
     * A null list and an empty list both count as a leaf, since childNodes is only created on the
     * first addChild.
     */
    val isLeaf: Boolean
        get() = childNodes == null || childNodes!!.isEmpty()

    constructor()

    /**
     * The name is assigned only when a parent exists. Without one the element stays unattached
     * with an empty name, so the logged path is just "/".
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
     * Consumes leading entries of elemNames against the "> "-separated parts of a child's name. On
     * a full match, e.g. names [a, b, c] and child "a> b", it returns that child and leaves [c] in
     * elemNames. If the names run out first, e.g. [a] against "a> b", the child is only a partial
     * candidate and elemNames is cleared. Returns null when no child matches.
     */
    private fun fetchShrinkedChildByName(elemNames: MutableList<String>): Element? {
        var c: Element = this

        // start searching only if childnodes found
        if (c.childNodes != null) {
            val childNodes = c.childNodes!!
            // Go through children and match their name parts against the remaining names
            val okNodes = ArrayList<Element>()
            for (n in childNodes) {
                // First split the name by the shrink separator into parts
                val nodeNames = ArrayList<String>(elemNames)
                // The separator includes its trailing space, so "a>b" stays one part; trailing
                // empty parts are dropped.
                val nParts = (n.name)!!.split(shrinkSeparator.toRegex()).dropLastWhile {
                    it.isEmpty()
                }.toTypedArray()
                var found = true
                for (nodeName in nParts) {
                    if (nodeNames.isNotEmpty()) {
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
                elemNames.clear()
                return okNodes[0]
            } else if (okNodes.size > 1) {
                // With several partial candidates the first in child order wins and the rest are
                // only logged.
                elemNames.clear()

                // More than one parent now: select first and show error about rest
                System.err.println("Shrink paths ambiguity: selecting: " + okNodes[0]!!.buildPath())
                for (i in 1 until okNodes.size) System.err.println(
                    "Shrink paths ambiguity: discarding: " + okNodes[i]!!.buildPath()
                )
                return okNodes[0]
            }
        }

        return null
    }

    /**
     * e is not removed from any earlier parent's children; only its parent link is replaced.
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

    fun addAttribute(name: String, value: String?) {
        // The "type" attribute is held in the type field, not in elemAttrs.
        if (name == TYPE) {
            this.type = value
        } else {
            addAttributeValue(name, value)
        }
    }

    /**
     * Resolves one direct child per "/"-separated segment and returns null as soon as a segment
     * has no child.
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
     * Clears associations for the whole subtree; children and attributes stay.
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
     * Root > a > b gives [b, a], then [b, a, ""], reversed to ["", a, b] and joined as "/a/b".
     */
    fun buildPath(): String {
        val a = fetchPathAsList()
        a.add("")
        a.reverse()
        return a.joinToString("/")
    }

    /**
     * With start 0 the result keeps a leading "/", e.g. "/a/b/c"; otherwise it is relative, e.g.
     * "b/c".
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
     * Names run leaf-first, from this element up to but excluding the root.
     */
    fun fetchPathAsList(): ArrayList<String?> {
        val a = ArrayList<String?>()
        a.add(name)
        var p = parent
        while (p != null && !p.isRoot) {
            a.add(p.name)
            p = p.parent
        }
        return a
    }

    /**
     * Keeps the end names nearest the root, then drops start names from the root side. Path
     * /a/b/c/d gives [d, c, b, a]; end 3 leaves [c, b, a], and start 1 leaves [c, b]. A start
     * larger than the names left makes removeAt throw.
     */
    fun fetchPathAsList(start: Int, end: Int): ArrayList<String?> {
        val a = ArrayList<String?>()
        a.add(name)
        var p = parent
        while (p != null && !p.isRoot) {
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

    /**
     * Keeps only the detail names nearest the root, still leaf-first: [d, c, b, a] with detail 2
     * becomes [b, a]. fetchDepth only sizes the list.
     */
    fun fetchPathAsReverseList(detail: Int): ArrayList<String?> {
        val a = ArrayList<String?>(fetchDepth())
        a.add(name)
        var p = parent
        while (p != null && !p.isRoot) {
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

    /**
     * depth is the caller's level. Children are visited only while this element's level is below
     * level, so depth 0 with level 1 returns just this element, and path segments count toward
     * level too. An empty final segment matches any name. Middle segments go to every child, and
     * each child checks its own name.
     */
    open fun findDescendantsToLevel(
        string: String?, level: Int, output: ArrayList<Element>, depth: Int
    ) {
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
     * Results are keyed by buildPath, so elements with equal paths overwrite each other's entry.
     */
    open fun fetchElementsByAttribute(
        attrName: String, value: String, m: MutableMap<String, Any?>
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
     * Keyed by buildPath like fetchElementsByAttribute, so equal paths collapse to one entry.
     */
    open fun fetchElementsByType(value: String, m: MutableMap<String?, Any?>) {
        if (type != null) {
            val v = type
            if (v == value) {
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
        // Thread.interrupted() also clears the flag; checking at every element lets a cancel stop
        // the walk promptly.
        if (Thread.interrupted()) {
            throw InterruptedException("Canceled")
        }

        if (fetchAttribute(attributeName) != null) {
            val s = elemAttrs!![attributeName]
            if (s != null) {
                // Convert value into float
                try {
                    val f = s.toFloat()
                    // Comparisons are strict, so a value equal to the threshold is never added.
                    if (greater && (f > value)) {
                        elements.add(this)
                    } else if (!greater && (f < value)) {
                        elements.add(this)
                    }
                } catch (nfe: NumberFormatException) {
                    // Unparseable values are logged and skipped; the walk goes on.
                    System.err.println(
                        "Could not parse value into float: $s (node: ${this.buildPath()}"
                    )
                }
            }
        }

        // Make recursive iteration of children
        if (childNodes != null) {
            for (child in fetchChildNodesList()!!) {
                // With filterElement, only children that have a same-named child under
                // filterElement are visited, walking both trees in step; this element itself is
                // not filtered.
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

    /**
     * A leading "/" is rejected with NullPointerException, because paths start with this element's
     * own name. Unlike findDescendantsToLevel, the last segment is compared with == and depth is
     * unlimited.
     */
    fun findDescendants(string: String?, output: MutableList<Element>) {
        if (string != null && string.startsWith("/")) {
            throw NullPointerException()
        }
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
     * Falls back to the matching node's attributes only when this element has none. The match tree
     * is followed by child name and becomes null below any child with no same-named counterpart.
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
        private const val TYPE = "type"
    }
}
