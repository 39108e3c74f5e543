package obvanix.analyzerbase.data

import java.util.Collections
import java.util.IdentityHashMap
import obvanix.analyzerbase.util.MathUtil

/**
 * Calculates the "coupling" attribute: external / (external + internal + 1), counting the
 * dependencies of the element and its descendants in both directions. Internal ones have both
 * ends inside the element; each is counted once. An element with no dependencies leaving it gets
 * 0, and the value approaches 1 as its external dependencies grow.
 */
class CouplingCalculator {

    /**
     * Resolves the model's (path, level) pairs: each pair blacklists the element at path and its
     * descendants down to the given hierarchy level (top-level elements are level 1).
     */
    fun buildBlacklist(model: GraphModelInterface): Set<Element> {
        // This is an identity set, so membership is decided by reference, not equals.
        val blacklist: MutableSet<Element> = Collections.newSetFromMap(IdentityHashMap())
        for ((path, level) in model.fetchBlacklistedInCoupling()) {
            blacklist.addAll(model.findDescendantsToLevelElem(path, level))
        }
        return blacklist
    }

    /**
     * Dependencies that have a blacklisted element at either end are left out of the count.
     */
    fun calculateCoupling(e: Element, blacklist: Set<Element>) {
        var internal = 0
        var external = 0
        val stack = ArrayDeque<Element>()
        stack.addLast(e)
        while (stack.isNotEmpty()) {
            val x = stack.removeLast()
            // Children are pushed before the blacklist check, so descendants of a blacklisted
            // element are still counted.
            x.childNodes?.let { stack.addAll(it) }
            if (blacklist.contains(x)) {
                continue
            }
            x.outgoing?.forEach { ea ->
                val to = ea.to
                if (to != null && !blacklist.contains(to)) {
                    // Internal dependencies are counted here only, from the outgoing side.
                    if (isInside(to, e)) internal++ else external++
                }
            }
            x.incoming?.forEach { ea ->
                val from = ea.from
                // Incoming ones from inside were already counted as outgoing.
                if (from != null && !blacklist.contains(from) && !isInside(from, e)) {
                    external++
                }
            }
        }
        // Example: 3 external and 6 internal give 3 / 10 = 0.3. The +1 keeps the divisor nonzero
        // when nothing is counted.
        val coupling = external.toDouble() / (external + internal + 1)
        e.addAttribute(GraphModel.COUPLING, MathUtil.plainDecimalFormat(coupling))
    }

    private fun isInside(x: Element, e: Element): Boolean {
        // An element counts as inside itself.
        return x === e || x.isDescendantOf(e)
    }
}
