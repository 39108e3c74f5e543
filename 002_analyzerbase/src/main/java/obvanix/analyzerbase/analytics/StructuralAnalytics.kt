/*
 * Annotates compared associations in an element graph with the roles of their ends and with
 * penalty scores. checkForExceptionalNewDependencies walks every element from the root. For each
 * outgoing association marked "compare", it classifies both ends as Test, Production, an external
 * variant or Unknown, then writes attributes on the association. Both penalties climb from the two
 * endpoints toward a common ancestor. At each level they count associations between the two
 * ancestor subtrees, and calcDetailFactor weights levels near the root far more heavily than deep
 * ones.
 */
package obvanix.analyzerbase.analytics

import obvanix.analyzerbase.data.Element
import obvanix.analyzerbase.data.ElementAssociationVisitor
import obvanix.analyzerbase.data.ElementGraphModel
import obvanix.analyzerbase.data.RootElement
import obvanix.analyzerbase.data.SElementAssociation
import kotlin.math.max
import kotlin.math.min

class StructuralAnalytics {

    /**
     * Finds the External node once, then analyses every element. Removing from the front makes the
     * list a queue, so elements are visited level by level. Both branches of the compare check
     * make the same call.
     */
    fun checkForExceptionalNewDependencies(model: ElementGraphModel) {
        val ts1 = System.currentTimeMillis()
        println("checkForExceptionalNewDependencies")

        // need to detect the external
        var external = findExternalElem(model.rootNode)

        val stack = mutableListOf<Element>()
        stack.add(model.rootNode)
        while (stack.isNotEmpty()) {
            val elem = stack.removeAt(0)
            if (elem.containsAttribute("compare")) {
                analyzeAssocMetrics(elem, external)
            } else {
                analyzeAssocMetrics(elem, external)
            }
            if (elem.childNodes != null) {
                for (child in elem.childNodes!!) {
                    stack.add(child)
                }
            }
        }
        val dur = System.currentTimeMillis() - ts1
        println("checkForExceptionalNewDependencies dur $dur")
    }

    /**
     * Looks only at the root's grandchildren and returns the first one named External in iteration
     * order, or null.
     */
    private fun findExternalElem(rootNode: RootElement): Element? {
        if (rootNode.childNodes != null) {
            for (elem in rootNode.childNodes!!) {
                if (elem.childNodes != null) {
                    for (child in elem.childNodes!!) {
                        if (child.nameEquals("External")) {
                            return child
                        }
                    }
                }
            }
        }

        return null
    }

    /**
     * Only associations with a compare attribute are touched. Every one gets user_role, used_role
     * and upstream_impact. Coupling attributes are added only for Production→Production or
     * Test→Production.
     */
    private fun analyzeAssocMetrics(elem: Element, external: Element?) {
        if (elem.outgoing != null) {
            for (ea in elem.outgoing!!) {
                if (ea.hasAttribute("compare")) {
                    val userRole = resolveRoleOfElem(ea.from!!, external)
                    val usedRole = resolveRoleOfElem(ea.to!!, external)
                    ea.addAttribute("user_role", userRole.toString())
                    ea.addAttribute("used_role", usedRole.toString())
                    var upstream = calculateUpstreamPenalty(ea)
                    // reduce the impact of rest_api associations
                    if (ea.typeEquals("rest_api")) {
                        // Upstream 1000.0 on a rest_api association becomes about 318.3.
                        upstream /= Math.PI
                    }
                    ea.addAttribute("upstream_impact", upstream.toString())
                    // if prod -> prod then do intermediate dependency analysis
                    if (userRole == ElemRole.Production && usedRole == ElemRole.Production) {
                        val couplingAndUnique = calculateCouplingPenalty(ea)
                        var couplingImpact = couplingAndUnique.first
                        if (ea.typeEquals("rest_api")) {
                            // Divides by π², about 9.87, so 100000.0 becomes about 10132.
                            couplingImpact /= (Math.PI * Math.PI)
                        }
                        ea.addAttribute("coupling_impact", couplingImpact.toString())
                        val unique = couplingAndUnique.second
                        if (unique != null) {
                            // Written as "pathA --> pathB" for the ancestor pair where no existing
                            // dependency crossed from one subtree to the other.
                            ea.addAttribute("directed_unique_association", "${unique.first.buildPath()} --> ${unique.second.buildPath()}")
                        }
                    } else if (userRole == ElemRole.Test && usedRole == ElemRole.Production) {
                        // Same coupling calculation, without the rest_api reduction, stored under
                        // separate test_to_prod keys.
                        val c = calculateCouplingPenalty(ea)
                        ea.addAttribute("test_to_prod_coupling_impact", c.first.toString())
                        val unique = c.second
                        if (unique != null) {
                            ea.addAttribute("test_to_prod_directed_unique_association", "${unique.first.buildPath()} --> ${unique.second.buildPath()}")
                        }
                    }
                }
            }
        }
    }

    // fixme move to SElem, esp. if mixed used
    private fun resolveRoleOfElem(e: Element, external: Element?): ElemRole {
        // An element that is a file or lies inside one is Test when that file has testcode_loc and
        // Production otherwise. This check runs before the External check, so it takes precedence.
        val fileLevelElem = if (e.typeEquals("file")) e else e.fetchAncestorOfType("file")
        if (fileLevelElem != null) {
            // but note, when testcode_loc removed possible issue ahead
            // FIXME should be based on PathClassification
            return if (fileLevelElem.containsAttribute("testcode_loc")) ElemRole.Test else ElemRole.Production
        }
        // Outside files, elements under External are split by _only_in: "B" gives NewExternal, "A"
        // gives RemovedExternal, and anything else gives ExistingExternal.
        if (external != null && e.containsAncestor(external)) {
            return if (e.hasAttributeAndValue("_only_in", "B"))
                ElemRole.NewExternal
            else if (e.hasAttributeAndValue("_only_in", "A"))
                ElemRole.RemovedExternal
            else
                ElemRole.ExistingExternal
        }
        return ElemRole.Unknown
    }

    // found some weaknesses when algo goes to top/root
    private fun calculateCouplingPenalty(targetEa: SElementAssociation): Pair<Double, Pair<Element, Element>?> {
        // Climbs one level per pass: the deeper side first, or both sides when their depths are
        // equal. It stops when the ends meet, when a reaches depth 1, or when a parent is missing.
        // For example, from depths 5 and 3, a rises to 4 and then to 3, and after that both rise
        // together.
        var a = targetEa.from
        var b = targetEa.to

        var detailfactor = 1.0
        var couplingPenalty = 0.0
        var ad = 0
        var bd = 0
        var breakdown = ""
        var uniqueConnection: Pair<Element, Element>? = null
        while (a != b) {
            detailfactor += 1.0
            ad = a!!.fetchDepth()
            bd = b!!.fetchDepth()

            // we don't want to traverse all the way to the top so we break if we reach depth 1
            if (ad == 1) {
                break
            }


            if (ad > bd) {
                a = a!!.parent
                if (a == null) {
                    break
                }
            } else if (bd > ad) {
                b = b!!.parent
                if (b == null) {
                    break
                }
            } else {
                a = a!!.parent
                if (a == null) {
                    break
                }
                b = b!!.parent
                if (b == null) {
                    break
                }
            }

            // fixme is this correct
            if (a == b) {
                break
            }

            val downDeps = mutableSetOf<SElementAssociation>()
            // we need a list with all existing dependencies
            // We need the knowledge that of n>1 dependencies exists between the subparts
            val existingMatchingDependencies = mutableListOf<SElementAssociation>()

            // downDeps collects associations visited from a whose target is b or lies below b; the
            // visitor always returns true, so the traversal continues.
            a!!.traverseEA(object  : ElementAssociationVisitor{
                override fun visit(ea: SElementAssociation): Boolean {
                    if (ea.to != b && !ea.to!!.isDescendantOf(b!!)) {
                        return true
                    }
                    downDeps.add(ea)
                    // WARNING a bit error prone to rely on the compare removing attr, filtering here
                    if (existingDependency(ea)) {
                        existingMatchingDependencies.add(ea)
                    }
                    return true
                }
            })
            // Empty when nothing crosses or everything crossing was added. Later, higher levels
            // overwrite this pair, so the highest such level is kept.
            if (existingMatchingDependencies.isEmpty()) {
                uniqueConnection = Pair(a!!,b!!)
            }

            // Counts the reverse direction, b toward a; neither direction filters out added
            // associations here.
            val upDeps = mutableSetOf<SElementAssociation>()
            b!!.traverseEA(object  : ElementAssociationVisitor{
                override fun visit(ea: SElementAssociation): Boolean {
                    if (ea.to != a && !ea.to!!.isDescendantOf(a!!)) {
                        return true
                    }
                    upDeps.add(ea)
                    return true
                }
            })
            // coupling penalty shrinks with the number of dependencies between the two subtrees,
            // weighted by the depth of the compared level
            couplingPenalty += (1 / max(downDeps.size.toFloat() + upDeps.size, 1.0f) * calcDetailFactor(min(ad, bd))).toDouble()
            breakdown += " D= 1/max(${downDeps.size + upDeps.size}, 1) * ${calcDetailFactor(min(ad, bd))}"

        }
        return Pair(couplingPenalty, uniqueConnection)


    }

    /**
     * Returns false only when compare equals "added"; associations without compare count as
     * existing.
     */
    internal fun existingDependency(ea: SElementAssociation): Boolean {
        if (ea.hasAttribute("compare")) {
            if (ea.assocAttrs!!["compare"]?.equals("added")!!) {
                return false
            }
        }
        // associations that were not added count as existing dependencies
        return true
    }

    /**
     * Depth 1 gives 100000, and the weight falls tenfold per level to 100 at depth 4. Any other
     * depth, including 0 and anything from 5 up, gives 1.
     */
    private fun calcDetailFactor(detail: Int): Float {
        return when (detail) {
            1 -> 100000.0f
            2 -> 10000.0f
            3 -> 1000.0f
            4 -> 100.0f
            else -> {
                1.0f
            }
        }
    }

    /**
     * Mirrors the coupling climb, but a starts at the target and b at the source. Added
     * associations are skipped on both sides, and the sum so far is returned as soon as a parent
     * is missing.
     */
    private fun calculateUpstreamPenalty(targetEa: SElementAssociation): Double {
        var a = targetEa.to
        var b = targetEa.from
        var upstreamPenalties = 0.0
        var ad = 0
        var bd = 0
        var breakdown = ""

        while (a != b) {
            ad = a!!.fetchDepth()
            bd = b!!.fetchDepth()
            // we don't want to traverse all the way to the top so we break if we reach depth 1
            if (ad == 1) {
                break
            }
            if (ad > bd) {
                a = a!!.parent
                if (a == null) {
                    return upstreamPenalties
                }
            } else if (bd > ad) {
                b = b!!.parent
                if (b == null) {
                    return upstreamPenalties
                }
            } else {
                a = a!!.parent
                if (a == null) {
                    return upstreamPenalties
                }
                b = b!!.parent
                if (b == null) {
                    return upstreamPenalties
                }
            }

            // fixme is this correct
            if (a == b) {
                break
            }

            val downDeps = mutableSetOf<SElementAssociation>()
            a!!.traverseEA(object : ElementAssociationVisitor {
                override fun visit(ea: SElementAssociation): Boolean {
                    // filter out added
                    if (ea.hasAttribute("compare")) {
                        if (ea.assocAttrs!!["compare"].equals("added")) {
                            return true
                        }
                    }
                    if (ea.to != b && !ea.to!!.isDescendantOf(b!!)) {
                        return true
                    }
                    downDeps.add(ea)
                    return true
                }
            })
            val upDeps = hashSetOf<SElementAssociation>()
            b!!.traverseEA(object : ElementAssociationVisitor {
                override fun visit(ea: SElementAssociation): Boolean {
                    // filter out added
                    if (ea.hasAttribute("compare")) {
                        if (ea.assocAttrs!!["compare"].equals("added")) {
                            return true
                        }
                    }
                    if (ea.to != a && !ea.to!!.isDescendantOf(a!!)) {
                        return true
                    }
                    upDeps.add(ea)
                    return true
                }
            })
            // Adds down ÷ (up + 1) × weight. For example, 2 associations from the target side into
            // the source side and 1 back, at min depth 4, give 2/2 × 100 = 100. Associations in
            // the reverse direction dampen the score, and the +1 avoids division by zero.
            upstreamPenalties += downDeps.size.toFloat() / (upDeps.size + 1.0) * calcDetailFactor(min(ad, bd))
            breakdown += " D=${downDeps.size} U=${upDeps.size}"

        }
        return upstreamPenalties
    }
}
