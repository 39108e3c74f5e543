/*
 * Exposes a Kotlin lambda as a Java Function; apply returns the lambda's result for the item
 * unchanged.
 */
package obvanix.analyzerbase.data

import java.util.function.Function

class DepsDataSourceFunctionAdapter(private val function: (t: Any?) -> Any?) : Function<Any?, Any?> {
	override fun apply(item: Any?): Any? {
		return function.invoke(item)
	}

}
