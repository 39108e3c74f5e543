/*
 * Records associations whose target has toG as an ancestor, returning false after a match and true
 * otherwise; a null toG throws.
 */
package obvanix.analyzerbase.data

class ConcreteVersionVisitor(
        private val toG: Element?,
        private val output: ArrayList<SElementAssociation>
) : ElementAssociationVisitor {

    override fun visit(ea: SElementAssociation): Boolean {
        if (ea.to!!.containsAncestor(toG!!)) {
            output.add(ea)
            return false
        }
        return true
    }
}
