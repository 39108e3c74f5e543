/*
 * Exposes a Kotlin lambda as a Java Predicate; test returns the lambda's Boolean result unchanged.
 */
package obvanix.analyzerbase.data

import java.util.function.Predicate

class CSVHandlerPredicateAdapter(private val function: (t: Any?) -> Boolean) : Predicate<Any?> {
	override fun test(item: Any?): Boolean {
		return function.invoke(item)
	}

}
