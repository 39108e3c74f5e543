/*
 * Builds an element graph from a SAX stream in which "e" tags nest as a tree of named elements,
 * "a" tags attach key/value attributes and "r" tags record typed references to other elements by
 * numeric id. While parsing, startElement and endElement share the open-element stack, the current
 * element and the current relation, and references are collected per relation and appended to the
 * enclosing element's outgoing array when the relation closes. Once parsing has finished,
 * translateReferences resolves the collected ids through elementMap, and composeModel wraps the
 * element tree and the top-level attributes into an ElementGraphModel.
 */
package obvanix.analyzerbase.data

import com.google.common.collect.ImmutableMap
import com.google.common.collect.Maps
import gnu.trove.map.hash.TIntObjectHashMap
import java.util.HashSet
import java.util.Stack
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler
import obvanix.analyzerbase.util.Counter
import obvanix.analyzerbase.util.PauseXMLParsingException

/**
 * Each filter rule is either "IGNORE <type>" or a plain relation type to accept, and
 * createReference applies the resulting sets to every reference.
 */
class XmlToEgmHandler(depTypeFilters: Set<String>) : DefaultHandler() {
    /**
     * Running counts of elements, attributes and relations, read only by the progress and
     * out-of-memory messages.
     */
    private var node = 0
    private var property = 0
    private var link = 0
    /**
     * Open "e" tags, innermost on top; its size decides whether an "a" tag belongs to an element
     * or to the model.
     */
    private val elemStack = Stack<Element>()
    private var currentType: String? = null

    // Element lookup by id, used when resolving associations
    internal val elementMap = TIntObjectHashMap<Element>(100000)

    // Root element contains all of the nodes
    private val rootNode = RootElement()
    /**
     * References created for the relation being parsed, or null if none passed the filters;
     * endElement clears it on every closing "r".
     */
    private var currentElementOutgoingDeps: ArrayList<ElemAssocConstructionHelper>? = null
    /**
     * Attributes found outside any open element, copied into the model by composeModel.
     */
    private val modelAttributes = HashMap<String, String>()

    /**
     * Null means no rule of that kind was given, which createReference treats differently from a
     * set that is present.
     */
    private var acceptableAssocTypes: MutableSet<String?>? = null
    private var ignoreAssocTypes: MutableSet<String?>? = null

    init {
        for (typeRule in depTypeFilters) {
            // The prefix is matched after trimming, and the type is trimmed again after it, so "
            // IGNORE  reads " stores "reads".
            if (typeRule.trim { it <= ' ' }.startsWith("IGNORE ")) {
                var ignore = ignoreAssocTypes
                if (ignore == null) {
                    ignore = HashSet<String?>()
                    ignoreAssocTypes = ignore
                }
                ignore.add(typeRule.trim { it <= ' ' }.substring("IGNORE".length + 1).trim { it <= ' ' })
            } else {
                var acceptable = acceptableAssocTypes
                if (acceptable == null) {
                    acceptable = HashSet<String?>()
                    acceptableAssocTypes = acceptable
                }
                // Accepted rules are stored trimmed, so " calls" matches a relation type "calls".
                acceptable.add(typeRule.trim { it <= ' ' })
            }
        }
    }

    @Throws(SAXException::class)
    override fun startElement(namespaceURI: String?, empty: String?, qualifiedName: String?, atts: Attributes?) {
        // Thread.interrupted clears the interrupt flag, so the cancellation is reported only
        // through this exception.
        if (Thread.interrupted()) {
            throw PauseXMLParsingException("Cancelled")
        }

        if (node % 40000 == 0) println(
            "parsing 2nd round.., current counts: nodes " + node + " links " + link + " properties " + property
        )
        try {
            when (qualifiedName) {
                "a" -> {
                    val name = cleanAndWarnName(atts!!.getValue("n").intern())
                    var value = atts.getValue("v").intern()

                    // A 150-character value is stored as its first 100 characters plus "..", so
                    // 102 characters in all.
                    if (value.length > 100) {
                        value = value.substring(0, 100) + ".."
                    }

                    // An attribute goes to the open relation first, then to the open element, and
                    // only at the top level to the model; currentElement is not cleared once the
                    // outermost element closes, so the stack check is what sends later attributes
                    // to the model.
                    if (currentRelation != null) {
                        currentRelation!!.put(name, value)
                    } else if (currentElement != null && !elemStack.isEmpty()) {
                        property++
                        currentElement!!.addAttribute(name, value)
                    } else {
                        // Global project attributes
                        modelAttributes.put(name, value)
                    }
                }

                "e" -> {
                    val name = cleanAndWarnName(atts!!.getValue("n").intern())

                    val e: Element
                    if (elemStack.isEmpty()) {
                        // root element(s)
                        e = Element(rootNode, name)
                    } else {
                        val parent = elemStack.peek()

                        // A second sibling with the same name does not create a new element; its
                        // attributes, id and relations are merged into the first one.
                        val existingChild = parent.fetchChildByName(name)

                        if (existingChild != null) {
                            System.err.println("Error with an element: duplicate name with same parent")
                            e = existingChild
                        } else {
                            e = Element(parent, name)
                        }
                    }

                    currentElement = e
                    node++
                    elemStack.push(e)

                    var i = 0
                    val length = atts.length
                    // Attribute names longer than one character become element attributes; of the
                    // one-character names only "t" (type) and "i" (id) are used, so "n" is not
                    // stored twice.
                    while (i < length) {
                        val aname = atts.getQName(i).intern()

                        if (aname.length > 1) {
                            val avalue = atts.getValue(i).intern()
                            currentElement!!.addAttribute(aname, avalue)
                        } else {
                            if (aname == "t") {
                                val t = atts.getValue(i).intern()
                                currentType = t
                                property++
                                currentElement!!.type = t
                            } else if (aname == "i") {
                                // A non-numeric id throws NumberFormatException, which the catch
                                // below does not handle.
                                val id = Integer.valueOf(atts.getValue(i))
                                elementMap.put(id, currentElement)
                            }
                        }
                        i++
                    }
                }

                "r" -> {
                    // A fresh map per relation; nested "a" tags and the relation's own
                    // multi-character attributes are collected here until endElement.
                    currentRelation = Maps.newHashMap<String?, String?>()

                    val referred = atts!!.getValue("r")
                    val type = atts.getValue("t").intern()

                    // An "export_from" relation inside an element whose type ends in "file" takes
                    // the second branch below.
                    var redirectEnabled = false

                    // The type of the innermost open element, the one the relation belongs to,
                    // decides; an untyped element is no file.
                    if (type == "export_from" && currentElement!!.type?.endsWith("file") == true) {
                        redirectEnabled = true
                    }

                    // Redirected references are not counted in link.
                    if (!redirectEnabled) {
                        // For referred "12,7,12" references are created for 12 and 7 only, and
                        // link still grows by one for the whole relation.
                        link++
                        if (referred.contains(",")) {
                            // Skip duplicate ids
                            val handled = HashSet<Int?>()
                            for (sref in referred.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()) {
                                val i = Integer.valueOf(sref)
                                if (!handled.contains(i)) {
                                    handled.add(i)
                                    createReference(i, type) // Handle references for elements
                                }
                            }
                        } else {
                            createReference(Integer.valueOf(referred), type) // Handle references for elements
                        }
                    } else {
                        // Trailing empty pieces are dropped, so "3,4," yields ids 3 and 4;
                        // distinct removes repeats as in the other branch.
                        for (sref in referred.split(",".toRegex()).dropLastWhile { it.isEmpty() }.distinct()) {
                            createReference(Integer.valueOf(sref), type)
                        }
                    }

                    // The one-character attributes "r" and "t" were already consumed above and are
                    // kept out of the relation map.
                    var i = 0
                    val length = atts.length
                    while (i < length) {
                        val aname = atts.getQName(i).intern()

                        if (aname.length > 1) {
                            val avalue = atts.getValue(i).intern()
                            currentRelation!!.put(aname, avalue)
                        }
                        i++
                    }
                }
            }
        } catch (oom: OutOfMemoryError) {
            // Converts the error into the same exception used for cancellation, after printing how
            // far parsing had come.
            System.err.println("Out of memory, nodes " + node + " links " + link + " properties " + property)
            throw PauseXMLParsingException("Out of memory")
        }
    }

    private var currentElement: Element? = null
    private var currentRelation: MutableMap<String?, String?>? = null

    /**
     * "~Foo" becomes "destr Foo" and "a::b/c" becomes "a.b.c"; only an exactly empty name becomes
     * "unnamed", so a name of only spaces is warned about but kept.
     */
    private fun cleanAndWarnName(rawName: String): String {
        var name = rawName
        if (name.contains("/")) {
            System.err.println("Error: Name should not contain /  n=$name")
            name = name.replace("/", ".")
        }
        if (name.trim { it <= ' ' } == "") {
            System.err.println("Name should have letters    n='$name'")
        }

        // The check looks past leading spaces, but the replacement affects every "~" in the name.
        if (name.trim { it <= ' ' }.startsWith("~")) {
            name = name.replace("~", "destr ")
        }

        if (name.trim { it <= ' ' }.startsWith("@")) {
            System.err.println("Warning: @name-style names not yet supported in queries  n='$name'")
        }


        name = name.replace("/", ".").replace("::", ".")

        if (name == "") {
            System.err.println("Warning: empty name")
            name = "unnamed"
        }
        return name
    }

    override fun endElement(namespaceURI: String?, empty: String?, qualifiedName: String?) {
        if (qualifiedName == "e") {
            elemStack.pop()
            // After the outermost element closes, currentElement keeps pointing at it.
            if (!elemStack.empty()) {
                currentElement = elemStack.peek()
            }
        } else if (qualifiedName == "r") {
            // A relation whose references were all filtered out leaves the element's outgoing
            // array untouched.
            if (currentElementOutgoingDeps != null) {
                val assocAttrs = currentRelation

                if (!assocAttrs!!.isEmpty()) {
                    // One immutable copy of the relation attributes is shared by every reference
                    // created from this relation.
                    val attrs = ImmutableMap.copyOf<String?, String?>(assocAttrs)

                    for (a in currentElementOutgoingDeps!!) {
                        a.assocAttrs = attrs
                    }
                }

                // Finally pass all the associations of the element
                if (currentElement!!.outgoing == null) {
                    // Later relations of the same element are appended by concatenating arrays,
                    // preserving document order.
                    currentElement!!.outgoing = currentElementOutgoingDeps!!.toTypedArray<SElementAssociation>()
                } else {
                    currentElement!!.outgoing = (currentElement!!.outgoing!! + currentElementOutgoingDeps!!.toTypedArray<SElementAssociation>())
                }
            }
            // Reset for every closing "r", so references never carry over to the next relation.
            currentElementOutgoingDeps = null
            currentRelation = null
        }
    }

    /**
     * Must run only after the whole document is parsed, because targets are looked up by id in
     * elementMap.
     */
    internal fun translateReferences() {
        val t1 = System.currentTimeMillis()
        val c = Counter()
        c.timestamp = System.currentTimeMillis()

        // Count incoming references for each element
        val incomingCounts = LinkedHashMap<Element, Int>()
        val arrayIndices = LinkedHashMap<Element, Int>()

        try {
            rootNode.traverseElements(object : TraverseVisitor {
                override fun visit(e: Element) {
                    if (e.outgoing != null) {
                        for (outgoingAssoc in e.outgoing!!) {
                            // Every outgoing association is expected to be one this handler
                            // created, so the cast holds only for elements built here.
                            val dep = outgoingAssoc as ElemAssocConstructionHelper
                            // Trove's get returns null for an id that no element declared, and
                            // such references are counted under a null key.
                            val mappedElem = elementMap.get(dep.elementId)
                            if (!incomingCounts.containsKey(mappedElem)) {
                                incomingCounts.put(mappedElem, 1)
                            } else {
                                incomingCounts.put(mappedElem, incomingCounts.get(mappedElem)!! + 1)
                            }
                        }
                    }
                }
            })
        } catch (traversingStopped: StoppedTraversingException) {
            traversingStopped.printStackTrace()
        }

        // Assign substitutions in arrays
        val immutable = true
        try {
            // The second pass receives the completed incoming counts together with an initially
            // empty index map.
            rootNode.traverseElements(TranslateReferencesVisitor(c, immutable, this, incomingCounts, arrayIndices))
        } catch (traversingStopped: StoppedTraversingException) {
            traversingStopped.printStackTrace()
        }

        val t2 = System.currentTimeMillis()
        println("Translation duration was " + (t2 - t1))
    }

    /**
     * The model gets an empty name, the root element tree and a copy of the top-level attributes;
     * call it after translateReferences.
     */
    internal fun composeModel(): ElementGraphModel {
        val model = ElementGraphModel("", null)

        model.rootNode = rootNode

        for (entry in modelAttributes.entries) {
            model.modelAttributes.put(entry.key, entry.value)
        }

        return model
    }

    /**
     * With only IGNORE rules, listed types are dropped; once any accept rule exists, only accepted
     * types pass and the ignore set is not consulted, so filters {"calls", "IGNORE reads"} keep
     * only "calls".
     */
    private fun createReference(i: Int, type: String) {
        // If type is acceptable or not ignored
        if (acceptableAssocTypes == null && ignoreAssocTypes != null) {
            if (ignoreAssocTypes!!.contains(type)) return // Ignore this type
        } else if (acceptableAssocTypes != null) {
            if (!acceptableAssocTypes!!.contains(type)) {
                if (acceptableAssocTypes!!.size == 0) {
                    return
                }
                return
            }
        }

        // The target is kept as a raw id here and resolved later through elementMap.
        val dep = ElemAssocConstructionHelper(
            currentElement!!,
            type,
            i
        )
        // Created lazily, so a relation with no accepted references leaves the list null.
        if (currentElementOutgoingDeps == null) {
            currentElementOutgoingDeps = ArrayList<ElemAssocConstructionHelper>()
        }
        currentElementOutgoingDeps!!.add(dep)
    }
}
