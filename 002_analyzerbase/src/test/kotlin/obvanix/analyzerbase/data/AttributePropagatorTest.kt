/*
 * Checks AttributePropagator on a model with four leaves under /a, each holding a number v and a
 * text t. The ":--:" in an @ line separates two name:value pairs on one element. Each
 * configuration name is run on a fresh model, and the value read on /a is compared, together with
 * the propagated=true flag left in the attribute configuration. Further tests cover downward
 * propagation, propagation driven by configuration through propagateIfNeeded and autoPropagate,
 * and values that contain semicolons.
 */
package obvanix.analyzerbase.data

import obvanix.analyzerbase.util.ConsoleProgressInterface
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class AttributePropagatorTest {
    /**
     * v is 1, 2, 6, 6 and t is p, q, q, p.
     */
    private val text = """
        /a/x
        /a/y
        /a/z
        /a/w
        @/a/x:v:1:--:t:p
        @/a/y:v:2:--:t:q
        @/a/z:v:6:--:t:q
        @/a/w:v:6:--:t:p
    """.trimIndent()

    private fun model(extra: String = "") = DepsDataSourceToElementGraphModel("m", text + "\n" + extra, null).elementGraphModel!!

    @Test
    fun every_configuration_name_propagates_as_named() {
        // configuration name -> (attribute read on /a, expected value)
        val cases = listOf(
            "total" to ("v" to "15"),
            "average" to ("v" to "3.75"),
            "max" to ("v" to "6.0"),
            "min" to ("v" to "1.0"),
            "median" to ("v" to "4.0"),
            "mode" to ("v" to "6.0"),
            "stdev" to ("v" to Math.sqrt(20.75 / 4).toString()),
            "unique_list" to ("t" to "p;q"),
            "nonunique_list" to ("t" to "p;p;q;q"),
            "text_with_duplicates" to ("t" to "p;p;q;q"),
            "text_with_counts" to ("t" to "p:2;q:2"),
            "value" to ("t_q" to "2"),
            "attribute_value_occurrence" to ("t_p" to "2"),
            "attribute_name_occurrence" to ("t" to "4"),
        )
        // For v = 1, 2, 6, 6 the total is 15 and the average 3.75. The median is (2+6)/2 = 4.0,
        // and the mode is 6. The squared deviations from 3.75 add up to 7.5625 + 3.0625 + 5.0625 +
        // 5.0625 = 20.75, which is divided by 4 for the stdev.
        for ((name, expected) in cases) {
            val m = model()
            // value and attribute_value_occurrence propagate t but write counts into t_ followed
            // by a value. For example, t_q counts the two leaves whose t is q.
            val attr = if (name == "value" || name == "attribute_value_occurrence") "t" else expected.first
            AttributePropagator().propagateAttribute(m, attr, name, ConsoleProgressInterface(), "q")
            assertEquals(expected.second, m.fetchElement("/a").fetchAttribute(expected.first), name)
            assertEquals("true", m.fetchAttributeConfigurations()[attr]!!["propagated"], name)
        }

        val m = model("@/a:o:alice\n@/a/x:o:bob")
        // /a/y has no o, so it receives its parent's alice. /a/x keeps its own bob.
        AttributePropagator().propagateAttribute(m, "o", "downwards_if_missing", ConsoleProgressInterface(), null)
        assertEquals(listOf("alice", "bob", "alice"), listOf("/a", "/a/x", "/a/y").map { m.fetchElement(it).fetchAttribute("o") })
        val m2 = model("@/a:o:alice\n@/a/x:o:bob")
        AttributePropagator().propagateAttribute(m2, "o", "downwards_collecting", ConsoleProgressInterface(), null)
        // Only /a/x, which holds o, collects the parent's value after its own. /a/y stays without
        // o.
        assertEquals(listOf("alice", "bob;alice", null), listOf("/a", "/a/x", "/a/y").map { m2.fetchElement(it).fetchAttribute("o") })
    }

    @Test
    fun configured_propagation_runs_once_from_attribute_configurations() {
        val m = model()
        // Propagation types are set directly in the attribute configuration.
        m.fetchAttributeConfigurations()["v"] = mutableMapOf("propagate" to "total")
        m.fetchAttributeConfigurations()["t"] = mutableMapOf("propagate" to "no_such_type")
        AttributePropagator().propagateIfNeeded(listOf("v", "t"), m, null)
        assertEquals("15", m.fetchElement("/a").fetchAttribute("v"))
        // an unknown type in the configuration is skipped
        assertNull(m.fetchElement("/a").fetchAttribute("t"))

        val m2 = model()
        m2.fetchAttributeConfigurations()["v"] = mutableMapOf("propagate" to "max")
        // v ends as the configured max 6.0, not the sum 15 that the second call asks for. t gets
        // the counts from the first call.
        m2.autoPropagate(listOf(PropagateAction("t", PropagateType.PropagateTextWithCounts)))
        m2.autoPropagate(listOf(PropagateAction("v", PropagateType.PropagateSum)))
        assertEquals(listOf("6.0", "p:2;q:2"), listOf("v", "t").map { m2.fetchElement("/a").fetchAttribute(it) })
    }

    @Test
    fun semicolon_values_count_their_parts_only() {
        val cases = listOf(
            "nonunique_list" to ("t" to "p;p;q;q"),
            "text_with_counts" to ("t" to "p:2;q:2"),
            "attribute_value_occurrence" to ("t_p;q" to null),
        )
        for ((name, expected) in cases) {
            // x holds "p;q", y holds p and z holds q.
            val m = DepsDataSourceToElementGraphModel("m", "/r/a/x\n/r/a/y\n/r/a/z\n@/r/a/x:t:p;q\n@/r/a/y:t:p\n@/r/a/z:t:q", null).elementGraphModel!!
            AttributePropagator().propagateAttribute(m, "t", name, ConsoleProgressInterface(), null)
            // "p;q" is split, so the list and the counts see two p and two q. No attribute named
            // t_p;q is created for the whole value.
            assertEquals(expected.second, m.fetchElement("/r/a").fetchAttribute(expected.first), name)
        }
    }
}
