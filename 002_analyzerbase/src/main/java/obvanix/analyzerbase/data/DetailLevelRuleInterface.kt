/*
 * Declares a rule that exposes an integer depth and whether a depth expression is present.
 */
package obvanix.analyzerbase.data

interface DetailLevelRuleInterface {
	fun depth(): Int
	fun hasDepthExpression(): Boolean
}
