/*
 * Checks that the analyzer service returns a FormBuilder and that AnalyzerThread workers take file
 * paths from a shared StackExtractor and call the hook's analyzeFile once for each path whose
 * extension is listed. Three threads drain one stack of five paths. The hook records every path in
 * a list and checks that it was handed the element mapped to that path. With the filter "kt" only
 * a.kt and c.kt pass, so d.KT, b.java and noext are all rejected and the match is case-sensitive.
 */
package obvanix.analyzerapi.analyzerservice

import java.util.Collections
import java.util.Stack
import obvanix.analyzerapi.interfaces.HookedAnalysis
import obvanix.analyzerbase.data.Element
import obvanix.analyzerbase.data.ElementGraphModel
import obvanix.gui.javauis.forms.FormBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AnalyzerServiceTest {
    @Test
    fun finds_form_builder_and_runs_hooked_analysis_once_per_accepted_file() {
        assertTrue(AnalyzerService.getInstance().getFormBuilder() is FormBuilder)

        val files = listOf("src/a.kt", "src/b.java", "src/c.kt", "src/d.KT", "src/noext")
        val model = ElementGraphModel("m")
        // Keys are the paths without the leading slash, while the elements are created at "/" plus
        // the path, and the hook looks them up by key.
        val elements = files.associateWith { model.createOrGetElementFromPath("/$it") }
        // Synchronized because all three threads add to it at once.
        val seen = Collections.synchronizedList(ArrayList<String>())
        val ha = object : HookedAnalysis {
            override fun beforeFileByFileAnalysis(analysisContext: Map<*, *>, stageNumber: Int) {}
            override fun afterFileByFileAnalysis(analysisContext: Map<*, *>, stageNumber: Int) {}
            override fun analyzeFile(filePath: String, fileElement: Element, analysisContext: Map<*, *>, stageNumber: Int) {
                assertEquals(elements[filePath], fileElement)
                seen.add(filePath)
            }
        }
        // addAll pushes in list order, so "src/noext" ends up on top.
        val stack = Stack<String>().apply { addAll(files) }
        val lister = StackExtractor(stack)
        val threads = (1..3).map { Thread(AnalyzerThread("t$it", lister, ha, emptyMap<Any, Any>(), 1, elements, listOf("kt"))) }
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        // Sorted because the thread interleaving makes the order vary from run to run.
        assertEquals(listOf("src/a.kt", "src/c.kt"), seen.sorted())

        // An empty extension list accepts every file, the one without a dot too.
        seen.clear()
        AnalyzerThread("all", StackExtractor(Stack<String>().apply { addAll(files) }), ha, emptyMap<Any, Any>(), 1, elements, emptyList()).run()
        // A single run on this thread pops from the top, so the recorded order is the list
        // reversed.
        assertEquals(files.reversed(), seen)
    }
}
