package obvanix.analyzerbase.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

class DepsTextLoadTest {
    @Test
    fun deps_text_builds_elements_types_and_dependency() {
        val text = """
            /app/Core.java:/app/Util.java:calls
            @/app/Core.java:type:file
            @/app/Util.java:type:file
        """.trimIndent()
        val model = DepsDataSourceToElementGraphModel("demo", text, null).elementGraphModel!!

        val core = model.fetchElement("/app/Core.java")
        assertEquals("file", core.type)
        assertNotNull(model.fetchElement("/app/Util.java"))
        assertEquals(listOf("/app/Core.java", "/app/Util.java"), model.fetchChildren("/app").sorted())
        val deps = model.fetchDependencies()
        assertEquals(1, deps.size)
        assertEquals("/app/Util.java", deps[0].to!!.buildPath())
        assertEquals("calls", deps[0].type)
    }
}
