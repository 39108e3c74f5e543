/*
 * Cuts an element's associations in the direction or directions the search mode selects. Each
 * association is also removed from the array on the other end, so neither element keeps a link to
 * an association the other has dropped.
 */
package obvanix.analyzerbase.data

import obvanix.analyzerbase.filtering.DepSearchMode

class RemoveAssociationsTraverser internal constructor(private val sel: DepSearchMode) : TraverseVisitor {
    override fun visit(e: Element) {
        if (sel == DepSearchMode.Used || sel == DepSearchMode.UsersAndUsed) {
            if (null != e.outgoing) {
                for (ea in e.outgoing!!) {
                    // remove from "from" => "to".incoming
                    ea.to!!.incoming = ElementHandlingUtils.removeFromArrayEA(ea.to!!.incoming!!, ea)
                }
                // Cleared only after the loop, because the loop reads this array; every far end
                // has already been patched by then.
                e.outgoing = null
            }
        }
        if (sel == DepSearchMode.Users || sel == DepSearchMode.UsersAndUsed) {
            if (null != e.incoming) {
                for (ea in e.incoming!!) {
                    // remove from "to" => "from".outgoing
                    ea.from!!.outgoing = ElementHandlingUtils.removeFromArrayEA(ea.from!!.outgoing!!, ea)
                }
                e.incoming = null
            }
        }
    }
}
