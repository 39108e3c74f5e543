/*
 * Callback that receives one association and returns a Boolean result.
 */
package obvanix.analyzerbase.data

interface ElementAssociationVisitor {
    fun visit(ea: SElementAssociation): Boolean
}
