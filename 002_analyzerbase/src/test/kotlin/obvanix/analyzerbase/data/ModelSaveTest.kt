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
        model.fetchElement("/app").addAttribute("note", "a\nb & <c>")
        val expected = describe(model)

        FileWriter(File(dir, "w.txt")).use { model.toDepsText(it) }
        assertEquals(expected, describe(load(File(dir, "w.txt")).first))
        FileWriter(File(dir, "s.xml")).use { model.toXmlFile(it) }
        assertEquals(expected, describe(load(File(dir, "s.xml")).first))

        // The String form writes no types, and dependency attributes as values only.
        File(dir, "s.txt").writeText(model.toDepsText(true, true, true))
        assertEquals(expected.replace(Regex(" (file|dir) "), " null ").replace("count=4", "detail=4"),
            describe(load(File(dir, "s.txt")).first))
    }
}
