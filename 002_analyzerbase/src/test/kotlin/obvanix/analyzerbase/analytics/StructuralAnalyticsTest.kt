/*
 * Builds two dependency models from text, compares them with ModelCompare into a third model, and
 * checks the role and score attributes that checkForExceptionalNewDependencies writes on the
 * compared dependencies. In the text, a from:to:type line adds a dependency and an
 * @path:name:value line sets an element attribute. The first test adds a production dependency
 * running backwards and a dependency from test code to production in the second model. The second
 * test checks how dependencies on children of an External element are labelled, depending on which
 * model holds each external element.
 */
package obvanix.analyzerbase.analytics

import obvanix.analyzerbase.data.DepsDataSourceToElementGraphModel
import obvanix.analyzerbase.data.ElementGraphModel
import obvanix.analyzerbase.data.ISElementAssociation
import obvanix.analyzerbase.data.ModelCompare
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StructuralAnalyticsTest {
    /**
     * Shared base with one calls dependency Core -> Util, and both ends typed as file.
     */
    private val files = """
        /src/app/Core.java:/src/lib/Util.java:calls
        @/src/app/Core.java:type:file
        @/src/lib/Util.java:type:file
    """.trimIndent()

    @Test
    fun new_dependencies_of_a_compared_model_get_impact_scores() {
        val a = DepsDataSourceToElementGraphModel("a", files, null).elementGraphModel!!
        // Model b adds Util -> Core between production files, plus CoreTest -> Core from a file
        // that carries testcode_loc 10.
        val b = DepsDataSourceToElementGraphModel("b", files + """

            /src/lib/Util.java:/src/app/Core.java:calls
            /src/test/CoreTest.java:/src/app/Core.java:calls
            @/src/test/CoreTest.java:type:file
            @/src/test/CoreTest.java:testcode_loc:10
        """.trimIndent(), null).elementGraphModel!!
        val cmp = ElementGraphModel("cmp")
        // From here on, scoring and assertions read only cmp.
        ModelCompare().compareWith(a, b, cmp, true, ArrayList<ISElementAssociation>(), ArrayList<ISElementAssociation>())

        StructuralAnalytics().checkForExceptionalNewDependencies(cmp)

        // Util -> Core is Util's only outgoing dependency. Both ends are expected to have role
        // Production, with upstream_impact 1000.0 and coupling_impact 500.0, and the association
        // is expressed between the parent folders as /src/lib --> /src/app.
        val upstream = cmp.fetchElement("/src/lib/Util.java").outgoing!!.single()
        assertEquals(listOf("Production", "Production", "1000.0", "500.0", "/src/lib --> /src/app"),
            listOf("user_role", "used_role", "upstream_impact", "coupling_impact", "directed_unique_association").map { upstream.fetchAttribute(it) })
        // The test-to-production dependency gets role Test and upstream_impact 0.0. Its coupling
        // score goes into the test_to_prod_ attributes instead.
        val fromTest = cmp.fetchElement("/src/test/CoreTest.java").outgoing!!.single()
        assertEquals(listOf("Test", "0.0", "1000.0", "/src/test --> /src/app"),
            listOf("user_role", "upstream_impact", "test_to_prod_coupling_impact", "test_to_prod_directed_unique_association").map { fromTest.fetchAttribute(it) })
        // unchanged dependencies carry no compare attribute and are not scored
        assertEquals(null, cmp.fetchElement("/src/app/Core.java").outgoing!!.single().fetchAttribute("user_role"))
    }

    @Test
    fun external_elements_in_one_model_only_are_new_or_removed() {
        // Model a uses junit and slf4j from Core. Model b uses log4j from Core and slf4j from
        // Util.
        val a = DepsDataSourceToElementGraphModel("a", files + "\n/src/app/Core.java:/src/External/junit:calls\n/src/app/Core.java:/src/External/slf4j:calls", null).elementGraphModel!!
        val b = DepsDataSourceToElementGraphModel("b", files + "\n/src/app/Core.java:/src/External/log4j:calls\n/src/lib/Util.java:/src/External/slf4j:calls", null).elementGraphModel!!
        val cmp = ElementGraphModel("cmp")
        ModelCompare().compareWith(a, b, cmp, true, ArrayList<ISElementAssociation>(), ArrayList<ISElementAssociation>())
        StructuralAnalytics().checkForExceptionalNewDependencies(cmp)
        // junit exists only in a and becomes RemovedExternal, while log4j exists only in b and
        // becomes NewExternal. slf4j exists in both models, so both of its dependencies are
        // ExistingExternal. That includes Util -> slf4j, which is new in b, so the label follows
        // the external element and not the dependency.
        assertEquals(listOf("junit:RemovedExternal", "log4j:NewExternal", "slf4j:ExistingExternal", "slf4j:ExistingExternal"),
            listOf("/src/app/Core.java", "/src/lib/Util.java").flatMap { cmp.fetchElement(it).outgoing!!.toList() }
                .filter { it.to!!.parent!!.name == "External" }.map { it.to!!.name + ":" + it.fetchAttribute("used_role") }.sorted())
    }
}
