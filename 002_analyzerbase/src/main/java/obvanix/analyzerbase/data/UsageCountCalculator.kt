/*
 * Annotates every element the model traversal reaches with its incoming and outgoing dependency
 * counts and a coupling value. It then registers display settings for several attributes and
 * propagates the aggregated counts with PropagateSum. The blacklist is built once and shared by
 * every coupling call. The aggregated_* attributes start as copies of each element's own counts,
 * so the propagation at the end must run after the traversal. If traversal is stopped early, the
 * stack trace is printed and the rest still runs, which leaves unvisited elements without counts.
 */
package obvanix.analyzerbase.data

import com.google.common.collect.Maps

import obvanix.analyzerbase.util.Log
import obvanix.analyzerbase.util.StringUtil

class UsageCountCalculator {

    fun calculate(model: ElementGraphModel) {
        val couplingCalculator = CouplingCalculator()
        // Computed before the traversal so that each element's coupling call reuses the same set.
        val blacklisted = couplingCalculator.buildBlacklist(model)
        println("Calculating usage counts and coupling..")
        val t1 = System.currentTimeMillis()
        try {
            model.traverseElements(object : TraverseVisitor {
                override fun visit(e: Element) {
                    // A null incoming array adds no attribute, while an empty one records 0.
                    if (e.incoming != null) {
                        e.addAttribute("incoming_dependency_count", StringUtil.plainNumberFormat.format(e.incoming!!.size))
                        e.addAttribute("aggregated_incoming_dependency_count", StringUtil.plainNumberFormat.format(e.incoming!!.size))
                    }
                    if (e.outgoing != null) {
                        e.addAttribute("outgoing_dependency_count", StringUtil.plainNumberFormat.format(e.outgoing!!.size))
                        e.addAttribute("aggregated_outgoing_dependency_count", StringUtil.plainNumberFormat.format(e.outgoing!!.size))
                    }
                    couplingCalculator.calculateCoupling(e, blacklisted)
                }
            })
        } catch (traversingStopped: StoppedTraversingException) {
            traversingStopped.printStackTrace()
        }
        val t2 = System.currentTimeMillis()
        println("usage count calculation took " + (t2 - t1) + " ms.")
        var m: MutableMap<String, String>

        // An existing configuration map is reused, so keys set elsewhere survive and only the keys
        // put here are overwritten.
        if (model.fetchAttributeConfigurations().containsKey("coupling")) {
            m = model.fetchAttributeConfigurations()["coupling"]!!
        } else {
            m = Maps.newHashMap()
            model.fetchAttributeConfigurations()[("coupling")] = m
        }
        m.put("color_scale", "absolute")
        m.put("origin", "generated")
        m.put("description", "A metric for architectural coupling. The range is 0...1. Value 1 : high coupling: large amount of external dependencies. Value 0 (and near to that) indicates cohesive and independent element.")

        if (model.fetchAttributeConfigurations().containsKey("package_score")) {
            m = model.fetchAttributeConfigurations()["package_score"]!!
        } else {
            m = Maps.newHashMap()
            model.fetchAttributeConfigurations()[("package_score")] = m
        }
        m.put("colors_inverted", "true")
        m.put("color_scale", "absolute")
        m.put("origin", "calculated from indicators several indicators for Scoreboard")

        if (model.fetchAttributeConfigurations().containsKey("description")) {
            m = model.fetchAttributeConfigurations()["description"]!!
        } else {
            m = Maps.newHashMap()
            model.fetchAttributeConfigurations()[("description")] = m
        }
        m.put("description", "Textual description about the element.")

        if (model.fetchAttributeConfigurations().containsKey("childcount")) {
            m = model.fetchAttributeConfigurations()["childcount"]!!
        } else {
            m = Maps.newHashMap()
            model.fetchAttributeConfigurations()[("childcount")] = m
        }
        m.put("origin", "generated")
        m.put("description", "Child count indicates number of immediate children. This attribute is automatically calculated.")

        try {
            // Outgoing is propagated before incoming; an interruption during the first call skips
            // the second.
            AttributePropagator().propagateAttribute(model, "aggregated_outgoing_dependency_count", PropagateType.PropagateSum, null, null)

            AttributePropagator().propagateAttribute(model, "aggregated_incoming_dependency_count", PropagateType.PropagateSum, null, null)

        } catch (e: InterruptedException) {
            Log.log("Interrupted")
            e.printStackTrace()
            // Restores the interrupt flag, which catching InterruptedException clears, and
            // calculate then returns normally.
            Thread.currentThread().interrupt()
        }

    }

}
