/*
 * Provides string, number and file helpers, chiefly a quote-aware splitter for delimited lines.
 * splitCSVLine calls split, which uses between and replaceBetween to hide each delimiter inside a
 * quoted span behind REPLACEMENT. It then splits, strips the quotes and puts the delimiters back.
 * The only shared state is the mutable reservedWords list, which is filled once when the object
 * initializes. The other helpers are independent and keep no state between calls.
 */
package obvanix.analyzerbase.util

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Base64

internal object Util {

    // Placeholder that temporarily stands in for delimiters found inside quoted sections.
    private val REPLACEMENT = "@@@???@@@???"

    /**
     * Public and mutable, so callers can extend it; the init block seeds exactly ten keywords.
     */
    var reservedWords: MutableCollection<String> = ArrayList()

    init {
        reservedWords.add("public")
        reservedWords.add("private")
        reservedWords.add("protected")
        reservedWords.add("return")
        reservedWords.add("new")
        reservedWords.add("delete")
        reservedWords.add("try")
        reservedWords.add("catch")
        reservedWords.add("null")
        reservedWords.add("void")
    }

    /**
     * A null collection yields an empty string rather than "null".
     */
    fun joinList(value: Collection<String>?, delim: String): String {
        var s = ""
        if (value != null) {
            s = value.joinToString(separator = delim)
        }
        return s
    }

    /**
     * Unparseable entries are reported on stderr and skipped, so the result can be shorter than
     * the input.
     */
    fun parseDoubles(value: Collection<String>): Collection<Double> {
        val res = ArrayList<Double>()
        for (v in value) {
            try {
                res.add(v.toDouble())
            } catch (nfe: NumberFormatException) {
                System.err.println("Util::parseFloats cannot parse value: $v")
            }
        }
        return res
    }

    /**
     * The first bad value throws NumberFormatException and nothing is returned.
     */
    fun parseDoublesOrThrow(value: Collection<String>): List<Double> {
        val r = ArrayList<Double>()
        for (s in value) {
            r.add(s.toDouble())
        }
        return r
    }

    //TODO: tests
    //Counts tokens by assuming trailing empty tokens to not exist.
    fun countIgnoreTrailingEmpty(to: String, string: String): Int {
        if (!to.contains(string)) {
            return 0
        }
        // Example: "a,b,," split on "," gives ["a","b","",""], trailing empties drop, result 2;
        // "," alone gives 0.
        return to.split(string).dropLastWhile { it.isEmpty() }.size
    }

    fun encodeForXML(value: String): String {
        // Ampersands are replaced first so the entities added by later steps are not escaped
        // again; "a<b&c" becomes "a&lt;b&amp;c".
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;")
    }

    fun levelCount(element: String): Int {
        // Example: "a/b/c" has 3 parts, giving 2; "a" gives 0, which is raised to the minimum of
        // 1.
        val lev = element.split("/".toRegex()).dropLastWhile { it.isEmpty() }.size - 1
        return if (lev < 1) 1 else lev
    }

    fun toList(c: Collection<String>): Array<String> {
        // Copies the collection into a new array in iteration order.
        return c.toTypedArray()
    }

    //Splits value around the first occurrence of string, or else around the first occurrence of string2.
    fun extractAttr(value: String, string: String, string2: String): List<String> {
        var pos: Int
        val v = ArrayList<String>()
        // Example: ("k=v", "=", ":") gives ["k", "v"]; with neither separator present, the value
        // is returned twice.
        if (value.contains(string)) {
            pos = value.indexOf(string)
            val left = value.substring(0, pos)
            val right = value.substring(pos + string.length)
            v.add(left)
            v.add(right)
            return v
        } else {
            pos = value.indexOf(string2)
            if (pos != -1) {
                val left = value.substring(0, pos)
                val right = value.substring(pos + string2.length)
                v.add(left)
                v.add(right)
                // Only the first string2 splits the value, so anything after a second one stays
                // inside right.
                if (right.contains(string2)) {
                    System.err.println("Warning: values left out: $right")
                }
            } else {
                v.add(value)
                v.add(value)
                System.err.println("Warning: values identical : $value")
            }
        }
        return v
    }

    fun splitCSVLine(lineDelim: String, line: String): List<String> {
        // Pieces are rejoined below when a quoted field was still split apart.
        val partsarray = split(lineDelim, line)

        var findEnd = false
        val parts = ArrayList<String>()
        val collectToOne = StringBuffer()
        for (aPartsarray in partsarray) {
            if (aPartsarray.endsWith("\"") && aPartsarray.startsWith("\"")) {
                parts.add(aPartsarray)
            } else if (findEnd) {
                collectToOne.append(aPartsarray)
                if (aPartsarray.endsWith("\"")) {
                    findEnd = false
                    parts.add(collectToOne.toString())
                }
            } else if (aPartsarray.startsWith("\"")) {
                findEnd = true
                collectToOne.delete(0, collectToOne.length)
                collectToOne.append(aPartsarray)
            } else {
                parts.add(aPartsarray)
            }
        }

        //remove quotes
        val newparts = ArrayList<String>()
        for (p in parts) {
            // All quote characters are removed, not only the outer ones.
            newparts.add(p.replace("\"", "").trim { it <= ' ' })
        }
        return newparts
    }

    fun split(linedelim: String, s_: String): List<String> {

        val newTok = ArrayList<String>()
        var s = s_
        if (s == "") {
            return newTok
        }
        if (s.contains("\"")) {
            // Delimiters inside doubled-quote spans are hidden first, so the single-quote pass
            // does not pair those quotes wrongly.
            if (between("\"\"", linedelim, s)) {
                s = replaceBetween(s, "\"\"", linedelim, REPLACEMENT)
                s = replaceBetween(s, "\"", linedelim, REPLACEMENT)
            } else {
                s = replaceBetween(s, "\"", linedelim, REPLACEMENT)
            }

            // Example with ",": a,"b,c",d was turned into a,"b<REPLACEMENT>c",d and splits into
            // three parts.
            val parts = s.split(linedelim).dropLastWhile { it.isEmpty() }
            for (e in parts) {
                var part = e.trim { it <= ' ' }
                if (part.length < 2) {
                    newTok.add(part.replace(REPLACEMENT, linedelim))
                } else if (part.startsWith("\"") && part.endsWith("\"")) {
                    part = part.substring(1, part.length - 1)
                    part = part.replace("\"\"".toRegex(), "\"")
                    newTok.add(part.replace(REPLACEMENT, linedelim))
                } else {
                    newTok.add(part.replace(REPLACEMENT, linedelim))
                }
            }
            return newTok
        }
        val splitted = s.split(linedelim).dropLastWhile { it.isEmpty() }.toTypedArray()
        return CommonUtil.toArrayList(splitted)
    }

    //TODO: not where it belongs.
    fun between(d: String, string: String, s: String): Boolean {

        // Checks whether the section [x, y) of a string contains the given text.
        class ContainsCommand(val text: String, val x: Int, val y: Int) {
            fun foundIn(s: String): Boolean = s.substring(x, y).contains(text)
        }

        // Occurrences of d are paired first with second, third with fourth, and so on; only those
        // spans are checked.
        var pos = s.indexOf(d)
        var pos2 = 0

        val commands = ArrayList<ContainsCommand>()
        var even = true
        while (pos != -1) {

            // Searching from pos + 1 finds the closing occurrence; an unmatched final occurrence
            // ends the loop.
            pos2 = s.indexOf(d, pos + 1)
            if (pos2 == -1) {
                break
            }
            if (even) {
                commands.add(ContainsCommand(string, pos, pos2))
                even = false
            } else {
                even = true
            }
            pos = pos2
        }
        // Returns true if any paired span contains the string.
        for (c in commands) {
            if (c.foundIn(s)) {
                return true
            }
        }
        return false
    }

    //TODO: move, unit test
    fun replaceBetween(s: String, d: String, d2: String, replacement: String): String {

        // Replaces every d2 with the replacement inside the section [x, y) of a string.
        class ReplaceCommand(val d2: String, val replacement: String, val x: Int, val y: Int) {
            fun replace(s: String): String = s.substring(x, y).replace(d2, replacement)
        }

        // Pairs occurrences of d as between does; each section runs from an opening d up to, not
        // including, its closing d.
        var pos = s.indexOf(d)
        var pos2 = 0

        val commands = ArrayList<ReplaceCommand>()
        var even = true
        while (pos != -1) {

            pos2 = s.indexOf(d, pos + 1)
            if (pos2 == -1) {
                break
            }
            if (even) {
                commands.add(ReplaceCommand(d2, replacement, pos, pos2))
                even = false
            } else {
                even = true
            }
            pos = pos2

        }

        // With no complete pair, the input is returned unchanged.
        if (commands.isEmpty()) {
            return s
        }
        val s2 = StringBuilder()

        pos = 0
        // Text outside the sections is copied as is, so closing delimiters at each y survive.
        for (c in commands) {
            s2.append(s, pos, c.x)
            s2.append(c.replace(s))
            pos = c.y
        }
        // Appends everything from the last section's end, including its closing delimiter.
        s2.append(s.substring(commands[commands.size - 1].y))

        return s2.toString()

    }

    @Throws(IOException::class)
    fun writeFile(content: String, file: File) {
        // The writer is closed even if write throws.
        FileWriter(file).use { fw -> fw.write(content) }
    }

    // Drops a leading parenthesized stereotype and trims the rest.
    fun removeStereotype(s_: String): String {
        var s = s_
        // Example: "(entity) Foo" has "(" at 0 and ")" at 7, so the text after ")" is kept and
        // trimmed to "Foo".
        if (s.indexOf("(") < s.indexOf(")") && s.indexOf(")") > 1) {
            s = s.substring(s.indexOf(")") + 1)
            return s.trim { it <= ' ' }
        }
        return s
    }

    @Throws(IOException::class)
    fun readFirstLine(f: File): String {
        val reader = BufferedReader(FileReader(f))
        val b = StringBuilder()
        // use closes the reader; an empty file gives null and so an empty result.
        val inputLine = reader.use { it.readLine() }
        if (inputLine != null) {
            b.append(inputLine)
        }
        return b.toString()
    }

    internal fun base64encode(bytes: ByteArray): String {
        // Base64 output is ASCII, so decoding it as UTF-8 yields exactly the encoded characters.
        return String(Base64.getEncoder().encode(bytes), StandardCharsets.UTF_8)
    }

    fun slugifyComponent(packagePath: String): String {
        // option: full path vs last part of path
        val USE_FULL_PATH_STRATEGY = true
        // Every slash becomes an underscore, so "a/b/c" gives "a_b_c".
        return packagePath.replace("/", "_")
    }

    fun architectureType(arch: String?): String {
        // Null or any unlisted value keeps "?".
        var architecture = "?"
        if (arch == "i386" || arch == "i686") {
            architecture = "32-bit"
        } else if (arch == "x86_64" || arch == "amd64" || arch == "universal") {
            architecture = "64-bit"
        }
        return architecture
    }
}
