/*
 * Records the outcome of a simplify step; the applied list is cast to MutableList<Element>, not
 * copied.
 */
package obvanix.analyzerbase.data

class SimplifyEffect(
    val abortNeeded: Boolean,
    operationsApplied: MutableList<out Element>,
    val detailBefore: Int,
    val detailAfter: Int,
    val simplifyDepth: Int
) {
    val operationsApplied: MutableList<Element> = operationsApplied as MutableList<Element>
}
