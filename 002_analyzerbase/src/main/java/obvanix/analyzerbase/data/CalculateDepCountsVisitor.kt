/*
 * Tallies outgoing associations by type across visited elements, so two associations of type A and
 * one of type B give A=2, B=1.
 */
package obvanix.analyzerbase.data

class CalculateDepCountsVisitor(private val depTypeCount: MutableMap<String, Int>) : TraverseVisitor {
    override fun visit(e: Element) {
        e.outgoing?.forEach {ea ->
            if (depTypeCount.containsKey(ea.type)) {
                depTypeCount[ea.type] = depTypeCount[ea.type]!!.plus(1)
            } else {
                depTypeCount[ea.type] = 1
            }
        }
    }
}
