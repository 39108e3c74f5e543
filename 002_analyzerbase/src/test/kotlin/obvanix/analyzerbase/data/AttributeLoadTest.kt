/*
 * Checks AttributeLoaderCore.loadAttributesFromFile on CSV and XML files written to a temporary
 * folder and loaded into a model read from XML_MODEL. Each load must return true and put the
 * attribute names it added into newAttrs. The CSV cases cover header options in square brackets,
 * tab and comma separators, CRLF line ends, quoted values containing commas or line breaks, two
 * ids joined by a pipe, and ids given as a bare file name or as a path without the leading slash.
 * A last test checks MathUtil.count.
 */
package obvanix.analyzerbase.data

import java.io.File
import obvanix.analyzerbase.util.ConsoleProgressInterface
import obvanix.analyzerbase.util.MathUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AttributeLoadTest {
    @TempDir
    lateinit var dir: File

    private fun demoModel(): ElementGraphModel {
        File(dir, "m.xml").writeText(XML_MODEL)
        // load returns a pair whose first part is the model.
        return load(File(dir, "m.xml")).first
    }

    private fun loadAttrs(model: ElementGraphModel, f: File): List<String> {
        val newAttrs = ArrayList<String>()
        assertTrue(AttributeLoaderCore().loadAttributesFromFile(ConsoleProgressInterface(), model, f.name, true,
            f.path, "test", HashSet(), newAttrs))
        return newAttrs
    }

    @Test
    fun loads_csv_and_attribute_xml_into_a_model() {
        val model = demoModel()
        val csv = File(dir, "attr_size.csv")
        // Bracketed header options become attribute configuration entries, and a quoted option
        // value loses its quotes. The row for /app/New.java has an empty owner cell.
        csv.writeText("id,size [propagate=total],owner [description=\"code owner\"]\n/app/Core.java,7,bob\n/app/New.java,3,\n")
        // The returned names are bare, without the bracketed options, and come in header order.
        assertEquals(listOf("size", "owner"), loadAttrs(model, csv))
        assertEquals("bob", model.fetchElement("/app/Core.java").fetchAttribute("owner"))
        assertEquals("true", model.fetchElement("/app/New.java").fetchAttribute("injected"))
        assertEquals("total", model.fetchAttributeConfigurations()["size"]!!["propagate"])
        assertEquals("code owner", model.fetchAttributeConfigurations()["owner"]!!["description"])

        val xml = File(dir, "attr_team.xml")
        // Each attribute element carries its name and target id, and its text is the value.
        xml.writeText("<attrs><attribute name=\"team\" id=\"/app/Util.java\">blue</attribute>" +
            "<attribute name=\"team\" id=\"/lib/Io.java\">red</attribute></attrs>")
        assertEquals(listOf("team"), loadAttrs(model, xml))
        assertEquals("blue", model.fetchElement("/app/Util.java").fetchAttribute("team"))
        assertEquals("red", model.fetchElement("/lib/Io.java").fetchAttribute("team"))
    }

    @Test
    fun csv_ids_separators_and_quoted_values() {
        val model = demoModel()
        val tab = File(dir, "t.csv")
        // "Core.java" and "app/Util.java" both resolve to their elements under /app. The rows with
        // id 0 and with an empty id are checked only through the root names asserted below.
        tab.writeText("id\tk\r\nCore.java\tbare\r\napp/Util.java\tpartial\r\n0\tzero\r\n\tnone\r\n")
        loadAttrs(model, tab)
        assertEquals("bare", model.fetchElement("/app/Core.java").fetchAttribute("k"))
        assertEquals("partial", model.fetchElement("/app/Util.java").fetchAttribute("k"))

        val comma = File(dir, "c.csv")
        // The pipe gives the value "1,5" to both Core and Util. The next row then overwrites
        // Util's n with a quoted value that spans a line break.
        comma.writeText("id,n,m\n/app/Core.java|/app/Util.java,\"1,5\",\n/app/Util.java,\"two\nlines\",x\n")
        loadAttrs(model, comma)
        assertEquals("1,5", model.fetchElement("/app/Core.java").fetchAttribute("n"))
        // An empty cell sets no attribute.
        assertNull(model.fetchElement("/app/Core.java").fetchAttribute("m"))
        assertEquals("two\nlines", model.fetchElement("/app/Util.java").fetchAttribute("n"))
        assertEquals("x", model.fetchElement("/app/Util.java").fetchAttribute("m"))
        // No id in either file created a second root element.
        assertEquals(listOf("app"), model.fetchRootNames().toList())
    }

    @Test
    fun separator_counts_include_trailing_separators() {
        assertEquals(listOf(2, 0), listOf("a,b,c", "a;b").map { MathUtil.count(it, ",") })
        // Counts non-overlapping occurrences, including leading and trailing ones. For example,
        // "a----" holds two "--" and "--x----" holds three.
        assertEquals(listOf(1, 1, 2, 3), listOf("a--b", "--", "a----", "--x----").map { MathUtil.count(it, "--") })
    }
}
