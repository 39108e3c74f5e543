/*
 * Prunes and collapses an element tree by walking it in step with a second tree, looking up each
 * child's counterpart there by name, so a missing counterpart makes the !! throw. Three walks pass
 * chosen children to mergeAndMark on their parent together with the shared ops list.
 * flattenReduceLeafs rebuilds the tree into a model, folding nodes below a detail level into an
 * ancestor and lifting dependency targets the same way.
 */
package obvanix.analyzerbase.data

@Suppress("UNUSED_PARAMETER", "UnusedPrivateMember")
class ElementRemovalAlgorithms {

    /** Removes elements on a given level and merges their dependencies. */
    @Throws(ObvanixEngineError::class)
    fun removeAndMergeElementsOnLevel(
        e: Element,
        d: Int, currentLevel: Int,
        mergeDeps: Boolean,
        mergeAttrs: Boolean,
        tmElem: Element?,
        ops: MutableList<Element>,
        m: ElementGraphModel) {
        // Merging happens only where currentLevel + 1 equals d. Called with currentLevel 0 and d
        // 2, level-1 children recurse and their level-2 children are merged, while a start already
        // at or past d merges nothing.
        e.childNodes?.forEach { c ->
            val tC = tmElem!!.fetchChildByName(c.name)!!
            if (currentLevel + 1 == d) {
                e.mergeAndMark(mergeDeps, mergeAttrs, tmElem, ops, c, tC)
            } else {
                removeAndMergeElementsOnLevel(c, d, currentLevel + 1, mergeDeps, mergeAttrs,
                    tC, ops, m)
            }
        }
    }

    /**
     * Remove all nodes that do not have a specific attribute from a given level of hierarchy.
     */
    @Throws(ObvanixEngineError::class)
    fun removeAndMergeNonRepoElementsOnLevelRestrict(
        e: Element,
        d: Int, currentLevel: Int,
        mergeDeps: Boolean,
        mergeAttrs: Boolean,
        attrRestriction: String, // only elements that have this attribute will be preserved
        tmElem: Element,
        ops: MutableList<Element>,
        m: ElementGraphModel) {
        e.childNodes?.forEach { c ->
            val tC = tmElem.fetchChildByName(c.name)!!
            // Children whose counterpart has attrRestriction are kept and not walked further, and
            // repository counterparts are walked through at any level.
            if (!tC.containsAttribute(attrRestriction)) {
                if (tC.typeEquals("repository")) {
                    removeAndMergeNonRepoElementsOnLevelRestrict(c, d, currentLevel + 1, mergeDeps,
                        mergeAttrs, attrRestriction, tC, ops,
                        m)
                } else if (currentLevel + 1 == d) {
                    // At level d a child survives and is searched deeper if its counterpart's
                    // subtree holds the attribute or a repository, or if a repository sibling
                    // exists; otherwise it is merged into e.
                    if (tC.descendantsContain(attrRestriction) // keep if descendants have the attribute or repositories
                        || tC.containsDescendantOfType("repository")
                        || c.containsSiblingOfType("repository", tC)) {
                        removeAndMergeNonRepoElementsOnLevelRestrict(c, d, currentLevel + 1,
                            mergeDeps,
                            mergeAttrs, attrRestriction, tC, ops,
                            m)
                    } else {
                        e.mergeAndMark(mergeDeps, mergeAttrs, tmElem, ops, c, tC)
                    }
                } else {
                    removeAndMergeNonRepoElementsOnLevelRestrict(c, d, currentLevel + 1, mergeDeps,
                        mergeAttrs, attrRestriction, tC, ops,
                        m)
                }
            }
        }
    }

    /**
     * Remove leaf nodes throughout the tree.
     */
    @Throws(ObvanixEngineError::class)
    fun removeLeaves(e: Element, mergeDeps: Boolean, mergeAttributes: Boolean, attrRestriction: String?,
                     tmElem: Element, ops: MutableList<Element>,
                     m: ElementGraphModel) {
        e.childNodes?.forEach { c ->
            val tC = tmElem.fetchChildByName(c.name)!!
            // A leaf is merged when no restriction is given or when its counterpart lacks the
            // attribute; any other child is walked into.
            if (c.isLeaf && (attrRestriction == null || (!tC.containsAttribute(attrRestriction))
                )) {
                e.mergeAndMark(mergeDeps, mergeAttributes, tmElem, ops, c, tC)
            } else {
                removeLeaves(c, mergeDeps, mergeAttributes, attrRestriction,  tC, ops, m)
            }
        }
    } // end removeLeaves

    /**
     * Reduce leaf nodes along the tree, as well as self-referencing dependencies.
     */
    fun flattenReduceLeafs(elem: Element, detail: Int, i: Int, newElem: Element, egm: ElementGraphModel) {
        // Each dependency target is lifted to its ancestor at level detail, or kept as it is when
        // fetchParentOfLevel returns null, and is then mapped to its element in egm.
        elem.outgoing?.forEach { ea ->
            var liftedTarget = ea.to!!.fetchParentOfLevel(detail)
            if (liftedTarget == null) {
                liftedTarget = ea.to
            }
            val newTarget = egm.createOrGetElement(liftedTarget!!)
            // Dependencies that land on the node being built are dropped, so links inside a folded
            // subtree do not become self-loops.
            if (newTarget !== newElem) {
                newTarget.initializeAttributesFrom(liftedTarget)
                val newea = SElementAssociation(newElem, newTarget, ea.fetchType())
                newea.initElems()
                // add attributes from existing association
                if (ea.assocAttrs != null) {
                    newea.assocAttrs = ea.assocAttrs
                }
            } // else self reference
        }
        elem.childNodes?.forEach { child ->
            var newElemC = newElem
            // With detail 2 and i starting at 0, children and grandchildren get copies, while
            // deeper descendants reuse their grandchild copy and add their dependencies to it.
            if (i + 1 <= detail) {
                newElemC = newElem.createChild(child.name)
                newElemC.initializeAttributesFrom(child)
            }
            flattenReduceLeafs(child, detail, i + 1, newElemC, egm)
        }
    } // end reduceLeafs
}
