/*
 * Checks UsageCountCalculator on a small dependency graph parsed from "from:to:type" lines. It
 * covers per-element and aggregated dependency counts, the generated coupling attribute with its
 * configuration, and how a coupling blacklist changes the result. Each test builds a fresh model
 * because calculate writes its attributes into the model it is given.
 */
package obvanix.analyzerbase.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UsageCountCalculatorTest {
    private fun model() = DepsDataSourceToElementGraphModel("m", """
        /app/a:/app/b:calls
        /app/a:/ext/x:calls
        /ext/x:/app/b:calls
        /lib/l1:/lib/l2:calls
        /hub/h:/t/1:calls
        /hub/h:/t/2:calls
        /hub/h:/t/3:calls
        /hub/h:/t/4:calls
        /hub/h:/t/5:calls
    """.trimIndent(), null).elementGraphModel!!

    /**
     * Reads several attributes of one element in argument order; an attribute that was never set
     * comes back as null, as the /app/a incoming count expects.
     */
    private fun attrs(m: ElementGraphModel, path: String, vararg names: String) = names.map { m.fetchElement(path).fetchAttribute(it) }

    @Test
    fun counts_aggregated_counts_and_coupling() {
        val m = model()
        UsageCountCalculator().calculate(m)
        assertEquals(listOf("2", "2", null), attrs(m, "/app/a", "outgoing_dependency_count", "aggregated_outgoing_dependency_count", "incoming_dependency_count"))
        assertEquals(listOf("2", "2"), attrs(m, "/app/b", "incoming_dependency_count", "aggregated_incoming_dependency_count"))
        // /app gets 2 both ways: /app/a sends two edges and /app/b receives two, so the internal
        // /app/a to /app/b edge counts on both sides alongside the edges to and from /ext/x.
        assertEquals(listOf("2", "2"), attrs(m, "/app", "aggregated_outgoing_dependency_count", "aggregated_incoming_dependency_count"))
        assertEquals("generated", m.fetchAttributeConfigurations()["coupling"]!!["origin"])

        // internal only: 0; external ones push the value towards 1
        assertEquals(listOf("0", "0.5", "0.667", "0.5", "0.833"),
            listOf("/lib", "/app", "/app/a", "/t/1", "/hub").map { m.fetchElement(it).fetchAttribute("coupling") })
    }

    @Test
    fun blacklisted_elements_are_left_out_of_coupling() {
        val m = model()
        // /ext down to level 2 (its children) is blacklisted
        @Suppress("UNCHECKED_CAST")
        (m.fetchBlacklistedInCoupling() as MutableList<Pair<String, Int>>).add(Pair("/ext", 2))
        UsageCountCalculator().calculate(m)
        assertEquals(listOf("0", "0.5", "0.5"), listOf("/app", "/app/a", "/app/b").map { m.fetchElement(it).fetchAttribute("coupling") })
    }
}
