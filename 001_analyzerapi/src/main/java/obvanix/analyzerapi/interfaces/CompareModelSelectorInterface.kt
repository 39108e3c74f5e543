/*
 * Dialog contract for picking two models, A and B, or canceling.
 */
package obvanix.analyzerapi.interfaces

import java.awt.Component

interface CompareModelSelectorInterface {
	fun isCanceled(): Boolean
	fun show(parent: Component?)
	fun selectedA(): String
	fun selectedB(): String
}
