/*
 * Appends each visited element to queue in visit order, without filtering.
 */
package obvanix.analyzerbase.data

class CollectQueueVisitor(private val queue: MutableList<Element>) : TraverseVisitor {
    override fun visit(e: Element) {
        queue.add(e)
    }
}
