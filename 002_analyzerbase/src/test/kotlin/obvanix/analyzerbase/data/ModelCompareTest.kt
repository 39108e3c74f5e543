package obvanix.analyzerbase.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ModelCompareTest {
    private fun model(name: String, text: String) =
        DepsDataSourceToElementGraphModel(name, text.trimIndent(), null).elementGraphModel!!

    private fun paths(deps: List<ISElementAssociation>) =
        deps.map { (it as SElementAssociation).let { ea -> ea.from!!.buildPath() + ">" + ea.to!!.buildPath() } }.sorted()

    @Test
    fun compare_marks_sides_attributes_children_and_dependencies() {
        val a = model("a", """
            /app/Core:/app/Util:calls
            /old/X:/app/Util:calls
            @/app/Core:hash:1
            @/old:owner:alice
        """)
        val b = model("b", """
            /app/Core:/app/Util:calls
            /app/Core:/app/New:calls
            /app/New:/app/Util:calls
            /new
            @/app/Core:hash:2
            @/new:owner:bob
        """)
        val cmp = ElementGraphModel("cmp")
        val created = ArrayList<ISElementAssociation>()
        val removed = ArrayList<ISElementAssociation>()
        ModelCompare().compareWith(a, b, cmp, true, created, removed)

        // top-level elements on one side only keep both their attributes and the side mark
        assertEquals(listOf("A", "alice"), listOf("_only_in", "owner").map { cmp.fetchElement("/old").fetchAttribute(it) })
        assertEquals(listOf("B", "bob"), listOf("_only_in", "owner").map { cmp.fetchElement("/new").fetchAttribute(it) })
        assertEquals("A", cmp.fetchElement("/old/X").fetchAttribute("_only_in"))
        assertEquals("B", cmp.fetchElement("/app/New").fetchAttribute("_only_in"))
        val core = cmp.fetchElement("/app/Core")
        assertEquals(listOf("hash", "1;2", "1", "true", "1"),
            listOf("_attr_diff", "_attr_diff_hash", "_change_count", "_changed_dep", "_dep_change_count").map { core.fetchAttribute(it) })
        assertEquals("true", cmp.fetchElement("/app").fetchAttribute("_changed_child"))
        assertEquals("1", cmp.fetchElement("/app").fetchAttribute("_change_count"))

        // a child only in B is listed once
        assertEquals(listOf("/app/Core>/app/New", "/app/New>/app/Util"), paths(created))
        assertEquals(listOf("/old/X>/app/Util"), paths(removed))
        assertEquals(listOf("/app/Core>/app/New:added", "/app/Core>/app/Util:null", "/app/New>/app/Util:added", "/old/X>/app/Util:removed"),
            cmp.fetchDependencies().map { it.from!!.buildPath() + ">" + it.to!!.buildPath() + ":" + it.fetchAttribute("compare") }.sorted())
    }

    @Test
    fun children_of_an_element_childless_in_b_are_removed_once() {
        val removed = ArrayList<ISElementAssociation>()
        ModelCompare().compareWith(model("a", "/app/Core:/app/Util:calls"), model("b", "/app"), ElementGraphModel("cmp"), true, ArrayList(), removed)
        assertEquals(listOf("/app/Core>/app/Util"), paths(removed))
    }
}
