package obvanix.analyzerbase.data

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ZippedXmlCheckTest {
    @Test
    fun main_parses_every_entry_of_a_zip(@TempDir dir: File) {
        val zip = zipOf(File(dir, "models.zip"), Pair("a.xml", XML_MODEL), Pair("b.xml", "<model><e n=\"x\"/></model>"))
        val out = ByteArrayOutputStream()
        val saved = System.out
        System.setOut(PrintStream(out, true))
        val t0 = System.currentTimeMillis()
        try {
            main(arrayOf(zip.path))
        } finally {
            System.setOut(saved)
        }
        assertTrue(System.currentTimeMillis() - t0 < 1500)
        val lines = out.toString().lines()
        assertEquals(listOf("Opening zip entry: a.xml", "Opening zip entry: b.xml"), lines.filter { it.startsWith("Opening") })
        assertEquals(2, lines.count { it == "Done parsing.." })
    }
}
