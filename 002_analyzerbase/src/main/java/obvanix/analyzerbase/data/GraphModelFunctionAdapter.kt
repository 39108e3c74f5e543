package obvanix.analyzerbase.data

import java.util.function.Function

/**
 * Adapts a Kotlin function to java.util.function.Function.
 */
internal class GraphModelFunctionAdapter<T, R>(
        private val function: (T) -> R
) : Function<T, R> {
    /**
     * Only forwards to the wrapped Kotlin function, so its exceptions and null handling carry
     * through unchanged.
     */
    override fun apply(item: T): R = function(item)
}
