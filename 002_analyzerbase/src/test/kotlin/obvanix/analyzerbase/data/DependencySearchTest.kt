/*
 * Checks the association searches of IncomingOutgoingAssocSearch and InternalAssocSearch, and the
 * iterateDependencies methods of Element, on small models built from text. The shared model m has
 * A -> Core inside /app, Core -> Util leaving /app, Page -> Core of type uses entering /app, and
 * Util -> Base, where the @@ line sets kind=strong. Results are compared as sorted from>to path
 * strings, so the order in which they are found does not matter.
 */
package obvanix.analyzerbase.data

import obvanix.analyzerbase.filtering.DepSearchMode
import obvanix.analyzerbase.util.Counter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DependencySearchTest {
    private val m = DepsDataSourceToElementGraphModel("m", """
        /app/A:/app/Core:calls
        /app/Core:/lib/Util:calls
        /web/Page:/app/Core:uses
        /lib/Util:/lib/Base:calls
        @@kind:strong
    """.trimIndent(), null).elementGraphModel!!

    private fun paths(l: Collection<SElementAssociation>) =
        l.map { it.from!!.buildPath() + ">" + it.to!!.buildPath() }.sorted()

    /**
     * Searches from /app of m into a fresh model. Both handled arguments share one set.
     */
    private fun search(mode: DepSearchMode, recurseLevel: Int, allowed: MutableSet<String>? = null): List<String> {
        val results = ArrayList<SElementAssociation>()
        val handled = HashSet<SElementAssociation>()
        IncomingOutgoingAssocSearch.searchAssociations(m.fetchElement("/app"), ElementGraphModel("n"), m, 2, mode, "app", "app",
            HashSet(), recurseLevel, HashSet(), HashMap(), results, m.rootNode, handled, handled, allowed, false, null)
        return paths(results)
    }

    @Test
    fun search_associations_in_each_mode() {
        // Used with recursion 0 gives the dependencies starting in /app. Recursion 1 adds one more
        // hop, Util -> Base.
        assertEquals(listOf("/app/A>/app/Core", "/app/Core>/lib/Util"), search(DepSearchMode.Used, 0))
        assertEquals(listOf("/app/A>/app/Core", "/app/Core>/lib/Util", "/lib/Util>/lib/Base"), search(DepSearchMode.Used, 1))
        // Users gives the dependencies ending in /app. The allowed set containing only calls drops
        // Page's uses dependency.
        assertEquals(listOf("/app/A>/app/Core", "/web/Page>/app/Core"), search(DepSearchMode.Users, 0))
        assertEquals(listOf("/app/A>/app/Core"), search(DepSearchMode.Users, 0, mutableSetOf("calls")))
        // UsersAndUsed is the union of the two. Internal keeps only the dependency with both ends
        // in /app, and None finds nothing.
        assertEquals(listOf("/app/A>/app/Core", "/app/Core>/lib/Util", "/web/Page>/app/Core"), search(DepSearchMode.UsersAndUsed, 0))
        assertEquals(listOf("/app/A>/app/Core"), search(DepSearchMode.Internal, 0))
        assertEquals(listOf<String>(), search(DepSearchMode.None, 0))
    }

    @Test
    fun search_associations2_and_internal_search_build_the_new_model() {
        val n = ElementGraphModel("n")
        val out = ArrayList<SElementAssociation>()
        val app = m.fetchElement("/app")
        val appN = n.rootNode.createOrGetElement("app", 0)
        // The same Users search, run through searchAssociations2 with app created in n.
        IncomingOutgoingAssocSearch.searchAssociations2(app, appN, n, 2, DepSearchMode.Users, HashSet(), 0, HashSet(), HashMap(), 1,
            m.rootNode, HashMap(), Counter(), out, HashSet(), AlphaBetaPruner(), AlphaBetaPruner(), null, false, HashSet(), HashSet())
        assertEquals(listOf("/app/A>/app/Core", "/web/Page>/app/Core"), paths(out))
        assertThrows<NullPointerException> {
            IncomingOutgoingAssocSearch.searchAssociations2(app, appN, n, 2, DepSearchMode.None, HashSet(), 0, HashSet(), HashMap(), 1,
                m.rootNode, HashMap(), Counter(), out, HashSet(), AlphaBetaPruner(), AlphaBetaPruner(), null, false, HashSet(), HashSet())
        }

        val n2 = ElementGraphModel("n2")
        val map = HashMap<Element, Element>()
        // The map links elements of m to their copies in n2, into which the internal search writes
        // A -> Core.
        for (p in listOf("/app/A", "/app/Core")) map[m.fetchElement(p)] = n2.createOrGetElementFromPath(p)
        val internal = ArrayList<SElementAssociation>()
        InternalAssocSearch.searchAssociationsInternalDeps(app, n2, 2, DepSearchMode.Internal, HashSet(), 0, HashSet(), HashMap(),
            n2.rootNode, 1, m.rootNode, map, Counter(), internal)
        assertEquals(listOf("/app/A>/app/Core"), paths(internal))
    }

    @Test
    fun iterate_dependencies_copies_filtered_dependencies() {
        val n = ElementGraphModel("n")
        // Only dependencies from /app whose target lies under /lib are copied, which leaves Core
        // -> Util.
        m.fetchElement("/app").iterateDependenciesOutgoing(n, m.fetchElement("/lib"), null, null, true, ArrayList(), null, null)
        assertEquals(listOf("/app/Core>/lib/Util"), paths(n.fetchDependencies()))

        val n2 = ElementGraphModel("n2")
        // Only the incoming dependency of Core whose type is uses is copied.
        m.fetchElement("/app/Core").iterateDependenciesIncoming(n2, m.rootNode, "type", "uses", true, ArrayList(), null, null)
        assertEquals(listOf("/web/Page>/app/Core"), paths(n2.fetchDependencies()))

        val n3 = ElementGraphModel("n3")
        // The kind value strong is accepted for the text "str" with the flag false, and neither
        // restriction excludes the dependency here.
        m.fetchElement("/lib/Util").iterateDependenciesOutgoingRecursive(n3, m.fetchElement("/lib/Base"), "kind", "str", false, ArrayList(),
            AttributeRestriction("x!=1"), AttributeRestriction("y!=1"), HashSet())
        assertEquals(listOf("/lib/Util>/lib/Base"), paths(n3.fetchDependencies()))

        val out = ArrayList<SElementAssociation>()
        // This overload collects Core -> Util but not the internal A -> Core.
        m.fetchElement("/app").iterateDependenciesOutgoing(m.fetchElement("/app"), out, false)
        assertEquals(listOf("/app/Core>/lib/Util"), paths(out))
    }

    @Test
    fun recursive_search_follows_the_found_dependencies() {
        // A -> C -> E -> D -> A forms a cycle, E -> F leaves it, and B -> C is of type uses.
        val g = DepsDataSourceToElementGraphModel("g", """
            /g/A:/g/C:calls
            /g/C:/g/E:calls
            /g/E:/g/F:calls
            /g/D:/g/A:calls
            /g/E:/g/D:calls
            /g/B:/g/C:uses
        """.trimIndent(), null).elementGraphModel!!
        fun search(start: String, incoming: Boolean): List<String> {
            val n = ElementGraphModel("n")
            val e = g.fetchElement(start)
            if (incoming) e.iterateDependenciesIncomingRecursive(n, g.rootNode, "type", "calls", true, ArrayList(), AttributeRestriction("x!=1"), AttributeRestriction("y!=1"), hashSetOf(e))
            else e.iterateDependenciesOutgoingRecursive(n, g.rootNode, "type", "calls", true, ArrayList(), AttributeRestriction("x!=1"), AttributeRestriction("y!=1"), hashSetOf(e))
            return paths(n.fetchDependencies())
        }
        // Walking incoming from F reaches E, C, A, D and E again, and still returns each
        // dependency once. B -> C is left out by the calls filter. Walking outgoing from D finds
        // the same five. B's only dependency is of type uses, so B finds nothing.
        assertEquals(listOf("/g/A>/g/C", "/g/C>/g/E", "/g/D>/g/A", "/g/E>/g/D", "/g/E>/g/F"), search("/g/F", true))
        assertEquals(listOf("/g/A>/g/C", "/g/C>/g/E", "/g/D>/g/A", "/g/E>/g/D", "/g/E>/g/F"), search("/g/D", false))
        assertEquals(listOf<String>(), search("/g/B", false))
    }
}
