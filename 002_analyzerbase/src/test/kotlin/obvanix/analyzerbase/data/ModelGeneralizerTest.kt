/*
 * Tests the step that merges a model's deepest level into the parents and the loop that alternates
 * visualizing and simplifying until a drawing is accepted. The visualizer here draws nothing. It
 * logs the round and node count of each call and throws ImgSizeExceeded when the model has more
 * nodes than its limit, which makes the loop take another step. Dependencies of merged elements
 * move to the parents, and duplicates that arise this way are kept once.
 */
package obvanix.analyzerbase.data

import obvanix.analyzerbase.visualization.ImgSizeExceeded
import obvanix.analyzerbase.visualization.VisualizationInterface
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModelGeneralizerTest {
    private val text = """
        /a/b/c1:/x/y/z:calls
        /a/b/c2:/x/y/z:calls
        /a/d/e:/x/y/w:calls
    """.trimIndent()

    private fun model() = DepsDataSourceToElementGraphModel("m", text, null).elementGraphModel!!

    /** Renders nothing; records the node count of every call and rejects models above maxNodes. */
    private class RecordingVisualizer(val maxNodes: Int) : VisualizationInterface {
        /**
         * One entry per visualize call, in call order, pairing visualizeRound with the node count
         * seen.
         */
        val calls = ArrayList<Pair<Int, Int>>()
        override fun visualize(output: String, m: GraphModelInterface, visualizeRound: Int, produce_all_graph_versions: Boolean,
                               force: Boolean, changeGraphVisualization: Boolean, edgeLabelAttribute: String, maxWidth: Int,
                               nAttr: String, cLevel: String, label: String, color: String, area: String, width: String,
                               height: String, condensed: String, hideLeavesLimit: Int, layoutName: String,
                               openGeneratedFile: Boolean, additionalOutputs: String): Pair<Double, Double> {
            val nodes = m.fetchNodeCount()
            calls.add(Pair(visualizeRound, nodes))
            // The limit check is strict, so a model with exactly maxNodes nodes is accepted.
            if (nodes > maxNodes) throw ImgSizeExceeded(nodes.toDouble(), maxNodes.toDouble(), output)
            return Pair(100.0, 100.0)
        }
    }

    @Test
    fun simplify_merges_deepest_level_into_parents() {
        val m = model()
        val g = ModelGeneralizer(RecordingVisualizer(0), 3)
        // One step takes the depth from 3 to 2: the leaves c1, c2, e, z and w go, and the two
        // calls into /x/y/z from c1 and c2 become the single /a/b>/x/y.
        val effect = g.simplifyModelByOneStep(m, null, true, false)
        assertEquals(listOf(3, 2, false), listOf(effect.detailBefore, effect.detailAfter, effect.abortNeeded))
        assertEquals(listOf("/a/b>/x/y", "/a/d>/x/y"),
            m.fetchDependencies().map { it.from!!.buildPath() + ">" + it.to!!.buildPath() }.sorted())
        // the next step reaches depth 1 and asks to stop
        assertTrue(g.simplifyModelByOneStep(m, null, true, false).abortNeeded)
    }

    @Test
    fun merging_children_keeps_one_of_each_dependency() {
        // Two children of /sys/a both use L.java; /lib/L.java sits at depth 2 and stays, since
        // only depth 3 is merged.
        val m = DepsDataSourceToElementGraphModel("m", """
            /sys/a/x:/lib/L.java:uses
            /sys/a/y:/lib/L.java:uses
            /sys/b/z:/lib/L.java:uses
            /sys/b/z:/lib/M.java:calls
        """.trimIndent(), null).elementGraphModel!!
        ModelGeneralizer(RecordingVisualizer(0), 3).simplifyModelByOneStep(m, null, true, false)
        // /sys/a gets one dependency to L.java, not two, while the different targets of /sys/b
        // stay apart.
        assertEquals(listOf("/sys/a>/lib/L.java", "/sys/b>/lib/L.java", "/sys/b>/lib/M.java"),
            m.fetchDependencies().map { it.from!!.buildPath() + ">" + it.to!!.buildPath() }.sorted())
    }

    @Test
    fun generalize_and_visualize_simplifies_until_the_visualizer_accepts() {
        val m = model()
        val v = RecordingVisualizer(5)
        val result = ModelGeneralizer(v).generalizeAndVisualize(m, "out.png", false, false, "", false, "", 1000, listOf(), false,
            "", "", "", "", "", "", "", "", 0, "", false, "")
        // 10 nodes are rejected; one step up leaves /a/b, /a/d, /x/y under /a and /x
        assertEquals(listOf(Pair(1, 10), Pair(2, 5)), v.calls)
        assertEquals(5, m.fetchNodeCount())
        // The returned pair (10, 2) equals the first call's node count and the round of the
        // accepted call.
        assertEquals(Pair(10, 2), result)
    }
}
