/*
 * Runs the zip check's main on a zip of two XML entries and reads its console output to confirm
 * that both entries are opened and parsed in order.
 */
package obvanix.analyzerbase.data

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ZippedXmlCheckTest {
    @Test
    fun main_parses_every_entry_of_a_zip(@TempDir dir: File) {
        val zip = zipOf(File(dir, "models.zip"), Pair("a.xml", XML_MODEL), Pair("b.xml", "<model><e n=\"x\"/></model>"))
        val out = ByteArrayOutputStream()
        val saved = System.out
        // System.out is swapped for an autoflushing stream and put back in finally, so a failing
        // main cannot leave later tests writing into the buffer.
        System.setOut(PrintStream(out, true))
        try {
            main(arrayOf(zip.path))
        } finally {
            System.setOut(saved)
        }
        val lines = out.toString().lines()
        // Each entry is parsed to its end before the next one is opened and before main returns.
        assertEquals(listOf("Opening zip entry: a.xml", "Done parsing..", "Opening zip entry: b.xml", "Done parsing.."),
            lines.filter { it.startsWith("Opening") || it == "Done parsing.." })
    }
}
