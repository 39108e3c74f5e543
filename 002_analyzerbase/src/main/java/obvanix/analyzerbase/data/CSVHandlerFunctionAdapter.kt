/*
 * Exposes a Kotlin lambda as a Java Function; apply returns whatever the lambda returns for the
 * item.
 */
package obvanix.analyzerbase.data

import java.util.function.Function

class CSVHandlerFunctionAdapter(private val function: (t: Any?) -> Any?) : Function<Any?, Any?> {
	override fun apply(item: Any?): Any? {
		return function.invoke(item)
	}

}
