/*
 * Prints the given message to standard error for each association in a visited element's outgoing
 * or incoming list that starts or ends at the element about to be removed; an association matching
 * at both ends prints it twice.
 */
package obvanix.analyzerbase.data

class InconsistencyReportVisitor(private val elemToBeRemoved: Element, private val msg: String) : TraverseVisitor {
    override fun visit(e: Element) {
        // Null association lists are skipped, and matching is by identity, so an equal but
        // distinct element does not count.
        e.outgoing?.let { outgoing ->
            outgoing.forEach { ea ->
                if (ea.to === elemToBeRemoved) {
                    System.err.println(msg)
                }
                if (ea.from === elemToBeRemoved) {
                    System.err.println(msg)
                }

            }
        }
        e.incoming?.let { incoming ->
            incoming.forEach { ea ->
                if (ea.from === elemToBeRemoved) {
                    System.err.println(msg)
                }
                if (ea.to === elemToBeRemoved) {
                    System.err.println(msg)
                }
            }
        }
    }

}
