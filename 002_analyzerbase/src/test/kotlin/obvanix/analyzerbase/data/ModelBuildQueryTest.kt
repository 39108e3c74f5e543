/*
 * Checks how an ElementGraphModel is built from text and queried: creation by path, children,
 * dependency lookup, attributes, counts, iterators, clearing, grouping of parallel dependencies,
 * verification, dependency length and category distributions. model() has two parallel
 * dependencies Core -> Util, of type calls with kind k1 and of type uses with kind k2, because
 * each @@ line sets an attribute on the dependency above it. spread() has one source, /app/x/A,
 * with targets at different distances and categories.
 */
package obvanix.analyzerbase.data

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModelBuildQueryTest {
    private fun model() = DepsDataSourceToElementGraphModel("m", """
        /app/Core.java:/app/Util.java:calls
        @@kind:k1
        /app/Core.java:/app/Util.java:uses
        @@kind:k2
        @/app/Core.java:loc:120
        @/app/Core.java:type:file
    """.trimIndent(), null).elementGraphModel!!

    private fun spread() = DepsDataSourceToElementGraphModel("m", """
        /app/x/A:/app/y/B:calls
        /app/x/A:/lib/C:calls
        /app/x/A:/x_plat/D:calls
        /app/x/A:/y_pub/E:calls
        @/x_plat/D:category:platform
        @/app/y/B:category:resource
    """.trimIndent(), null).elementGraphModel!!

    private fun sortedDeps(m: ElementGraphModel) = m.fetchDependencies().sortedBy { it.fetchToPath() }

    @Test
    fun build_and_query_a_model() {
        val m = model()
        // Creating /lib/Extra.java adds /lib as well, and asking for "/" returns the existing
        // root.
        val made = m.createOrGetElementFromPath("/lib/Extra.java")
        assertSame(made, m.fetchElement("/lib/Extra.java"))
        assertSame(m.rootNode, m.createOrGetElementFromPath("/"))
        assertEquals(listOf("/app/Core.java", "/app/Util.java"), m.fetchChildren("/app").sorted())
        assertEquals(2, m.fetchDependencies().size)
        assertTrue(m.containsDependencyFromTo("/app/Core.java", "/app/Util.java"))
        assertFalse(m.containsDependencyFromTo("/app/Util.java", "/app/Core.java"))
        assertEquals("120", m.fetchNodeAttributeNullIfNotExists("/app/Core.java", "loc"))
        assertEquals("file", m.fetchNodeAttributeNullIfNotExists("/app/Core.java", "type"))
        assertNull(m.fetchNodeAttributeNullIfNotExists("/app/None.java", "loc"))
        // The five are app, Core, Util, lib and Extra. The element iterator also yields the root,
        // which is filtered out below.
        assertEquals(5, m.fetchNodeCount())
        assertEquals(2, m.fetchAssociationCount())
        assertEquals(5, m.getElementIterator().asSequence().count { !it.isRoot() })
        assertEquals(2, m.getAssociationIterator().asSequence().count())
        assertTrue(m.verifyModel(0).isEmpty())
    }

    @Test
    fun clearAll_drops_elements_and_cached_state() {
        val m = model()
        m.fetchAttributeConfigurations()["loc"] = mutableMapOf("propagate" to "total")
        // A search match is added so that clearAll can be seen to drop it.
        m.fetchSearchResult().addSearchMatch(MatchObject("x", MatchType.ElementIdMatch, m.fetchElement("/app")))
        m.clearAll()
        assertEquals(0, m.fetchNodeCount())
        assertTrue(m.fetchSearchResult().getMatches().isEmpty())
        assertTrue(m.fetchAttributeConfigurations().isEmpty())
    }

    @Test
    fun grouping_labels_parallel_dependencies_by_a_custom_attribute() {
        val m = model()
        val grouped = ArrayList<Pair<SElementAssociation, String?>>()
        // The two parallel dependencies are merged into one entry. Their kind values are joined
        // with ";" and written back into the dependency that is kept.
        m.groupDependencies("kind", m.fetchDependencies().toSet(), grouped, ArrayList())
        assertEquals("k1;k2", grouped.single().second)
        assertEquals("k1;k2", grouped.single().first.assocAttrs!!["kind"])
    }

    @Test
    fun dependencies_inside_an_element_do_not_count_as_its_own() {
        // In /p, A -> B is internal and B -> C leaves, so /p has outgoing but no incoming
        // dependencies. In /q, C -> D is internal and only B -> C enters, so the reverse holds.
        val m = DepsDataSourceToElementGraphModel("m", "/p/A:/p/B:calls\n/p/B:/q/C:calls\n/q/C:/q/D:calls", null).elementGraphModel!!
        val p = m.fetchElement("/p")
        val q = m.fetchElement("/q")
        assertEquals(listOf(true, false, false, true), listOf(p.hasOutgoingAssociations(), p.hasIncomingAssociations(),
            q.hasOutgoingAssociations(), q.hasIncomingAssociations()))
    }

    @Test
    fun verifyModel_reports_two_top_level_elements_of_one_name() {
        val m = model()
        // Adds a second top-level element named app under the root.
        Element(m.rootNode, "app")
        assertEquals(1, m.verifyModel(0).size)
    }

    @Test
    fun verifying_reports_an_association_with_a_missing_side() {
        for (clearFrom in listOf(true, false)) {
            val m = model()
            val ea = m.fetchDependencies().first()
            if (clearFrom) ea.from = null else ea.to = null
            val err = ByteArrayOutputStream()
            val old = System.err
            // ElementHandlingUtils.verifyModel reports on System.err, which is captured here and
            // restored in finally so that later tests keep their stderr.
            System.setErr(PrintStream(err, true))
            try {
                ElementHandlingUtils.verifyModel(m)
            } finally {
                System.setErr(old)
            }
            assertTrue(err.toString().contains(if (clearFrom) "incoming ea where from == null" else "outgoing ea where to == null"))
        }
    }

    @Test
    fun dependency_length_counts_levels_up_to_the_common_ancestor() {
        // /app/y/B shares /app with the source; /lib/C shares only the top
        assertEquals(listOf(4, 5), sortedDeps(spread()).take(2).map { it.fetchDependencyLength() })
    }

    @Test
    fun distributions_count_a_platform_or_public_target_once() {
        val m = spread()
        // All four dependencies of A are passed in, and the single entry's first part is its count
        // map. D has category platform, B has category resource, and E is expected to be counted
        // as public.
        val counts = m.calculateDistributions(ArrayList<ISElementAssociation>(sortedDeps(m)), "UseFrom", 1).values.single().first
        assertEquals(listOf(1, 1, 1, 0), listOf("platform", "public", "resource", "uncategorized").map { counts[it] })
    }
}
