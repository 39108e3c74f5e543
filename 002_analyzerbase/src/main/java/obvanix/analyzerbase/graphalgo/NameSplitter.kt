/*
 * Turns a program identifier into a set of lowercase words. splitCamelCase inserts spaces at case
 * changes and after letters, extractNames also turns underscores, hyphens, colons and dots into
 * spaces and splits on whitespace, and filterNames and filterWord keep only words that pass the
 * length, start-letter and black-list checks, trimming a plural ending. The blackListed set in the
 * companion object is filled once and then read by every filterWord call. A name that still has no
 * space after splitting is checked as one word and kept without the plural trim.
 */
package obvanix.analyzerbase.graphalgo

import java.util.HashSet
import obvanix.analyzerbase.util.StringUtil

/**
 * Produces word names based on program identifier names.
 */
class NameSplitter {

    /**
     * All ignored words should be in lowercase.
     */
    companion object {
        /**
         * Shared by all instances and only read after init. filterWord looks up lowercased forms,
         * so an entry with an upper-case letter could never match; adding a word twice leaves a
         * single entry.
         */
        private val blackListed = HashSet<String>()

        /**
         * Runs once, when the companion object is first initialized, so the set is complete before
         * any filterWord lookup.
         */
        init {
            // add any words we need to ignore here.
            blackListed.add("com")
            blackListed.add("net")
            blackListed.add("org")
            blackListed.add("kindref")
            blackListed.add("refid")
            blackListed.add("compound")
            blackListed.add("param")
            blackListed.add("xml")
            blackListed.add("http")
            blackListed.add("https")
            blackListed.add("schema")
            blackListed.add("php")
            blackListed.add("xsl")
            blackListed.add("cls")
            blackListed.add("xsi")
            blackListed.add("xsl")
            blackListed.add("and")
            blackListed.add("the")
            blackListed.add("that")
            blackListed.add("from")
            blackListed.add("this")
            blackListed.add("for")
            blackListed.add("name")
            blackListed.add("with")
            blackListed.add("all")
            blackListed.add("files")
            blackListed.add("not")
            blackListed.add("into")
            blackListed.add("read")
            blackListed.add("write")
            blackListed.add("date")
            blackListed.add("initial")
            blackListed.add("count")
            blackListed.add("use")
            blackListed.add("remove")
            blackListed.add("open")
            blackListed.add("close")
            blackListed.add("make")
            blackListed.add("class")
            blackListed.add("method")
            blackListed.add("data")
            blackListed.add("add")
            blackListed.add("get")
            blackListed.add("set")
            blackListed.add("return")
            blackListed.add("instance")
            blackListed.add("kind")
            blackListed.add("test")
            blackListed.add("code")
            blackListed.add("array")
            blackListed.add("list")
            blackListed.add("byte")
            blackListed.add("uint")
            blackListed.add("source")
            blackListed.add("file")
            blackListed.add("int")
            blackListed.add("feature")
            blackListed.add("ascii")
            blackListed.add("utf")
            blackListed.add("text")
            blackListed.add("ref")
            blackListed.add("value")
            blackListed.add("true")
            blackListed.add("false")
            blackListed.add("string")
            blackListed.add("argument")
            blackListed.add("issue")
            blackListed.add("init")
            blackListed.add("impl")
            blackListed.add("type")
            blackListed.add("error")
            blackListed.add("fix")
            blackListed.add("call")
            blackListed.add("key")
            blackListed.add("object")
            blackListed.add("import")
            blackListed.add("function")
            blackListed.add("load")
            blackListed.add("encoding")
            blackListed.add("fixes")
            blackListed.add("fixed")
            blackListed.add("arg")
            blackListed.add("now")
            blackListed.add("unicode")
            blackListed.add("run")
            blackListed.add("development")
            blackListed.add("merging")
            blackListed.add("trunk")
            blackListed.add("java")
            blackListed.add("py")
            blackListed.add("cpp")
            blackListed.add("php")
            blackListed.add("merge")
            blackListed.add("merged")
            blackListed.add("remote")
            blackListed.add("tracking")
            blackListed.add("branch")
            blackListed.add("pull")
            blackListed.add("request")
            blackListed.add("commit")
            blackListed.add("max")
            blackListed.add("min")
            blackListed.add("map")
            blackListed.add("avg")
            blackListed.add("png")
            blackListed.add("jpg")
            blackListed.add("gif")
            blackListed.add("html")
        }
    }

    /**
     * Example: "parseHttpHeaders" becomes "parse Http Headers", and then "parse" and "header" are
     * kept while "Http" is dropped as blacklisted. "users" has no space after splitting, so it is
     * checked whole and added as "users", not "user".
     */
    fun extractNames(name: String): Set<String> {
        // Splitting on runs of whitespace keeps doubled spaces, such as "a_B" becoming "a   B",
        // from giving empty pieces; an empty piece from a leading separator is rejected by the
        // length check in filterWord.
        val wsRegexp = "\\s+".toRegex()
        val notCamel = splitCamelCase(name)
        val notCamel2 = notCamel.replace("_", " ").replace("-", " ")
            .replace(":", " ").replace(".", " ")
        // A space from any source, including one inserted by the camel-case split, sends the name
        // down the per-word path.
        if (notCamel2.contains(" ")) {
            return filterNames(notCamel2.split(wsRegexp))
        } else {
            val l = HashSet<String>()
            if (filterWord(name)) {
                l.add(name.lowercase())
            }
            return l
        }
    }

    private fun filterNames(items: List<String>): Set<String> {
        val out = HashSet<String>()
        for (n in items) {
            // A word ending in "es" loses two characters and any other s-ending loses one, so
            // "Headers" becomes "Header" and "Boxes" becomes "Box" before lowercasing.
            if (n.endsWith("s")) {
                val without: String = if (n.endsWith("es")) {
                    n.substring(0, n.length - 2)
                } else {
                    n.substring(0, n.length - 1)
                }
                // filterWord is given the whole word, so the word and its stem are both checked
                // against the black list; the stem is what gets added.
                if (filterWord(n)) {
                    out.add(without.lowercase())
                }
            } else if (filterWord(n)) {
                out.add(n.lowercase())
            }
        }
        return out
    }

    /**
     * Accepts a word only if it is longer than two characters, still has at least three after the
     * s/es trim, passes StringUtil.startsBetween with 'a' and 'z' once lowercased, and neither the
     * trimmed nor the untrimmed lowercase form is blacklisted. Example: "ids" trims to "id" and
     * "bus" trims to "bu", so both are rejected.
     */
    private fun filterWord(word: String): Boolean {
        var n = word
        if (n.length > 2) {
            var without = n
            if (n.endsWith("s")) {
                without = if (n.endsWith("es")) {
                    n.substring(0, n.length - 2)
                } else {
                    n.substring(0, n.length - 1)
                }
            }
            // Both the lowercased word and its stripped form are checked against the black list,
            // so "Files" is rejected through "files" and "Classes" through "class".
            n = without
            n = n.lowercase()
            if (StringUtil.startsBetween(n, 'a', 'z')) {
                if (n.length >= 3) {
                    if (!blackListed.contains(n) && !blackListed.contains(word.lowercase()) && !n.contains(".")) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Splits lowercase upper case combinations and adds whitespace when encountered.
     *
     * Also splits where a letter is followed by a non-letter character.
     */
    internal fun splitCamelCase(s: String): String {
        // The first alternative splits an upper-case run from a following capitalized word
        // ("XMLParser" to "XML Parser"). The second splits before an upper-case letter that
        // follows any other character ("userId" to "user Id"). The third splits after a letter
        // followed by a non-letter ("v2" to "v 2"). All are zero-width lookarounds, so nothing is
        // removed and no space is added at the start or end.
        val pattern = "%s|%s|%s".format(
            "(?<=[A-Z])(?=[A-Z][a-z])",
            "(?<=[^A-Z])(?=[A-Z])",
            "(?<=[A-Za-z])(?=[^A-Za-z])"
        )
        return s.replace(pattern.toRegex(), " ")
    }

}
