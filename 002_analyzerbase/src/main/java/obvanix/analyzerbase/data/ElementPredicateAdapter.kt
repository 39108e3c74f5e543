package obvanix.analyzerbase.data

import java.util.function.Predicate

/**
 * Wrap a Kotlin function as a predicate.
 */
internal class ElementPredicateAdapter(private val function: (Any?) -> Boolean) : Predicate<Any?> {

    /**
     * The value is passed through unchanged, nulls included, and the result is returned as is.
     */
    override fun test(value: Any?): Boolean {
        return function.invoke(value)
    }
}
