/*
 * Flattens the outgoing lists of a sequence of elements into one iterator of SElementAssociation,
 * skipping elements whose outgoing list is null or empty. hasNext casts the wrapped iterator to
 * ElemIterator and scans the iterator returned by copyIterator, so any other iterator type fails
 * with ClassCastException. next does the same scan on the wrapped iterator itself and throws
 * NoSuchElementException when the scan ends without finding such an element.
 */
package obvanix.analyzerbase.data

import java.util.NoSuchElementException

class SElementAssociationIterator(private val iter: Iterator<Element>) : Iterator<SElementAssociation> {
    /**
     * Holds -1 when no list is in progress; otherwise it is the next position to read in
     * currentElement's outgoing list.
     */
    internal var index = -1
    private var currentElement: Element? = null
    /**
     * The first hasNext cannot use index, because currentElement is still null.
     */
    internal var firstTime = true

    override fun hasNext(): Boolean {
        if (firstTime) {
            firstTime = false

            // Look ahead on a copy so the underlying iterator is not advanced
            val clonedIter = (iter as ElemIterator).copyIterator()
            var hasNext = clonedIter.hasNext()
            var depNull = true
            while (hasNext && depNull) {
                val c = clonedIter.next()
                hasNext = clonedIter.hasNext()
                // The scan stops at the first element with outgoing entries; the branches below
                // all reduce to returning !depNull.
                depNull = c.outgoing == null || (c.outgoing!!.size == 0)
            }

            if (!hasNext && !depNull) {
                return true
            } else if (hasNext && !depNull) {
                return true
            } else if (!hasNext && depNull) {
                return false
            } else if (hasNext && depNull) {
                return false
            }

            return false
        }
        // When index > -1 this bound always holds, because next resets index to -1 on reaching the
        // end of the list.
        if (index > -1 && index + 1 <= currentElement!!.outgoing!!.size) {
            return true
        } else {
            val clonedIter = (iter as ElemIterator).copyIterator()
            var hasNext = clonedIter.hasNext()
            var depNull = true
            while (hasNext && depNull) {
                val c = clonedIter.next()
                hasNext = clonedIter.hasNext()

                depNull = c.outgoing == null || (c.outgoing!!.size == 0)
            }

            if (!hasNext && !depNull) {
                return true
            } else if (hasNext && !depNull) {
                return true
            } else if (!hasNext && depNull) {
                return false
            } else if (hasNext && depNull) {
                return false
            }

            return false
        }
    }

    override fun next(): SElementAssociation {
        if (index > -1) {
            // Example: with three entries, successive calls read 0, 1 and 2, and the third call
            // resets index to -1.
            val ea = currentElement!!.outgoing!![index++]
            if (index >= currentElement!!.outgoing!!.size) {
                index = -1
            }
            return ea
        } else {
            val orig = currentElement
            var hasNext = iter.hasNext()
            var depNull = true
            while (hasNext && depNull) {
                currentElement = iter.next()
                hasNext = iter.hasNext()

                depNull = currentElement!!.outgoing == null || (currentElement!!.outgoing!!.size == 0)
            }

            if (orig !== currentElement && !depNull) {
                index = 0
                val ea = currentElement!!.outgoing!![index++]
                if (index >= currentElement!!.outgoing!!.size) {
                    index = -1
                }
                return ea
            } else {
                throw NoSuchElementException("Unknown state error in iterator")
            }
        }
    }
}
