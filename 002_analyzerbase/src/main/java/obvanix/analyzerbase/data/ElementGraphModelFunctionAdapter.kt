package obvanix.analyzerbase.data

/**
 * Converts a Kotlin function to a Java function
 */
internal class ElementGraphModelFunctionAdapter(private val function: (Any?) -> Any?) : java.util.function.Function<Any?, Any?> {
    /**
     * Delegates directly; nulls pass through to the wrapped function unchanged.
     */
    override fun apply(t: Any?): Any? {
        return function(t)
    }
}
