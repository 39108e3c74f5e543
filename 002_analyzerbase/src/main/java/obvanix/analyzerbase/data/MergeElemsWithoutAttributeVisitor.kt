/*
 * Works on each element alongside its counterpart in the total element; when the counterpart has
 * the given type and withAttr, the element's children whose counterparts lack withoutAttr are
 * removed, after redirectAssociationsFromDescendantsOf is called on the element for each of them.
 */
package obvanix.analyzerbase.data

//Merges the children whose counterpart in the total element does not contain the withoutAttribute, with their outgoing and incoming associations
class MergeElemsWithoutAttributeVisitor(private val elemType: String, private val withAttr: String, private val withoutAttr: String) : ConditionalTraverseWithTotalElementVisitor
{
    override fun visit(element: Element, totalElement: Element): Boolean {
        if (totalElement.typeEquals(elemType) && totalElement.containsAttribute(withAttr)) {
            element.childNodes?.let { elemChilds ->
                val merge = mutableListOf<Element>()
                for (c in elemChilds) {
                    // The !! throws if the total element has no child with the same name.
                    totalElement.fetchChildByName(c.name)!!.apply {
                        if (!containsAttribute(withoutAttr)) {
                            merge.add(c)
                        }
                    }
                }
                // Removal happens in a second loop so that childNodes is not changed while it is
                // being iterated.
                for(elemToBeMerged in merge) {
                    element.redirectAssociationsFromDescendantsOf(elemToBeMerged)
                    elemToBeMerged.remove()
                }
            }
            return false
        }
        return true
    }

}
