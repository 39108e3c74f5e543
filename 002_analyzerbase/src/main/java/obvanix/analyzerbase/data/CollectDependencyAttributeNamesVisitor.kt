package obvanix.analyzerbase.data

// Adds the attribute names of all outgoing dependencies to keySet
class CollectDependencyAttributeNamesVisitor(private val keySet: MutableSet<String>) : TraverseVisitor {
    override fun visit(e: Element) {
        e.outgoing?.let {
            for (ea in it) {
                // Associations without attributes are skipped; keySet being a set drops repeated
                // names.
                if (ea.hasAttrs()) {
                    keySet.addAll(ea.getAttributeNames())
                }
            }
        }
    }
}
