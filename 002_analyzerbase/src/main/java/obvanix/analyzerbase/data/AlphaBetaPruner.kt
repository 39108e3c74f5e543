package obvanix.analyzerbase.data

import java.util.HashMap

class AlphaBetaPruner {

    private val handledElements = HashMap<Element, Int>()

    // Returns true if pruned
    fun prunePathTo(e: Element, recurseLevel: Int): Boolean {
        // An element is revisited only when reached at a deeper recurse level than any recorded
        // before; equal or shallower levels are pruned.
        if (handledElements.containsKey(e)) {
            if (recurseLevel > handledElements[e]!!) {
                handledElements[e] = recurseLevel

                return false // Not pruned, needs to be handled again
            }
            return true // Pruned, already handled
        }
        handledElements[e] = recurseLevel

        return false // Not pruned
    }

}
