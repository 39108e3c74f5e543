/*
 * Builds two small dependency models from deps text, runs ModelCompare.compareWith into an empty
 * comparison model, and checks the marks that call leaves. The marks cover the side an element
 * comes from, attribute differences, change counts on changed elements and their parents, and a
 * compare attribute on each dependency. The same call fills the created and removed lists passed
 * in, and the tests check them as sorted from>to path strings. The tools models are compared in
 * the instance initializer, so the four tests that use them only read a result that is already
 * there.
 */
package obvanix.analyzerbase.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ModelCompareTest {
    /**
     * Parses the trimmed text with no parent model; the !! makes a parse that yields no model fail
     * the test at once.
     */
    private fun model(name: String, text: String) =
        DepsDataSourceToElementGraphModel(name, text.trimIndent(), null).elementGraphModel!!

    /**
     * Each dependency is cast to SElementAssociation to reach its ends, and the strings are sorted
     * so the checks don't depend on the order compareWith adds entries.
     */
    private fun paths(deps: List<ISElementAssociation>) =
        deps.map { (it as SElementAssociation).let { ea -> ea.from!!.buildPath() + ">" + ea.to!!.buildPath() } }.sorted()

    @Test
    fun compare_marks_sides_attributes_children_and_dependencies() {
        // An @ line sets an attribute on the element at its path; /old/X exists only in A, and
        // Core's hash changes from 1 in A to 2 in B.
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
        // The target model starts empty and receives elements from both sides.
        val cmp = ElementGraphModel("cmp")
        val created = ArrayList<ISElementAssociation>()
        val removed = ArrayList<ISElementAssociation>()
        // Arguments are side A, side B, the target, a flag kept true in every test here, then the
        // lists for dependencies found only in B and only in A.
        ModelCompare().compareWith(a, b, cmp, true, created, removed)

        // top-level elements on one side only keep both their attributes and the side mark
        assertEquals(listOf("A", "alice"), listOf("_only_in", "owner").map { cmp.fetchElement("/old").fetchAttribute(it) })
        assertEquals(listOf("B", "bob"), listOf("_only_in", "owner").map { cmp.fetchElement("/new").fetchAttribute(it) })
        assertEquals("A", cmp.fetchElement("/old/X").fetchAttribute("_only_in"))
        assertEquals("B", cmp.fetchElement("/app/New").fetchAttribute("_only_in"))
        // For Core, _attr_diff names the changed attribute, _attr_diff_hash joins the old and new
        // values with a semicolon, and _dep_change_count is 1 for the one new dependency to
        // /app/New.
        val core = cmp.fetchElement("/app/Core")
        assertEquals(listOf("hash", "1;2", "1", "true", "1"),
            listOf("_attr_diff", "_attr_diff_hash", "_change_count", "_changed_dep", "_dep_change_count").map { core.fetchAttribute(it) })
        // /app has no attribute change of its own but is flagged because a child changed.
        assertEquals("true", cmp.fetchElement("/app").fetchAttribute("_changed_child"))
        assertEquals("1", cmp.fetchElement("/app").fetchAttribute("_change_count"))

        // a child only in B is listed once
        assertEquals(listOf("/app/Core>/app/New", "/app/New>/app/Util"), paths(created))
        // Core>Util exists on both sides, so it appears in neither list; only the dependency from
        // /old/X counts as removed.
        assertEquals(listOf("/old/X>/app/Util"), paths(removed))
        // Dependencies of both sides all end up in cmp; one present on both sides gets no compare
        // attribute, so it prints as null.
        assertEquals(listOf("/app/Core>/app/New:added", "/app/Core>/app/Util:null", "/app/New>/app/Util:added", "/old/X>/app/Util:removed"),
            cmp.fetchDependencies().map { it.from!!.buildPath() + ">" + it.to!!.buildPath() + ":" + it.fetchAttribute("compare") }.sorted())
    }

    @Test
    fun children_of_an_element_childless_in_b_are_removed_once() {
        val removed = ArrayList<ISElementAssociation>()
        // B holds /app with no children, so Core, Util and their dependency drop out; the removal
        // is listed once, not once per level.
        ModelCompare().compareWith(model("a", "/app/Core:/app/Util:calls"), model("b", "/app"), ElementGraphModel("cmp"), true, ArrayList(), removed)
        assertEquals(listOf("/app/Core>/app/Util"), paths(removed))
    }

    /**
     * /toolA exists only in A and /toolB only in B, while /app/Main and /app/Legacy exist on both
     * sides and only A has the dependency between them; the @@ line gives that dependency a count
     * attribute.
     */
    private val toolsA = model("a", """
        /toolA:/lib/Log.java:calls
        /toolA/Run.java
        /app/Main:/app/Legacy:calls
        @@count:1
        @/toolA/Run.java:type:file
        @/lib:owner:bob
    """)
    private val toolsB = model("b", """
        /toolB:/lib/Log.java:calls
        /toolB/Cli.java
        /app/Main
        /app/Legacy
        @/toolB:type:dir
        @/toolB/Cli.java:type:file
        @/lib:owner:carol
    """)
    private val toolsCmp = ElementGraphModel("cmp")
    private val toolsCreated = ArrayList<ISElementAssociation>()
    private val toolsRemoved = ArrayList<ISElementAssociation>()
    /**
     * Runs before each test body, so every test below reads the same comparison of toolsA and
     * toolsB.
     */
    init { ModelCompare().compareWith(toolsA, toolsB, toolsCmp, true, toolsCreated, toolsRemoved) }

    @Test
    fun dependencies_of_top_level_elements_on_one_side_are_listed() {
        // Dependencies that start at a top-level element present on one side only are still
        // reported: /toolB's dependency as created, /toolA's as removed.
        assertEquals(listOf("/toolB>/lib/Log.java"), paths(toolsCreated))
        assertEquals(listOf("/app/Main>/app/Legacy", "/toolA>/lib/Log.java"), paths(toolsRemoved))
        assertEquals(listOf("/toolB>/lib/Log.java:added"),
            toolsCmp.fetchElement("/toolB").outgoing!!.map { it.from!!.buildPath() + ">" + it.to!!.buildPath() + ":" + it.fetchAttribute("compare") })
    }

    @Test
    fun one_side_top_level_elements_and_their_children_keep_their_types() {
        // Types set by @ lines survive for one-side elements and their children, whichever side
        // they come from.
        assertEquals(listOf("dir", "file", "file"), listOf("/toolB", "/toolB/Cli.java", "/toolA/Run.java").map { toolsCmp.fetchElement(it).type })
    }

    @Test
    fun compare_leaves_the_input_dependencies_unchanged() {
        // The compare must not add marks such as compare to the dependency objects of input model
        // A; only the count from the @@ line is there.
        assertEquals(mapOf("count" to "1"), toolsA.fetchElement("/app/Main").outgoing!!.single().assocAttrs)
    }

    @Test
    fun attribute_changes_of_top_level_elements_are_diffed() {
        // /lib is on both sides with different owner values; cmp keeps B's value and records
        // old;new under _attr_diff_owner.
        assertEquals(listOf("owner", "bob;carol", "carol"), listOf("_attr_diff", "_attr_diff_owner", "owner").map { toolsCmp.fetchElement("/lib").fetchAttribute(it) })
    }
}
