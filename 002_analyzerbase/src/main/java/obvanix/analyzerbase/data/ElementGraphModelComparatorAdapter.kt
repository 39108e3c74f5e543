/*
 * Wraps a two-argument Kotlin function as a java.util.Comparator and passes each comparison to it
 * unchanged.
 */
package obvanix.analyzerbase.data

import java.util.Comparator

internal class ElementGraphModelComparatorAdapter(private val function: (Any?, Any?) -> Int) : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        return function(o1, o2)
    }
}
