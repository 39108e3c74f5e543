/*
 * Singleton predicate that returns true exactly when the given Element is non-null, so it can
 * filter out nulls.
 */
package obvanix.analyzerbase.data

import java.util.Objects

object NonNullElementFilter : (Element?) -> Boolean {
	override fun invoke(it: Element?): Boolean {
		return Objects.nonNull(it)
	}


}
