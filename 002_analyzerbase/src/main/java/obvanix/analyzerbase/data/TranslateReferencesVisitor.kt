/*
 * Converts each visited element's placeholder outgoing dependencies into SElementAssociation
 * objects and links both ends. Each target is looked up by id in the handler's element map. A
 * found target gets the association appended to its incoming array, which is sized from
 * incomingCounts and filled at the next free index kept in arrayIndices across visits. Targets
 * that are not found are reported, and their associations are dropped from the source's outgoing
 * array.
 */
package obvanix.analyzerbase.data

import java.util.ArrayList

import obvanix.analyzerbase.util.Counter

class TranslateReferencesVisitor(private val counter: Counter, private val immutable: Boolean, private val handler: XmlToEgmHandler, // Counters for incoming dependencies and where to store them:
private val incomingCounts: Map<Element, Int>, private val arrayIndices: MutableMap<Element, Int>) : TraverseVisitor {

    override fun visit(e: Element) {
        if (e.outgoing != null) {
            var unresolvedDeps: ArrayList<SElementAssociation>? = null
            var i = -1
            for (dep in e.outgoing!!) {
                i++
                val count = counter.now()
                // Prints a timing line whenever the counter reads a multiple of 10000, measured
                // from the timestamp kept in the shared counter.
                if (count % 10000 == 0) {
                    val ts = System.currentTimeMillis()
                    println("Status: " + count
                            + "  Duration of 10000 dependency handling: " + (ts - counter.timestamp))
                    counter.timestamp = ts
                }
                val constructionHelper = dep as ElemAssocConstructionHelper
                val depReal = SElementAssociation(constructionHelper, immutable)
                // Replaces the helper in place, so the filter below finds these same objects when
                // it matches unresolved ones.
                e.outgoing!![i] = depReal
                val elem = handler.elementMap[constructionHelper.elementId]
                depReal.to = elem
                if (elem == null) {
                    System.err.println("MODEL ERROR: no such id: " + constructionHelper.elementId
                            + ", referred from " + dep.fetchFromPath())
                    if (unresolvedDeps == null) {
                        unresolvedDeps = ArrayList()
                    }
                    unresolvedDeps.add(depReal)
                } else {
                    if (elem.incoming == null) {
                        // The array is created at the first reference, with the counted size; the
                        // count must exist and cover every resolved reference to this target. For
                        // example, with count 3 the writes go to slots 0, 1 and 2, and the stored
                        // index ends at 3.
                        elem.incoming = arrayOfNulls<SElementAssociation>(incomingCounts[elem]!!) as Array<SElementAssociation>
                        elem.incoming!![0] = depReal
                        arrayIndices[elem] = 1
                    } else {
                        elem.incoming!![arrayIndices[elem]!!] = depReal
                        arrayIndices[elem] = arrayIndices[elem]!! + 1
                    }
                }
            }
            if (unresolvedDeps != null) {
                if (!unresolvedDeps.isEmpty()) {
                    // Example: 5 outgoing with 2 unresolved gives a new array of 3 that keeps the
                    // resolved ones in their order.
                    val size = e.outgoing!!.size - unresolvedDeps.size
                    val resolvedOutgoing = arrayOfNulls<SElementAssociation>(size)
                    var newI = 0
                    for (ea in e.outgoing!!) {
                        if (!unresolvedDeps.contains(ea)) {
                            resolvedOutgoing[newI] = ea
                            newI++
                        }
                    }
                    e.outgoing = resolvedOutgoing as Array<SElementAssociation>
                }
            }
        }
    }
}
