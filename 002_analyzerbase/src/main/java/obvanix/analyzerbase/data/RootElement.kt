/*
 * Serves as an unnamed top node: most of its overrides just forward the call to each child, and
 * the root is neither passed to a visitor nor matched by searches. Operations over two models pair
 * each child with the same-named child of the other model's node and recurse with both. Some
 * methods check childNodes for null first, while others use !! or fetchChildNodesList()!!, so
 * those throw if the child list is null.
 */
package obvanix.analyzerbase.data

class RootElement : Element() {
    init {
        // Expected size 1 only presizes the list; more children can still be added.
        childNodes = com.google.common.collect.Lists.newArrayListWithExpectedSize<Element>(1)
        name = ""
    }

    override fun isRoot(): Boolean {
        return true
    }

    override fun findDescendantsToLevel(string: String?, level: Int, output: ArrayList<Element>, depth: Int) {
        // A leading slash is removed once, so "/a/b" reaches children as "a/b"; a null path throws
        // here.
        var relativePath = string!!
        if (relativePath.startsWith("/"))
            relativePath = relativePath.substring(1)

        for(c in this.fetchChildNodesList()!!) {
            // level and depth pass through unchanged.
            c.findDescendantsToLevel(relativePath, level, output, depth)
        }
    }

    override fun fetchElementsByAttribute(attrName: String, value: String, m: MutableMap<String, Any>) {
        for (r in this.fetchChildNodesList()!!) {
            r.fetchElementsByAttribute(attrName, value, m)
        }
    }

    override fun fetchElementsByType(value: String, m: MutableMap<String, Any>) {
        for (r in this.fetchChildNodesList()!!) {
            r.fetchElementsByType(value, m)
        }
    }

    override fun fetchElementsByName(n: String, r: MutableCollection<Element>) {
        for(child in this.fetchChildNodesList()!!) {
            child.fetchElementsByName(n, r)
        }
    }

    fun applyAttributeAtLevel(level: Int, attrName: String, attrVal: String, overwrite: Boolean) {
        for (r in this.fetchChildNodesList()!!) {
            // Children are called with current level 1; the root itself never receives the
            // attribute.
            r.applyAttributeAtLevel(level, attrName, attrVal, 1, overwrite)
        }
    }


    /**
     * Clears only the root's own incoming and outgoing references; children are untouched.
     */
    fun removeDependencies() {
        if (this.incoming != null)
            this.incoming = null
        if (this.outgoing != null)
            this.outgoing = null
    }

    @Throws(StoppedTraversingException::class)
    override fun traverseElements(tv: TraverseVisitor) {
        for (n in this.childNodes!!) {
            n!!.traverseElements(tv)
        }
    }

    @Throws(StoppedTraversingException::class)
    override fun traverseElementsLevel(tv: TraverseVisitor, levelNow: Int, levelTarget: Int) {
        // Direct children receive levelNow + 1, so a root entered at 0 hands 1 to them.
        for (n in this.childNodes!!) {
            n.traverseElementsLevel(tv, levelNow + 1, levelTarget)
        }
    }

    @Throws(StoppedTraversingException::class)
    override fun traverseElements(tElement: Element?, tv: TwoModelsTraversing) {
        if (this.childNodes != null) {
            for (n in this.childNodes!!) {
                // tElement must be non-null whenever there is a child, or this line throws.
                val elem = tElement!!.fetchChildByName(n.name)
                n.traverseElements(elem, tv)
            }
        }
    }

    override fun createRecursively(totalModelNode: Element?, thisModel: ElementGraphModel, output: ElementGraphModel) {
        if (this.childNodes != null) {
            for (c in this.fetchChildNodesList()!!) {
                // Each child recurses alongside the equally named child of totalModelNode, which
                // must be non-null when children exist.
                val totalModelNodeC = totalModelNode!!.fetchChildByName(c.name)
                c.createRecursively(totalModelNodeC, thisModel, output)
            }
        }
    }

    override fun nameEquals(name: String?): Boolean {
        return this.name == name
    }

    override fun fetchElementsByNameIgnoreCase(searchedName: String, r: ArrayList<Element>) {
        for (e in this.childNodes!!) {
            e.fetchElementsByNameIgnoreCase(searchedName, r)
        }
    }

    override fun createRecursively(thisModel: ElementGraphModel, output: ElementGraphModel) {
        if (this.childNodes != null) {
            for (e in this.childNodes!!) {
                e!!.createRecursively(thisModel, output)
            }
        }
    }

    /**
     * Without a totalModel, every child searches with a null counterpart; with one, each child
     * gets the same-named child of that model's root node.
     */
    @Throws(InterruptedException::class)
    fun getElementsByAttribute(attributeName: String, allowedValue: String, comparator: AttrValueComparator, elements: HashSet<Element>, sr: SearchResult, totalModel:ElementGraphModel?) {
        if (this.childNodes != null) {
            for (c in this.fetchChildNodesList()!!) {
                if (totalModel != null) {
                    val tmElem = totalModel.rootNode.fetchChildByName(c.name)
                    c.fetchElementsByAttribute(attributeName, allowedValue, comparator, elements, sr, tmElem)
                }
                else {
                    c.fetchElementsByAttribute(attributeName, allowedValue, comparator, elements, sr, null)
                }
            }
        }
    }

    fun hasChild(ancestor: Element): Boolean {
        if (this.childNodes != null) {
            for (e in this.childNodes!!) {
                // Identity comparison, and only direct children are checked, not deeper
                // descendants.
                if (e === ancestor) {
                    return true
                }
            }
            return false
        }
        return false
    }

    override fun findLeafsWithoutEdges(withoutIncoming: Boolean, out: MutableList<Element>) {
        if (this.childNodes != null) {
            for (e in this.childNodes!!) {
                e.findLeafsWithoutEdges(withoutIncoming, out)
            }
        }
    }

    override fun removeWithoutAttribute(attr: String) {
        if (this.childNodes != null) {
            // Loops over a snapshot copy, so changes to childNodes during the loop do not disturb
            // iteration.
            for (e in ArrayList(this.childNodes!!)) {
                e.removeWithoutAttribute(attr)
            }
        }
    }
}
