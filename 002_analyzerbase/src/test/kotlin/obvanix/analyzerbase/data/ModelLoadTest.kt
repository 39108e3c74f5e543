/*
 * Writes model files into a temporary directory, loads them the way a caller does and compares a
 * sorted text description of the result. The files are XML, deps text and CSV, each plain and
 * zipped. The XML sample, its expected description and the zipOf, describe and load helpers are
 * also used by other test classes in the package. Further tests cover XML name, value and relation
 * filters, special deps-text lines, CSV header settings, and what createDataSource returns for an
 * unknown extension or a missing file.
 */
package obvanix.analyzerbase.data

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import obvanix.analyzerbase.util.ConsoleProgressInterface
import obvanix.analyzerbase.util.MessageInterface
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Nested e elements form the path tree, an a element adds an attribute to its parent (or to the
 * model at top level), and an r element refers to a target's i with a type; loc given on an e
 * becomes an element attribute.
 */
internal const val XML_MODEL = """<model><a n="project" v="demo"/>
 <e n="app" t="dir" i="1"><a n="owner" v="alice"/>
  <e n="Core.java" t="file" i="2" loc="120"><r r="3" t="calls"><a n="count" v="4"/></r></e>
  <e n="Util.java" t="file" i="3"/></e></model>"""

/** The model of XML_MODEL as describe() prints it. */
internal const val DEMO_MODEL = """/app dir {owner=alice}
/app/Core.java file {loc=120}
/app/Core.java>/app/Util.java calls {count=4}
/app/Util.java file {}"""

/**
 * Writes each name/text pair as one entry of a new zip at f, replacing any file there, and returns
 * f so the call can sit inside a list.
 */
internal fun zipOf(f: File, vararg entries: Pair<String, String>): File {
    ZipOutputStream(f.outputStream()).use { z ->
        for ((name, text) in entries) {
            z.putNextEntry(ZipEntry(name))
            z.write(text.toByteArray())
            z.closeEntry()
        }
    }
    return f
}

/** Elements (path type attributes) and dependencies (from>to type attributes), sorted. */
internal fun describe(m: ElementGraphModel): String {
    val out = ArrayList<String>()
    val it = m.getElementIterator()
    while (it.hasNext()) {
        val e = it.next()
        // The root is left out, and a null attribute map prints as {}; toSortedMap fixes key order
        // so the string is stable across runs.
        if (e !is RootElement) out.add("${e.buildPath()} ${e.type} ${(e.elemAttrs ?: emptyMap()).toSortedMap()}")
    }
    for (d in m.fetchDependencies()) {
        out.add("${d.from!!.buildPath()}>${d.to!!.buildPath()} ${d.type} ${(d.assocAttrs ?: emptyMap()).toSortedMap()}")
    }
    // A space sorts before '>' and '/', so each element's line comes before its own dependency
    // lines and its children, as in DEMO_MODEL.
    return out.sorted().joinToString("\n")
}

/** Loads a file as a caller does: createDataSource, then joinModel and transferDataSource. */
internal fun load(f: File, filters: Set<String> = emptySet()): Pair<ElementGraphModel, Collection<String>> {
    val pi = ConsoleProgressInterface()
    val model = ElementGraphModel("demo", null)
    // The !! makes an unknown extension fail here; the test for that case calls createDataSource
    // directly.
    val ds = ModelImporter.createDataSource(f.path, "demo", pi, pi, model, filters)!!
    // joinModel returns the attribute names it met, which the tests compare as a set.
    val names = model.joinModel(ds)
    model.transferDataSource(ds)
    return Pair(model, names)
}

class ModelLoadTest {
    @TempDir
    lateinit var dir: File

    /**
     * @@@@ sets a model attribute, @@ attributes the dependency above it, -- separates further
     * name:value pairs in one @ line, and the ATTRIBUTE_PROPAGATE_FOR_MODEL line asks for loc to
     * be summed with total.
     */
    private val deps = """
        @@@@project:demo
        /app/Core.java:/app/Util.java:calls
        @@count:4
        @/app:type:dir
        @/app:owner:alice
        @/app/Core.java:type:file:--:loc:120
        @/app/Util.java:type:file
        @/ATTRIBUTE_PROPAGATE_FOR_MODEL:loc:total
    """.trimIndent()

    /**
     * The first column is the element path, a [propagate=total] suffix on a header sets that
     * attribute's configuration, and a quoted field keeps its comma.
     */
    private val csv = "id,loc [propagate=total],owner\n/app/Core.java,120,alice\n/app/Util.java,30,\"bob, carol\"\n"

    @Test
    fun loads_xml_deps_text_and_csv_plain_and_zipped() {
        // The same checks run on each plain file and its zip, with the file name as the assertion
        // message so that a failure names the form.
        for (name in listOf("m.xml", "m.txt")) {
            val text = if (name == "m.xml") XML_MODEL else deps
            File(dir, name).writeText(text)
            zipOf(File(dir, "$name.zip"), Pair(name, text))
            for (f in listOf(File(dir, name), File(dir, "$name.zip"))) {
                val (model, names) = load(f)
                assertEquals(DEMO_MODEL, describe(model), f.name)
                assertEquals(setOf("owner", "loc"), names.toSet(), f.name)
                assertEquals("demo", model.fetchModelAttribute("project"), f.name)
            }
        }
        // The total keyword reads back as PropagateSum.
        assertEquals(listOf(PropagateAction("loc", PropagateType.PropagateSum)), load(File(dir, "m.txt")).first.getPropagateActions())

        File(dir, "a.csv").writeText(csv)
        for (f in listOf(File(dir, "a.csv"), zipOf(File(dir, "a.csv.zip"), Pair("a.csv", csv)))) {
            // CSV rows only add attributes: elements get no type, each listed element gets
            // injected=true, and the parent /app is created bare.
            assertEquals("""/app null {}
                |/app/Core.java null {injected=true, loc=120, owner=alice}
                |/app/Util.java null {injected=true, loc=30, owner=bob, carol}""".trimMargin(), describe(load(f).first), f.name)
        }
    }

    @Test
    fun zipped_xml_is_parsed_to_its_end_before_its_references_are_translated() {
        // Loads zipped XML with standard output captured, and finally restores it so a failing
        // load doesn't leave System.out redirected.
        val zip = zipOf(File(dir, "m.xml.zip"), Pair("m.xml", XML_MODEL))
        val out = ByteArrayOutputStream()
        val saved = System.out
        System.setOut(PrintStream(out, true))
        val model = try {
            load(zip).first
        } finally {
            System.setOut(saved)
        }
        assertEquals(DEMO_MODEL, describe(model))
        // The parser thread ends (printing its last line) before the references are translated.
        assertEquals(listOf("Done parsing..", "Part 2 of parsing completed"),
            out.toString().lines().map { it.substringBefore(" in ") }.filter { it == "Done parsing.." || it == "Part 2 of parsing completed" })
    }

    @Test
    fun deps_text_joined_into_its_own_model_keeps_each_dependency_once() {
        // Two dependencies plus an element-only line; joining and transferring into the same model
        // must not double them.
        File(dir, "j.txt").writeText("/a/b:/c/d\n/a:/c\n/a/b/x")
        assertEquals(2, load(File(dir, "j.txt")).first.fetchDependencies().size)
    }

    @Test
    fun csv_header_settings_and_the_model_path_reach_the_model() {
        // A [description=...] header setting becomes the attribute's description, and the name
        // passed to createDataSource becomes modelPath.
        File(dir, "a.csv").writeText("id,loc [propagate=total],owner [description=\"code owner\"]\n/app/Core.java,120,alice\n")
        val model = load(File(dir, "a.csv")).first
        assertEquals("total", model.fetchAttributeConfigurations()["loc"]!!["propagate"])
        assertEquals(mapOf("owner" to "code owner"), model.fetchAttributeDescriptionReadOnly())
        assertEquals("demo", model.modelPath)
    }

    @Test
    fun unknown_extension_is_reported_and_missing_deps_file_gives_placeholder() {
        val errors = ArrayList<String?>()
        // Only counts the error messages; the other messages are ignored.
        val mi = object : MessageInterface {
            override fun showErrorMessage(errStr: String?, important: Boolean) { errors.add(errStr) }
            override fun showMessage(str: String) {}
            override fun showStatusMessage(string: String) {}
            override fun showMemNotifyMessage() {}
        }
        val pi = ConsoleProgressInterface()
        val model = ElementGraphModel("demo", null)
        // An unsupported extension gives null and exactly one error message.
        assertNull(ModelImporter.createDataSource(File(dir, "m.json").path, "demo", mi, pi, model, emptySet()))
        assertEquals(1, errors.size)
        // A missing .txt file still yields a data source, with NOTFOUND as its modelPath.
        val missing = ModelImporter.createDataSource(File(dir, "none.txt").path, "demo", mi, pi, model, emptySet())
        assertEquals("NOTFOUND", missing!!.modelPath)
    }

    @Test
    fun xml_filters_names_values_and_relation_lists() {
        // Names are cleaned as follows: a/b and ns::C use '.' instead of '/' and '::', ~D becomes
        // destr D, and an empty name becomes unnamed; r="3,4,3" names id 3 twice.
        val xml = """<model><e n="a/b" i="1"><e n="ns::C" i="2"><r r="3,4,3" t="calls"/><r r="3" t="uses"/></e>
            <e n="~D" i="3" doc="${"x".repeat(120)}"><a n="long" v="${"y".repeat(120)}"/></e><e n="" i="4"/></e></model>"""
        File(dir, "f.xml").writeText(xml)
        val all = load(File(dir, "f.xml")).first
        assertEquals(listOf("/a.b/destr D", "/a.b/ns.C", "/a.b/unnamed"), all.fetchChildren("/a.b").sorted())
        val d = all.fetchElement("/a.b/destr D")
        // A 120-character attribute given on the e element is kept whole, while an a element value
        // of 120 characters is cut to 100 followed by "..".
        assertEquals(120, d.fetchAttribute("doc")!!.length)
        assertEquals("y".repeat(100) + "..", d.fetchAttribute("long"))
        // Reloads the same file with the given filters and lists the target name and type of each
        // dependency.
        val typesOf = { filters: Set<String> -> load(File(dir, "f.xml"), filters).first.fetchDependencies().map { "${it.to!!.name} ${it.type}" }.sorted() }
        // The repeated id 3 gives one calls dependency to destr D, not two.
        assertEquals(listOf("destr D calls", "destr D uses", "unnamed calls"), typesOf(emptySet()))
        // "IGNORE uses" drops the uses dependency, while a bare "uses" keeps only dependencies of
        // that type.
        assertEquals(listOf("destr D calls", "unnamed calls"), typesOf(setOf("IGNORE uses")))
        assertEquals(listOf("destr D uses"), typesOf(setOf("uses")))
        // An export_from list in a file element gives one reference per listed id, as other lists do.
        File(dir, "x.xml").writeText("""<model><e n="p" t="dir" i="1"><e n="f.ts" t="file" i="2"><r r="3,4,3" t="export_from"/></e>
            <e n="a.ts" t="file" i="3"/><e n="b.ts" t="file" i="4"/></e></model>""")
        // a.ts appears once although its id is listed twice.
        assertEquals(listOf("a.ts export_from", "b.ts export_from"),
            load(File(dir, "x.xml")).first.fetchDependencies().map { "${it.to!!.name} ${it.type}" }.sorted())
    }

    @Test
    fun deps_text_special_lines() {
        // Covers an element-only line, extra dependency fields, <NEWLINE> in values, a generate
        // dependency line repeating an existing dependency, an @/ line, a max propagate line and
        // @@@ metadata for loc.
        val text = """
            /a
            /a/x:/a/y:calls:line 4:col 2
            @@note:one<NEWLINE>two
            generate dependency /a/x:/a/y:calls
            @/a/x:doc:p<NEWLINE>q
            @/:k:v
            @/ATTRIBUTE_PROPAGATE_FOR_MODEL:loc:max
            @@@loc:unit:lines
        """.trimIndent()
        val ds = DepsDataSourceToElementGraphModel("demo", text, null)
        val model = ds.elementGraphModel!!
        // The @/ line adds no root, so /a stays the only one.
        assertEquals(listOf("/a"), model.fetchRootNames().map { "/$it" })
        assertEquals(listOf("/a/x", "/a/y"), model.fetchChildren("/a").sorted())
        val dep = model.fetchDependencies().single()
        // Fields after the type join into detail with their colons kept, and <NEWLINE> in the @@
        // value becomes a real line break.
        assertEquals(mapOf("detail" to "line 4:col 2", "note" to "one\ntwo"), dep.assocAttrs)
        assertEquals("p\nq", model.fetchElement("/a/x").fetchAttribute("doc"))
        assertEquals(listOf(PropagateAction("loc", PropagateType.PropagateMax)), ds.getPropagateActions())
        assertEquals(mapOf("unit" to "lines"), ds.metaData["loc"])
    }
}
