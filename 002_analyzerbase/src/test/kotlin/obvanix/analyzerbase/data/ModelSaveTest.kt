/*
 * Saves a model loaded from XML_MODEL through the writer forms of toDepsText and toXmlFile and
 * through the String form of toDepsText, reloads each file with load, and compares describe
 * output. The String form writes no types and only the values of dependency attributes, so its
 * expected text is adjusted to match. Elements that have neither dependencies nor attributes must
 * survive the writer form, both for a model and for a sub model built on it.
 */
package obvanix.analyzerbase.data

import java.io.File
import java.io.FileWriter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ModelSaveTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun saved_deps_text_and_xml_load_back() {
        File(dir, "m.xml").writeText(XML_MODEL)
        val model = load(File(dir, "m.xml")).first
        // A value with a line break, & and angle brackets must come back unchanged from both
        // writers.
        model.fetchElement("/app").addAttribute("note", "a\nb & <c>")
        val expected = describe(model)

        FileWriter(File(dir, "w.txt")).use { model.toDepsText(it) }
        assertEquals(expected, describe(load(File(dir, "w.txt")).first))
        FileWriter(File(dir, "s.xml")).use { model.toXmlFile(it) }
        assertEquals(expected, describe(load(File(dir, "s.xml")).first))
        assertEquals("demo", load(File(dir, "s.xml")).first.fetchModelAttribute("project"))

        // The String form writes no types, and dependency attributes as values only.
        File(dir, "s.txt").writeText(model.toDepsText(true, true, true))
        // Types read back as null, and count=4 reads back as detail=4 because only the value was
        // written.
        assertEquals(expected.replace(Regex(" (file|dir) "), " null ").replace("count=4", "detail=4"),
            describe(load(File(dir, "s.txt")).first))
    }

    @Test
    fun writer_form_keeps_bare_elements() {
        File(dir, "m.xml").writeText(XML_MODEL)
        val model = load(File(dir, "m.xml")).first
        // Elements with neither dependencies nor attributes must still be written.
        model.createOrGetElementFromPath("/app/Empty.java")
        model.createOrGetElementFromPath("/bare")
        // The sub model holds only the elements created in it, and its output lists only those.
        val sub = ElementGraphModel("sub", model)
        sub.createOrGetElementFromPath("/app/Empty.java")
        sub.createOrGetElementFromPath("/bare")
        for ((m, want) in listOf(model to "/app/Core.java /app/Empty.java /app/Util.java /bare", sub to "/app/Empty.java /bare")) {
            FileWriter(File(dir, "w.txt")).use { m.toDepsText(it) }
            assertEquals(want, load(File(dir, "w.txt")).first.fetchLeafNodes().sorted().joinToString(" "))
        }
    }

    @Test
    fun string_form_encodes_line_breaks_in_dependency_values() {
        val m = DepsDataSourceToElementGraphModel("m", "/a/X:/a/Y:calls\n@@note:x<NEWLINE>y", null).elementGraphModel!!
        File(dir, "s.txt").writeText(m.toDepsText(true, true, true))
        // The value holds a real line break after loading, and the String form writes it as
        // <NEWLINE>, which reads back as literal text in detail.
        assertEquals("/a null {}\n/a/X null {}\n/a/X>/a/Y calls {detail=x<NEWLINE>y}\n/a/Y null {}", describe(load(File(dir, "s.txt")).first))
    }
}
