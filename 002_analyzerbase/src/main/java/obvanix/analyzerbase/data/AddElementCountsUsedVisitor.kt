/*
 * Counts visited associations per target path from buildPath, so three associations to one target
 * leave that path at 3; visit returns true each time.
 */
package obvanix.analyzerbase.data

class AddElementCountsUsedVisitor(private val counts: MutableMap<String, Int>) : ElementAssociationVisitor {
    override fun visit(ea: SElementAssociation): Boolean {
        val elementPath = ea.to!!.buildPath()
        if (counts.containsKey(elementPath))
            counts[elementPath] = counts[elementPath]!! + 1
        else
            counts[elementPath] = 1
        return true
    }
}
