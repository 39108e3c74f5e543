package obvanix.analyzerbase.data

import java.util.function.Function

/**
 * Adapts a Kotlin function to java.util.function.Function, passing the argument straight through.
 */
class CSVHandlerFunctionAdapter(private val function: (t: Any?) -> Any?) : Function<Any?, Any?> {
	override fun apply(p0: Any?): Any? {
		return function.invoke(p0)
	}

}
