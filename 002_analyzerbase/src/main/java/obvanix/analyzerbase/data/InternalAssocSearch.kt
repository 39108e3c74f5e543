/*
 * Mirrors an element subtree into a new model down to a detail level and collects internal
 * associations for each mirrored element. searchAssociationsInternalDeps walks thisElem's subtree
 * depth-first, keeps a matching cursor in the global tree by child name, and hands each pair to
 * Element.addInternalAssocWithMap, which appends to output. addInternalAssoc turns a global
 * element's incoming associations into associations between new-model elements.
 */
package obvanix.analyzerbase.data

import obvanix.analyzerbase.filtering.DepSearchMode
import obvanix.analyzerbase.util.Counter

object InternalAssocSearch {
    @Throws(InterruptedException::class)
    fun searchAssociationsInternalDeps(
        thisElem: Element,
        newModel: ElementGraphModel,
        detailLevel: Int,
        depsSelection: DepSearchMode,
        elements: Set<Element>,
        recurseLevel: Int,
        abstracted: MutableSet<Element>,
        ancCache: MutableMap<Int, Element>?,
        parentInNewModel: Element?,
        currentLevel: Int,
        globalParent: Element,
        totalModelToNewModelMap: Map<Element, Element>,
        counter: Counter,
        output: MutableList<SElementAssociation>
    ) {
        // Elements in the exclusion set are skipped along with their whole subtree.
        if (elements.contains(thisElem)) {
            println("searchAssociationsInternalDeps ignore ");
            return
        }
        val thisElementAbstracted: Element
        // Up to detailLevel each element gets its own node under parentInNewModel, and deeper ones
        // fold into that parent. With detailLevel 2, levels 1 and 2 get nodes and a level-3
        // element reuses its level-2 node, so its associations land there. parentInNewModel must
        // be non-null.
        if (currentLevel <= detailLevel) {
            thisElementAbstracted = parentInNewModel!!.createOrGetElement(thisElem.name, 0)
        } else {
            thisElementAbstracted = parentInNewModel!!
        }
        abstracted.add(thisElementAbstracted)

        // If the global tree has no child of the same name, this branch ends here and its children
        // are not visited.
        val globalElement: Element? = globalParent.fetchChildByName(thisElem.name)
        if (globalElement == null) {
            System.err.println("Null pointer with globalElement searchAssociations2 " + thisElem.buildPath())
            return
        }

        Element.addInternalAssocWithMap(
            detailLevel,
            thisElementAbstracted,
            globalElement,
            ancCache,
            totalModelToNewModelMap,
            output
        )
        // The interrupt flag is checked once per visited element, so a long walk can be cancelled
        // between elements.
        if (Thread.interrupted()) throw InterruptedException("Interrupted")

        if (thisElem.fetchChildCount() > 0) {
            // The loop runs over a copy of the child list. fetchChildNodesList must not return
            // null once the child count is positive.
            val children: ArrayList<Element> = ArrayList<Element>(thisElem.fetchChildNodesList()!!)
            for (e in children) {
                searchAssociationsInternalDeps(
                    e,
                    newModel,
                    detailLevel,
                    depsSelection,
                    elements,
                    recurseLevel,
                    abstracted,
                    ancCache,
                    thisElementAbstracted,
                    currentLevel + 1,
                    globalElement,
                    totalModelToNewModelMap,
                    counter,
                    output
                )
            }
        }
    }

    fun addInternalAssoc(
        newModel: ElementGraphModel,
        detailLevel: Int,
        thisElementAbstracted: Element,
        globalElement: Element,
        ancCache: MutableMap<Int, Element>?,
        results: MutableList<SElementAssociation>
    ) {
        val incomingAssociations: Array<SElementAssociation>? = globalElement.incoming

        if (incomingAssociations != null) {
            for (assoc in incomingAssociations) {
                // Each source is lifted to its ancestor at detailLevel, and ancCache is reused
                // across calls.
                val ancestorOfSource = assoc.from!!.fetchAncestorOfLevelCached(detailLevel, ancCache)!!
                val userElement: Element? = newModel.getElement(ancestorOfSource)
                if (userElement != null) {

                    // Sources with no counterpart in the new model are dropped. Two sources that
                    // share an ancestor give two entries.
                    results.add(SElementAssociation(userElement, thisElementAbstracted, assoc.type))
                }
            }
        }
    }
}
