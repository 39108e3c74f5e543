package obvanix.analyzerbase.graphalgo

import java.util.ArrayList
import java.util.Stack
import obvanix.analyzerbase.data.Element

/**
 * Records the longest stack seen and the cycles found.
 */
class RecordStack {

    internal var current = Stack<Element>()

    internal var cycles: MutableList<List<Element>> = ArrayList()

    companion object {
        private val MIN_CYCLE_SIZE = 4
    }

    fun checkPoint(currentStack: Stack<Element>) {
        // Uses <= so that a stack of equal length replaces the recorded one, which then holds the
        // latest longest path.
        if (current.size <= currentStack.size) {
            // Copies the stack so later pushes and pops by the caller do not change the record.
            current = Stack()
            current.addAll(currentStack)
        }
    }

    fun addCycle(currentStack: Stack<Element>, x: Element) {
        // Recording stops once more than 10 cycles are stored, so at most 11 are kept.
        if (cycles.size > 10) {
            return
        }

        val cycle = ArrayList<Element>()
        var found = false
        // Keeps the part of the stack from the first occurrence of x to the top, e.g. [a,b,c,d]
        // with x=b gives [b,c,d,b].
        for (e in currentStack) {
            if (e === x) {
                found = true
                cycle.add(e)
                continue
            }
            if (found) {
                cycle.add(e)
            }
        }
        cycle.add(x) // add the root that completes the loop

        // The size includes the repeated root, so the smallest kept cycle has three distinct
        // elements.
        if (cycles.contains(cycle) || cycle.size < MIN_CYCLE_SIZE) { // we already have this cycle or it is not large enough.
            return
        }

        cycles.add(cycle)
    }

}
