package obvanix.analyzerbase.data

import java.io.Serializable
import java.util.Stack

open class Element(var name: String) : Serializable {

    var outgoing: Array<SElementAssociation>? = null
    var incoming: Array<SElementAssociation>? = null

    private var childNodes: MutableList<Element>? = null

    var elemAttrs: MutableMap<String, String>? = null

    var type: String? = null

    fun iterateDependenciesIncomingRecursive(newModel: ElementGraphModel, fromE: Element,
                                             attributeName: String, attributeValue: String, exact: Boolean,
                                             matches: List<MatchObject> , fromattr: AttributeRestriction, toattr: AttributeRestriction,
                                             iterated: MutableSet<Element> ) {
        // Only associations that are not copied into newModel are followed further.
        // filterDependencies returns true once it has copied one, so the walk stops at every
        // copied edge and continues through the rejected ones.
        incoming?.forEach { ea ->
            var deleted = false
            if (fromE.isRoot() || ea.from!!.equalsOrIsChildOf(fromE)) {
                deleted = filterDependencies(newModel, attributeName, attributeValue, exact, fromattr, toattr, ea)
            }
            if (! deleted) {
                // iterated holds every element already walked, so each source is recursed into at
                // most once and cycles in the graph end here.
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
        outgoing?.forEach { ea ->
            var deleted = false
            if (toE.isRoot() || ea.to!!.equalsOrIsChildOf(toE)) {
                deleted = filterDependencies(newModel, attributeName, attributeValue, exact, fromattr, toattr, ea)
            }
            if (! deleted) {
                if (!iterated.contains(ea.to!!)) {
                    iterated.add(ea.to!!)
                    ea.to!!.iterateDependenciesOutgoingRecursive(newModel, toE, attributeName, attributeValue, exact, matches, fromattr, toattr, iterated)
                }
            }
        }
    }

    /**
     * Returns true only when the association passed every filter and was handed to newModel. A
     * null attributeName skips the attribute test, and a null attributeValue only requires the
     * attribute to be present.
     */
    private fun filterDependencies(newModel: ElementGraphModel, attributeName: String?, attributeValue: String?,
                                   exact: Boolean, fromattr: AttributeRestriction?, toattr: AttributeRestriction?,
                                   ea: SElementAssociation) : Boolean{
        if (attributeName != null) {
            attributeValue?.let {
                // The "type" test always uses plain equality; exact is ignored here.
                if (attributeName == "type") {
                    if (ea.type != attributeValue) return false
                } else {
                    val depAttrs = ea.assocAttrs ?: return false
                    val v: String? = depAttrs[attributeName]
                    // && binds tighter than ||. With exact, "ab" fails against "a"; without exact,
                    // it passes because it contains "a".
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
        val createdFrom: Element = newModel.createOrGetElement(ea.from!!)
        val createdTo: Element = newModel.createOrGetElement(ea.to!!)
        // When both ends map to the same element in newModel, no association is made, yet the
        // method still returns true.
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
        // Falls back to tmElem's attributes when this element lacks the key.
        if ((elemAttrs == null) || !elemAttrs!!.containsKey(attributeName)) {
            tmElem?.let { otm_elem_attrs ->
                otm_elem_attrs.elemAttrs?.let {
                    checkAttrs(attributeName,allowedValues,comparator,elements,sr,it)
                }
            }
        } else {
            elemAttrs?.let {
                checkAttrs(attributeName,allowedValues,comparator,elements,sr,it)
            }
        }
        // The same tmElem is passed unchanged to every descendant; it is not matched by child
        // name.
        if (childNodes != null) fetchChildNodesList()!!.forEach { n ->
            n.fetchElementsByAttribute(attributeName, allowedValues, comparator, elements, sr, tmElem)
        }
        // Thread.interrupted() clears the flag. The check runs after the whole subtree has been
        // searched.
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
        if (attributeName.equals("type")) {
            var t: String? = type
            // A non-null tmElem overrides this element's type, even when its own type is null.
            tmElem?.let {
                t= tmElem.type
            }
            checkAttrWithComparator(attributeName, allowedValue, comparator, elements, sr, t)
        } else if (elemAttrs != null) {
            // This element's own value wins. tmElem's map is consulted only when the key is
            // missing here.
            elemAttrs!![attributeName]?.let { value ->
                checkAttrWithComparator(attributeName, allowedValue, comparator, elements, sr, value)
            } ?: tmElem?.let {tm_elem ->
                checkAttrWithComparatorFromMap(attributeName, allowedValue, comparator, elements, sr, tm_elem.elemAttrs)
            }
        } else {
            tmElem?.let { tm_elem ->
                checkAttrWithComparatorFromMap(attributeName, allowedValue, comparator, elements, sr, tm_elem.elemAttrs)
            }
        }
        // Each child is paired with tmElem's same-named child, or with null when none exists.
        if (childNodes != null) fetchChildNodesList()!!.forEach { n ->
            var tmChild:Element? = null
            tmElem?.let{tm_elem ->
                tmChild =tm_elem.fetchChildByName(n.name)
            }
            n.fetchElementsByAttribute(attributeName, allowedValue, comparator, elements, sr, tmChild)
        }
        if (Thread.interrupted()) throw InterruptedException("Interrupted")
    }

    private fun checkAttrWithComparator(attributeName: String, allowedValue: String,
                                        comparator: AttrValueComparator,
                                        elements: MutableSet<Element>, sr: SearchResult, v : String?) {
        // An empty allowedValue accepts every element and records a contains-match, even when v is
        // null.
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
        // An empty allowedValue accepts the element before attrs is checked, so a null map still
        // matches.
        if (allowedValue.isEmpty()) {
            sr.addSearchMatch(MatchObject(buildPath(), allowedValue, attributeName, "",
                    MatchType.ElementContainsAttributeMatch, this))
            elements.add(this)
        } else {
            var v : String? = (attrs?:return)[attributeName]
            if (v != null && comparator.attrValueMatches(v,allowedValue)) {
                sr.addSearchMatch(MatchObject(this, allowedValue, attributeName, v,
                        MatchType.ElementAttributeMatch, this))
                elements.add(this)
            }
        }
    }

    fun checkAttr(attributeName: String, kw: String,
                  checker: (String) -> Boolean, elements: MutableSet<Element>, sr: SearchResult, v: String?) {
        if (v != null && checker(v)) {
            sr.addSearchMatch(MatchObject(buildPath(), kw, attributeName, v,
                    MatchType.ElementAttributeMatch, this))
            elements.add(this)
        }
    }

    fun checkAttrFromMap(attributeName: String, pattern: String,
                         checker: (String) -> Boolean, elements: MutableSet<Element>,
                         sr: SearchResult, attrs : MutableMap<String,String>?) {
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
        // Any non-null own map is used, even without the key; tmElem is consulted only when the
        // map is null.
        if (elemAttrs != null) {
            checkAttrsWithBlacklist(attributeName, allowedValues, blacklist, comparator, elements, removed, sr, elemAttrs!!)
        } else {
            tmElem?.let { otm_elem_attrs ->
                otm_elem_attrs.elemAttrs?.let {
                    checkAttrsWithBlacklist(attributeName, allowedValues, blacklist, comparator, elements, removed, sr, it)
                }
            }
        }
        if (childNodes != null) fetchChildNodesList()!!.forEach { n ->
            var tmChild: Element? = null
            tmElem?.let { tm_elem ->
                tmChild = tm_elem.fetchChildByName(n.name)
            }
            n.fetchElementsByAttributeWithBlackList(attributeName, allowedValues, blacklist, comparator, elements, removed, sr, tmChild)
        }
        if (Thread.interrupted()) throw InterruptedException("Interrupted")
    }

    /**
     * Elements lacking the attribute are kept without a search match. Those having it go to
     * removed unless some allowed value matches and the value itself is not blacklisted. For value
     * "x", allowed ["x"] and blacklist ["x"], the element goes to removed.
     */
    @Throws(InterruptedException::class)
    private fun checkAttrsWithBlacklist(attributeName: String, allowedValues: List<String>,
                                        blacklist: List<String>, comparator: AttrValueComparator,
                                        elements: MutableSet<Element>,
                                        removed: MutableSet<Element>, sr: SearchResult,
                                        attrs: MutableMap<String, String>) {
        var v = attrs[attributeName]
        var added = false
        v?.let { value ->
            for (allowedValue in allowedValues) {
                if (comparator.attrValueMatches(value, allowedValue)) {
                    // The blacklist is an exact list lookup on the value; the comparator is not
                    // used for it.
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
            // The blacklist is passed as the match list, so matching elements land in removed.
            // Elements that have the attribute without matching go to newElements, and elements
            // without it go to neither.
            elemAttrs?.let { checkAttrs(attributeName, blacklist, comparator, removed, newElements, it) }
        } else {
            tmElem?.let { othermodel_elem ->
                othermodel_elem.elemAttrs?.let { other_attrs ->
                    checkAttrs(attributeName, blacklist, comparator, removed, newElements, other_attrs)
                }
            }
        }
        if (childNodes != null) fetchChildNodesList()!!.forEach { n ->
            var tmChild: Element? = null
            tmElem?.let { tm_elem ->
                tmChild = tm_elem.fetchChildByName(n.name)
            }
            n.fetchElementsByAttributeBlacklist(attributeName, blacklist, comparator, newElements, removed, tmChild)
        }
        if (Thread.interrupted()) throw InterruptedException("Interrupted")
    }

    /**
     * Adds to elements on the first match and returns. An element with the attribute and no match
     * goes to otherElements, and one without it goes to neither.
     */
    private fun checkAttrs(attributeName: String, valueList: List<String>, comparator: AttrValueComparator,
                           elements: MutableSet<Element>, otherElements: MutableSet<Element>,
                           attrs : MutableMap<String,String>) {

        var v = attrs[attributeName]
        v?.let { value ->
            valueList.forEach { value2 ->
                if (comparator.attrValueMatches(value, value2)) {
                    elements.add(this)
                    return@checkAttrs
                }
            }
            otherElements.add(this)
        }
    }

    /**
     * totalModelNode must be non-null, and each child needs a same-named child in it, or the next
     * recursion throws.
     */
    open fun createRecursively(totalModelNode: Element?, thisModel: ElementGraphModel, output: ElementGraphModel) {
        val created = output.createOrGetElement(this)
        totalModelNode!!.outgoing?.forEach { assoc ->
            val e = thisModel.getElement(assoc.to!!)
            // Only associations whose target exists in thisModel are recreated in output.
            if (e != null) {
                val created2 = output.createOrGetElement(assoc.to!!)
                val ea: SElementAssociation = SElementAssociation(created, created2, assoc.type)
                // Nothing here keeps ea, so it takes effect only through initElems.
                ea.initElems()
            }
        }
        if (childNodes != null) fetchChildNodesList()!!.forEach { n ->
            val totalModelNodeC = totalModelNode.fetchChildByName(n.name)
            n.createRecursively(totalModelNodeC, thisModel, output)
        }
    }

    /**
     * Iterative depth-first walk with an explicit stack, so deep trees cannot overflow the call
     * stack. There is no visited set, so childNodes must form a tree.
     */
    @Throws(StoppedTraversingException::class)
    open fun traverseElements(tv : TraverseVisitor) {
        var s: Stack<Element> = Stack()
        s.add(this)
        while (!s.isEmpty()) {
            // Checked before every visit, so a traversal stops within one element of an interrupt.
            if (Thread.interrupted()) throw StoppedTraversingException("Interrupted")
            var x: Element = s.pop()
            tv.visit(x)
            // Children are pushed in order and popped in reverse. For a root with children [a, b],
            // the visit order is root, b, a.
            x.childNodes?.forEach { y ->
                s.add(y)
            }
        }
    }

}
