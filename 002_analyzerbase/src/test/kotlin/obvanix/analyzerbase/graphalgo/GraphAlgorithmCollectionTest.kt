/*
 * Exercises GraphAlgorithmCollection's static and instance graph walks and the model's
 * shortest-path methods on small graphs parsed from "from:to:type" lines under /g. The tests cover
 * directed and undirected connections, longest chains with cycle reporting, unconnected leaves,
 * topological sort with its cycle error, and the check for same-named targets reached by the same
 * dependency type.
 */
package obvanix.analyzerbase.graphalgo

import obvanix.analyzerbase.data.CyclicGraphException
import obvanix.analyzerbase.data.DepsDataSourceToElementGraphModel
import obvanix.analyzerbase.data.Element
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class GraphAlgorithmCollectionTest {
    private fun model(text: String) = DepsDataSourceToElementGraphModel("m", text.trimIndent(), null).elementGraphModel!!

    /**
     * Maps a result list to element names; each entry must be an Element or the cast throws, and a
     * null list stays null.
     */
    private fun names(l: List<Any>?) = l?.map { (it as Element).name }

    @Test
    fun connections_chains_sorting_and_shortest_paths() {
        val m = model("""
            /g/a:/g/b:calls
            /g/b:/g/c:calls
            /g/c:/g/d:calls
            /g/a:/g/d:calls
            /g/e:/g/d:calls
            /g/lone
        """)
        fun e(n: String) = m.fetchElement("/g/$n")
        // no route from d to a, so the reverse one is returned: the first found, not the shortest
        assertEquals(listOf("a", "b", "c", "d"), names(GraphAlgorithmCollection.directedConnectionBetween(e("d"), e("a"))))
        // Neither e reaches a nor a reaches e along edge direction, so the result is an empty
        // list, not null.
        assertEquals(listOf<String>(), names(GraphAlgorithmCollection.directedConnectionBetween(e("e"), e("a"))))
        // Ignoring direction, this path goes the long way round; the shortest undirected route, e,
        // d, a, comes from calculateShortestPathUndirected below.
        assertEquals(listOf("e", "d", "c", "b", "a"), names(GraphAlgorithmCollection.undirectedConnectionBetween(e("e"), e("a"))))
        assertEquals(listOf("a", "d"), names(m.calculateShortestPathDirected(e("a"), e("d"))))
        assertEquals(listOf("e", "d", "a"), names(m.calculateShortestPathUndirected(e("e"), e("a"))))

        val algo = GraphAlgorithmCollection()
        assertEquals(listOf("a", "b", "c"), names(algo.traverseOutgoing(e("a"), 3, listOf(e("a")))))
        // Only one chain is expected, a, b, c; as in the test further down, the final sink (d
        // here) is not part of it.
        val (chains, cycles) = algo.longestChains(m.rootNode, 1)
        assertEquals(listOf(listOf("a", "b", "c")), chains.map { names(it) })
        assertEquals(0, cycles.size)
        assertEquals(listOf("lone"), names(algo.findUnconnectedLeaves(m)))

        val sorted = GraphAlgorithmCollection.topologicalSort(listOf("a", "b", "c", "d", "e").map { e(it) })
        assertEquals(5, sorted.size)
        // e has no predecessor, so its place in the order is not fixed; it is filtered out before
        // the a, b, c, d order is checked.
        assertEquals(listOf("a", "b", "c", "d"), names(sorted)!!.filter { it != "e" })
    }

    @Test
    fun cycles_and_mixed_dependencies_are_reported() {
        val m = model("""
            /g/a:/g/b:calls
            /g/b:/g/c:calls
            /g/c:/g/d:calls
            /g/d:/g/b:calls
        """)
        val cycles = GraphAlgorithmCollection().longestChains(m.rootNode, 1).second
        assertEquals(listOf(listOf("b", "c", "d", "b")), cycles.map { names(it) })
        assertThrows<CyclicGraphException> {
            GraphAlgorithmCollection.topologicalSort(listOf("a", "b", "c", "d").map { m.fetchElement("/g/$it") })
        }

        val mixed = model("""
            /p/x:/q/Util:calls
            /p/x:/r/Util:calls
            /p/x:/r/Util:uses
            /p/x:/q/Other:calls
        """)
        val found = GraphAlgorithmCollection().verifyMixedDeps(mixed)
        // Only the two calls edges to the two elements named Util are expected, keyed by name plus
        // type; the single uses edge and the call to the uniquely named Other do not appear.
        assertEquals(listOf("Utilcalls:/q/Util", "Utilcalls:/r/Util"), found.map { it.first + ":" + it.second.to!!.buildPath() }.sorted())
    }

    @Test
    fun stack_connection_returns_a_path_in_either_direction() {
        val m = model("""
            /g/a:/g/b:calls
            /g/a:/g/e:calls
            /g/e:/g/d:calls
            /g/d:/g/f:calls
            /g/h:/g/f:calls
        """)
        fun e(n: String) = m.fetchElement("/g/$n")
        assertEquals(listOf("a", "e", "d", "f"), names(GraphAlgorithmCollection.undirectedConnectionBetweenUsingStack(e("a"), e("f"))))
        // Going from h needs edges taken against their direction, from f back through d and e to
        // a.
        assertEquals(listOf("h", "f", "d", "e", "a"), names(GraphAlgorithmCollection.undirectedConnectionBetweenUsingStack(e("h"), e("a"))))
    }

    @Test
    fun longest_chain_runs_through_an_already_measured_node() {
        val m = model("""
            /g/a:/g/d:calls
            /g/a:/g/c:calls
            /g/c:/g/x:calls
            /g/x:/g/d:calls
            /g/d:/g/z:calls
        """)
        // d is first reached directly from a, yet the expected chain runs through it by the longer
        // route a, c, x; z, the sink, is left out.
        assertEquals(listOf(listOf("a", "c", "x", "d")), GraphAlgorithmCollection().longestChains(m.rootNode, 1).first.map { names(it) })
    }

    @Test
    fun cycle_message_names_elements_by_path() {
        val m = model("/g/a:/g/b:calls\n/g/b:/g/a:calls")
        val ex = assertThrows<CyclicGraphException> { GraphAlgorithmCollection.topologicalSort(listOf(m.fetchElement("/g/a"), m.fetchElement("/g/b"))) }
        assertEquals("Cycle in the graph from node /g/b to node /g/a", ex.message)
    }
}
