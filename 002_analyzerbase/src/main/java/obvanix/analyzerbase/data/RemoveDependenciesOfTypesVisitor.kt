/*
 * Strips outgoing associations whose type is in typesToBeRemoved from each visited element. Each
 * match is also taken out of the target's incoming array, so both sides agree. A shared tracker
 * counts visited elements for progress output.
 */
package obvanix.analyzerbase.data

import java.util.ArrayList

class RemoveDependenciesOfTypesVisitor internal constructor(val tr: TraverseTracker,
                                       private val started: Long,
                                       private val typesToBeRemoved: Collection<String>) : TraverseVisitor {

    override fun visit(e: Element) {
        tr.phase++
        if (0 == tr.phase % 10000) {
            val dur = System.currentTimeMillis() - started
            println("element ${tr.phase} duration so far $dur")
        }
        if (e.outgoing != null) {
            // Matches are gathered and removed in one batch after the loop, so the outgoing array
            // is not replaced while it is being iterated.
            val removed = ArrayList<SElementAssociation>()
            for (assoc in e.outgoing!!) {
                if (typesToBeRemoved.contains(assoc.fetchType())) {
                    // removing the association means removing it from the
                    // incoming set of associations of the "to" element
                    assoc.to!!.incoming = ElementHandlingUtils.removeFromArrayEA(assoc.to!!.incoming!!, assoc)
                    removed.add(assoc)
                }
            }
            if (!removed.isEmpty()) {
                e.outgoing = ElementHandlingUtils.removeFromArrayEASeveral(e.outgoing!!, removed)
            }
        }
    }
}
