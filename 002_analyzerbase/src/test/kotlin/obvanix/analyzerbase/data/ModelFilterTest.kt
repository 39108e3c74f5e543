/*
 * Checks the filters that ElementGraphModel applies in place, so each case starts from a freshly
 * built model. Results are checked as sorted leaf paths or dependency types. The file also checks
 * how AttributeRestriction splits a text into name, operator and value and tests a value against
 * it. The remaining cases cover the and and minusEGM operations between two models and the
 * placeholder left when elements are hidden by user.
 */
package obvanix.analyzerbase.data

import obvanix.analyzerbase.util.ConsoleProgressInterface
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModelFilterTest {
    /**
     * The progress sink passed to the filter calls that take one.
     */
    private val pi = ConsoleProgressInterface()

    private fun model() = DepsDataSourceToElementGraphModel("m", """
        /app/Core.java:/app/Util.java:calls
        /lib/Io.java:/app/Util.java:uses
        /lib/Net.java
        @/app:owner:team
        @/app/Core.java:owner:alice
        @/app/Util.java:owner:bob
    """.trimIndent(), null).elementGraphModel!!

    /**
     * Sorted so the checks do not rely on the order in which leaves are returned.
     */
    private fun leaves(m: ElementGraphModel) = m.fetchLeafNodes().sorted()

    @Test
    fun filter_a_model() {
        var m = model()
        // Keeping only /app/Core.java removes Util.java and the whole /lib tree, leaving one leaf.
        m.removeAllBut("/app/Core.java", true, pi, false)
        assertEquals(listOf("/app/Core.java"), leaves(m))

        m = model()
        // A comma-separated spec can mix a path, an @name=value term and a bare name part; with
        // the second argument false, this spec leaves /app/Core.java and /lib as the leaves.
        m.removeAllBut("/lib/Net.java, @owner=bob, Io", false, pi, false)
        assertEquals(listOf("/app/Core.java", "/lib"), leaves(m))

        m = model()
        // Drops the element whose owner value is in the list, and then Io.java by path, leaving
        // Util.java and Net.java as leaves.
        m.removeByAttribute("owner", listOf("alice"), pi)
        m.removeElementRecursive("/lib/Io.java")
        assertEquals(listOf("/app/Util.java", "/lib/Net.java"), leaves(m))
        // Net.java has no owner attribute and is removed, while Util.java has one and stays.
        m.removeWithoutAttribute("owner", pi)
        assertEquals(listOf("/app/Util.java"), leaves(m))

        m = model()
        // Removing the calls type also updates Util.java's incoming list, which keeps only the
        // uses dependency from Io.java.
        m.removeDependenciesOfTypes(listOf("calls"))
        assertEquals(listOf("uses"), m.fetchDependencies().map { it.type })
        assertTrue(m.fetchElement("/app/Util.java").incoming!!.size == 1)
    }

    @Test
    fun hiding_by_user_leaves_a_recorded_placeholder() {
        val m = model()
        // With the last argument true, /lib stays as a childless element typed hidden by user, and
        // its path is recorded in the hidden list.
        m.removeAllBut("/lib", false, pi, true)
        assertEquals("hidden by user", m.fetchElement("/lib").type)
        assertFalse(m.containsNode("/lib/Io.java"))
        assertEquals(listOf("/lib"), m.fetchHiddenElementsList())
    }

    @Test
    fun attribute_restriction_operators() {
        // The > test is strict: 120 passes, 100 fails, and a missing value (null) fails.
        val gt = AttributeRestriction("loc>100")
        assertTrue(gt.checkAttribute("120"))
        assertFalse(gt.checkAttribute("100"))
        assertFalse(gt.checkAttribute(null))
        // A quoted value needs an exact match, while the unquoted = also accepts alice for al.
        val quoted = AttributeRestriction("owner=\"al\"")
        assertTrue(quoted.checkAttribute("al"))
        assertFalse(quoted.checkAttribute("alice"))
        assertTrue(AttributeRestriction("owner=al").checkAttribute("alice"))
        // The name and value parse without the operator characters, and != rejects alice, which
        // the unquoted = would accept, but passes bob and a missing value.
        val ne = AttributeRestriction("owner!=al")
        assertEquals("owner" to "al", ne.name to ne.value)
        assertFalse(ne.checkAttribute("alice"))
        assertTrue(ne.checkAttribute("bob"))
        assertTrue(ne.checkAttribute(null))
        // A bare name only tests that the attribute is present: an empty string passes and null
        // fails.
        val bare = AttributeRestriction("owner")
        assertTrue(bare.checkAttribute(""))
        assertFalse(bare.checkAttribute(null))
        // AttributeValueFilter takes name, operator and value separately and tests the attribute
        // of a whole element.
        val f = AttributeValueFilter("owner", "=", "bob")
        val m = model()
        assertTrue(f.filter(m.fetchElement("/app/Util.java")))
        assertFalse(f.filter(m.fetchElement("/app/Core.java")))
    }

    @Test
    fun and_keeps_common_nodes_and_minus_removes_them() {
        // The other model holds the two /app leaves and no dependencies.
        val other = DepsDataSourceToElementGraphModel("o", "/app/Core.java\n/app/Util.java", null).elementGraphModel!!
        // and keeps the nodes present in both models, and it also keeps Core>Util, which only the
        // first model has, because both of its ends are common nodes.
        val both = model().and(other) as ElementGraphModel
        assertEquals(listOf("/app/Core.java", "/app/Util.java"), leaves(both))
        assertEquals(listOf("/app/Core.java>/app/Util.java"), both.fetchDependencies().map { it.from!!.buildPath() + ">" + it.to!!.buildPath() })
        // minusEGM removes the common nodes, leaving only the /lib leaves.
        val rest = model().minusEGM(other)
        assertEquals(listOf("/lib/Io.java", "/lib/Net.java"), leaves(rest))
    }

    @Test
    fun and_keeps_only_dependencies_between_common_elements_with_their_attributes() {
        // The @@ lines attach to the dependency line above them; dependencies to /lib/Io.java and
        // /top/Gone.java have an end outside the common nodes.
        val m = DepsDataSourceToElementGraphModel("m", """
            /app/Core.java:/lib/Io.java:uses
            /app/Core.java:/app/Util.java:calls
            @@count:4
            /app/Util.java:/top/Gone.java:uses
            /app/Util.java:/app/Core.java:uses
            @@kind:x
        """.trimIndent(), null).elementGraphModel!!
        val other = DepsDataSourceToElementGraphModel("o", "/app/Core.java\n/app/Util.java\n/lib/Net.java", null).elementGraphModel!!
        // In the result, Util>Core carries count=1 next to kind=x, Core>Util keeps count=4, and
        // /lib remains as a childless element.
        assertEquals("""/app null {}
            |/app/Core.java null {}
            |/app/Core.java>/app/Util.java calls {count=4}
            |/app/Util.java null {}
            |/app/Util.java>/app/Core.java uses {count=1, kind=x}
            |/lib null {}""".trimMargin(), describe(m.and(other) as ElementGraphModel))
        // the source model's dependency attributes stay as they were
        assertEquals(mapOf("kind" to "x"), m.fetchElement("/app/Util.java").outgoing!!.last().assocAttrs)
    }
}
