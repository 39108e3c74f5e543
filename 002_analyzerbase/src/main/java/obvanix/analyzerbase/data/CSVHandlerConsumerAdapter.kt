/*
 * Exposes a Kotlin lambda as a Java Consumer; accept forwards each item straight to it.
 */
package obvanix.analyzerbase.data

import java.util.function.Consumer

class CSVHandlerConsumerAdapter(private val function: (t: Any?) -> Unit) : Consumer<Any?> {
	override fun accept(item: Any?): Unit {
		return function.invoke(item)
	}

}
