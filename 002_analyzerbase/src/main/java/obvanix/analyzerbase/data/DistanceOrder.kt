/*
 * Compares elements by ascending distance in d; elements absent from d take Int.MAX_VALUE, so they
 * sort last and tie among themselves.
 */
package obvanix.analyzerbase.data

class DistanceOrder(private val d: Map<Element, Int>) : (Element, Element) -> Int {
    override operator fun invoke(o1: Element, o2: Element): Int {
        return d.getOrDefault(o1, Int.MAX_VALUE) - d.getOrDefault(o2, Int.MAX_VALUE)
    }
}
