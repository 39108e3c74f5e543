/*
 * Gathers stateless string helpers for the analyzer: extracting e-mail addresses, building a local
 * download path from a URL, swapping a fixed set of percent escapes in and out, wrapping text at
 * spaces, trimming slash-separated paths to a depth or a split point, counting duplicates, and
 * parsing URL query parameters. The only shared state is the two number formats, whose grouping is
 * switched off once when the object initializes. splitUrlParams relies on encodeFromURL to
 * unescape each value.
 */
package obvanix.analyzerbase.util

import java.io.BufferedReader
import java.io.IOException
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import java.util.regex.Pattern

object StringUtil {

    /**
     * Uses the default locale's symbols; once init has run, it and plainDecimalFormat print
     * 1234567 without group separators.
     */
    var plainNumberFormat: NumberFormat = DecimalFormat()
    var plainDecimalFormat: NumberFormat = NumberFormat.getNumberInstance(Locale.US)


    init {
        plainDecimalFormat.isGroupingUsed = false
        plainNumberFormat.isGroupingUsed = false
    }

    fun extractEmailFromString(value: String): Collection<String> {
        // Group 2 is the address alone, while groups 1 and 3 only anchor it at word boundaries;
        // the last part must be 2 to 4 letters, and CASE_INSENSITIVE lets lowercase addresses
        // match.
        val EMAIL_PATTERN = "(\\b|^)([A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4})(\\b|$)"

        var p = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE)
        var m = p.matcher(value)

        var results = ArrayList<String>()

        while (m.find()) {
            results.add(m.group(2))
        }
        return results
    }

    fun getLocalFilePath(sourceURL: String, downloadDir: String): String {
        var splitted = sourceURL.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var fname = splitted[splitted.size-1]

        if (fname.contains("?")) {
            fname =fname.replace("?", "_")
        }

        val sep = System.getProperty("file.separator")
        return downloadDir+sep+fname

    }


    fun encodeFromURL(text: String): String {
        var t =text.replace("%20", " ");
        t = t.replace("%26", "&");

        t = t.replace("%3C", "<");
        t = t.replace("%3E", ">");
        t = t.replace("%40", "@");
        t = t.replace("%22", "\"");
        t = t.replace("%2C", ",");
        t = t.replace("%3F", "?");
        t = t.replace("%2B", "+");
        t = t.replace("%3A", ":");
        // %25 is decoded last so an escaped escape such as "%2520" ends as "%20" instead of
        // turning into a space.
        t = t.replace("%25", "%"); //whatever left
        return t;
    }

    fun encodeFromParsed(text: String): String {
    var t =text.replace("%20", " ");
        t = t.replace("%26", "&");

        t = t.replace("%3C", "<");
        t = t.replace("%3E", ">");
        t = t.replace("%40", "@");
        t = t.replace("%22", "\"");
        t = t.replace("%2C", ",");
        t = t.replace("%23", "#");
        t = t.replace("%3A", ":");
        t = t.replace("%3D", "=");
        t = t.replace("%3F", "?");
        t = t.replace("%2B", "+");
        t = t.replace("%25", "%"); //whatever left
        return t;
    }

    fun encodeToURL(text: String): String {
        // % is escaped first; done later, it would re-escape the '%' of every code inserted by the
        // lines below.
        var t =text.replace("%", "%25");
        t = t.replace(" ", "%20");
        t = t.replace("&", "%26");

        t = t.replace("<", "%3C");
        t = t.replace(">", "%3E");
        t = t.replace("@", "%40");
        t = t.replace("\"", "%22");
        t = t.replace(",", "%2C");
        t = t.replace("?", "%3F");
        t = t.replace("+", "%2B");
        t = t.replace(":", "%3A");
        return t;
    }

    /**
     * Breaks at the first space at or after index len, appends delim there, then wraps the trimmed
     * rest recursively; e.g. ("hello world foo", "|", 5) gives "hello|world|foo ". Text no longer
     * than len, or with no space past len, comes back with one extra trailing space.
     */
    fun wrapText(text_: String, delim: String, len: Int): String {
        var text = text_
        val charCount = text.length
        val charToFind = ' ' //space
        text += ' ' //adding extra space, to "flush"
        if (charCount > len) {
            var foundPos: Int = -1
            for (i in len until charCount) {
                if (text[i] == charToFind) {
                    foundPos = i
                    break
                }
            }
            if (foundPos == -1) {
                return text
            } else {
                val wrappedText = text.substring(0, foundPos) + delim
                val remaining = text.substring(foundPos, text.length).trim { it <= ' ' }
                return wrappedText + wrapText(remaining, delim, len)
            }
        }
        return text
    }

    /**
     * Cuts s before its level-th slash counted after index 0, e.g. ("/a/b/c", 2) gives "/a/b";
     * level 0 gives "", and too few slashes return s unchanged.
     */
    fun applyDepth(s: String, level: Int): String {
        var pos = 0
        for (i in 1..level) {
            val nextpos = s.indexOf('/', pos+1)
            if (nextpos == -1) {
                return s
            }
            pos = nextpos
        }
        return s.substring(0, pos)
    }

    /**
     * Joins elements 1 through x, each with a leading '/', skipping element 0, which splitting a
     * leading-slash path leaves empty; e.g. (["","a","b","c"], 2) gives "/a/b".
     */
    fun applyDepth(s: Array<String>, x: Int): String {
        val sb = StringBuffer()
        for (i in 1 until s.size) {
            if (i > x) {
                break
            }
            sb.append("/").append(s[i])
        }
        return String(sb)

    }

    fun getLastPart(s: Char, pathid: String): String
    {
        // When s is absent, lastIndexOf gives -1, so the whole string is returned.
        val i = pathid.lastIndexOf(s)
        return pathid.substring(i + 1)
    }

    fun startsBetween(s: String, lowest: Char, highest: Char): Boolean {
        // s must be non-empty; only its first character, lowercased, is compared, so the bounds
        // are expected in lowercase.
        val c = Character.toLowerCase(s[0])
        return c >= lowest && c <= highest
    }

    fun countOccurrences(values: List<String>): List<Pair<Int, String>> {
        val h = HashMap<String, Int>()
        for (s in values) {
            h[s] = (h[s] ?: 0) + 1
        }
        val occurrences = h.entries.map{ (k, v) -> v to k }.toMutableList()

        // Sorting ascending and then reversing puts the highest count first, e.g. [a,b,a] gives
        // [(2,a),(1,b)]; the order among equal counts follows HashMap iteration.
        occurrences.sortWith(Comparator<Pair<Int,String>>() { o1, o2 ->  o1.first.compareTo(o2.first) })
        occurrences.reverse()
        return occurrences
    }

    @Throws(IOException::class)
    fun readFromBufferedReader(input: BufferedReader, contents: StringBuilder) {
        // Appends the whole stream; use closes the reader even when reading throws.
        input.use { contents.append(it.readText()) }
        input.close()
    }

    fun splitUrlParams(url: String): HashMap<String,String> {
        var map = HashMap<String, String>()
        // The URL must contain '?' or index 1 is missing, and only the part between the first and
        // second '?' is parsed.
        val px = url.split("?").dropLastWhile { it.isEmpty() }
        val params = px.get(1)
        val splits = params.split("&").dropLastWhile { it.isEmpty() }

        for (param in splits) {
            var p = param.split("=").dropLastWhile { it.isEmpty() }
            // Pieces without a non-empty value, such as "a" or "a=", are skipped; the value is
            // taken after the first '=', so "k=x=y" keeps "x=y", and a repeated key keeps its last
            // value.
            if (p.size > 1) {
                val key = p[0]
                map[key] = encodeFromURL(param.substring(param.indexOf('=') + 1))

            }
        }
        return map
    }

    fun getSplitPosition(elementPath: String): Int {
        var pos: Int
        val lastSlash = elementPath.lastIndexOf('/');
        // For "a/b/c/d/e", lastSlash is 7 and pos becomes 5 and then 3, so 3 is returned. For
        // "a/b" the inner search finds no slash and -1 is returned, and with no slash, or only a
        // leading one, the result stays 0.
        pos=0 //meaning nothing to split
        if (lastSlash>0) {
            var s = elementPath.substring(0, lastSlash)
            pos = s.lastIndexOf('/')

            if (pos>0) { //for very long path,  we want two levels of folders in the same package
                s = elementPath.substring(0, pos)
                val t = s.lastIndexOf('/')
                if (t>0) {
                    pos = t
                }
            }
        }
        return pos
    }
}
