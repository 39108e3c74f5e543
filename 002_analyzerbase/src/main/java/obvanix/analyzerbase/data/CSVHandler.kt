/*
 * Loads tab- or comma-separated attribute files and attaches each row's values to elements of an
 * ElementGraphModel, or records per-attribute metadata in a configuration map. parseCSVAttributes
 * goes to parseRegularAttributeFile, which reads the file, has formAttributes turn the header into
 * column names plus bracketed key=value settings, and checks whether injection is blocked. It then
 * walks the data rows. normalizeLine joins rows whose quoted value spans several lines, and
 * handleCSVLineEGM resolves the row's id column to elements and stores the remaining cells. The
 * conf map and name set passed in are filled in place, so they accumulate across files.
 */
package obvanix.analyzerbase.data

import com.google.common.base.Splitter
import com.google.common.collect.Lists
import obvanix.analyzerbase.util.FileHandling
import obvanix.analyzerbase.util.MathUtil
import obvanix.analyzerbase.util.ProgressInterface
import obvanix.analyzerbase.util.Util
import java.io.File
import java.io.FileNotFoundException

/**
 * The only instance state is the blacklist, so one handler can parse several files in turn;
 * everything else lives in the caller's maps and sets.
 */
class CSVHandler {

    /**
     * Trimmed id candidates in this set are dropped when a first column holding several ids
     * separated by '|' is split.
     */
    private val blacklist: HashSet<String> = HashSet()

    /**
     * The candidate is trimmed before the lookup and before it is stored, so padded ids such as "
     * /a " compare and are kept as "/a".
     */
    private fun addIfNotBlacklisted(names: ArrayList<String>, idCandidate: String) {
        val n = idCandidate.trim { it <= ' ' }
        if (!blacklist.contains(n)) {
            names.add(n)
        }
    }

    /**
     * Each header cell may look like name[key=value ...]. The bracket text is parsed into settings
     * and the bare name is appended to attrnames. The first column's settings are returned instead
     * of being stored. Example: header "id[level=3]\tsize[prevent_injection=true]" gives attrnames
     * [id, size], conf[size] = {prevent_injection=true}, and a return value of {level=3}. A column
     * equal to stopOnColumn, or any beyond the first `columns` cells, ends the scan and is
     * excluded.
     */
    internal fun formAttributes(attributeNameSet: MutableSet<String>, attrnames: MutableList<String>, firstLineIn: String, secondLine: String, attributeConfigurationsMap: MutableMap<String, MutableMap<String, String>>, stopOnColumn: String?, columns: Int): Map<String, String> {
        var firstLine = firstLineIn
        // The delimiter is chosen from the header and the first data row together, see
        // getLineDelim.
        val lineDelim = getLineDelim(secondLine, firstLine)

        /**** Parse headers ***/
        if (firstLine.endsWith("\r")) {
            firstLine = firstLine.substring(0, firstLine.length - 1)
        }

        val firstLineSplitted = Util.split(lineDelim, firstLine)
        var first = true
        var columnCount = 0
        val idconfs = LinkedHashMap<String, MutableMap<String, String>>()
        for (nameOnLine in firstLineSplitted) {
            var attrname = nameOnLine
            columnCount++
            if (columnCount > columns || stopOnColumn != null && attrname == stopOnColumn) {
                break
            }

            var attributeConfigurations = ""
            var pos2 = attrname.indexOf('[')
            if (pos2 == -1) {
                pos2 = Integer.MAX_VALUE
            }
            // Settings span from the first '[' to the last ']', so a value that itself contains
            // brackets stays inside one settings string.
            if (pos2 != Integer.MAX_VALUE && attrname.contains("[") && attrname.contains("]")) {
                val firstPosForStartPar = attrname.indexOf('[')
                val lastPosForEndPar = attrname.lastIndexOf(']')
                if (firstPosForStartPar != -1 && lastPosForEndPar != -1) {
                    println("line: " + attrname)
                    attributeConfigurations = attrname.substring(firstPosForStartPar + 1, lastPosForEndPar)
                }
            }
            var rest = attrname
            if (attributeConfigurations.length > 0) {
                // The untrimmed settings text is removed here so the replace matches the exact
                // bracketed substring; trimming happens only afterwards.
                rest = rest.replace("[" + attributeConfigurations + "]", "")
            }
            attributeConfigurations = attributeConfigurations.trim { it <= ' ' }

            // Only a trailing quote is stripped from the name; the result is then trimmed.
            if (rest.length > 0 && rest[rest.length - 1] == '"') {
                rest = rest.substring(0, rest.length - 1)
            }

            attrname = rest.trim { it <= ' ' }
            attrnames.add(attrname)
            // The first column is the element id, so its settings go to the returned map under
            // "id". Every other column is guaranteed an entry in the configuration map, even if it
            // is empty, which configuredToPreventInjection depends on.
            if (first) {
                first = false
                if (attributeConfigurations.length > 0) {
                    putAttributeConfigurations("id", idconfs, attributeConfigurations)
                }
            } else {
                if (attributeConfigurations.length > 0) {
                    putAttributeConfigurations(attrname, attributeConfigurationsMap, attributeConfigurations)
                } else {
                    if (!attributeConfigurationsMap.containsKey(attrname)) {
                        attributeConfigurationsMap[attrname] = HashMap()
                    }
                }
            }
        }
        attributeNameSet.addAll(attrnames)
        return if (idconfs.containsKey("id")) {
            idconfs["id"]!!
        } else LinkedHashMap()
    }

    /**
     * Splits the settings text on spaces into key=value tokens and merges them into the
     * attribute's existing map, with later keys overwriting earlier ones. Example: label="a b"
     * x=1=2 gives {label: a b, x: 1=2}. Tokens without '=' are ignored.
     */
    internal fun putAttributeConfigurations(attrname: String, attributeConfigurationsMap: MutableMap<String, MutableMap<String, String>>, attributeConfigurations: String) {
        val REPLACEMENT = "@@@!!!@@@!!!"
        var a = attributeConfigurations
        // Util.replaceBetween is given the quote as the boundary, a space as the text to replace,
        // and the marker. The marker is turned back into a space after splitting, so quoted values
        // can hold spaces.
        if (attributeConfigurations.contains("\"")) {
            a = Util.replaceBetween(attributeConfigurations, "\"", " ", REPLACEMENT)
        }
        val splitted = a.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val m = HashMap<String, String>()
        for (e in splitted) {
            val s = e.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // A token like "key=" splits to a single part once trailing empties are dropped, so
            // settings with an empty value are skipped.
            if (s.size > 1) {
                val confKey = s[0].replace(REPLACEMENT, " ").replace("\"", "")
                // The value is taken from after the first '=', so any further '=' characters stay
                // part of the value.
                val confValue = e.substring(e.indexOf('=') + 1)
                m[confKey] = confValue.replace(REPLACEMENT, " ").replace("\"", "")
            }
        }

        val existingConf = attributeConfigurationsMap[attrname]
        if (existingConf != null) {
            existingConf.putAll(m)
        } else {
            attributeConfigurationsMap[attrname] = m
        }
    }

    /**
     * Resolves the id cell parts[0] to elements and copies the other cells onto them under the
     * matching header names. The level argument (-1 when the id column sets none) picks the
     * lookup. With level -1, absolute paths use an exact lookup and bare names search all levels.
     * With any other level, the last path segment or bare name is matched on that level. Returns
     * false when the row has more cells than the header, or when nothing matched and useInjection
     * is false; the caller counts those rows as errors.
     */
    private fun handleCSVLineEGM(bigModel: ElementGraphModel, attrnames: List<String>, parts: List<String>, useInjection: Boolean, configuredToPreventInjection: Boolean, resultMap: ResultMap, ignorezero: Boolean, level: Int): Boolean {
        val names = ArrayList<String>()
        val possibleId = parts[0]
        // Only ids split on '|' are trimmed and checked against the blacklist; a single id is used
        // exactly as it appears in the cell.
        if (possibleId.contains("|")) {
            val list = possibleId.split("|").dropLastWhile { it.isEmpty() }.toTypedArray()
            for (idCandidate in list) {
                addIfNotBlacklisted(names, idCandidate)
            }
        } else {
            names.add(possibleId)
        }
        val res = ArrayList<Element>()
        for (n in names) {
            if (n.trim { it <= ' ' }.length == 0) {
                continue
            }
            if (n.startsWith("/")) {
                if (level == -1) {
                    val e = bigModel.getElementNoException(n)
                    if (e != null) {
                        res.add(e)
                    }
                } else {
                    // With a level, only the last path segment is used, e.g. "/a/b/c" on level 2
                    // looks up name "c" on level 2.
                    val name = n.substring(n.lastIndexOf('/') + 1)
                    val x = bigModel.getElementsByNameOnLevel(name, level)
                    for (e in x) {
                        res.add(e)
                    }
                }
            } else if (!n.contains("/")) {
                var x: List<Element>
                if (level == -1) {
                    x = bigModel.fetchElementsByName(n)
                } else {
                    x = bigModel.getElementsByNameOnLevel(n, level)
                }

                for (e in x) {
                    // Do not add level 7 elements, unless attribute contains dot.
                    if (level == -1 && !n.contains(".") && e.fetchLevel() >= 7) {
                        continue
                    }
                    res.add(e)
                }
            } else {
                // Relative paths containing '/' are passed, via PartialPathResolver, from each
                // child of the root node in turn. The first result that passes
                // NonNullElementFilter is appended to res.
                val list = bigModel.rootNode.fetchChildNodesList()
                val optional = list!!.stream().map(PartialPathResolver(n)).filter(NonNullElementFilter).findFirst()

                optional.ifPresent(ElementListAppender(res))
            }
        }

        if (res.size == 0) {
            // Injection creates nodes only for absolute ids, and only when no level above 0 was
            // configured. A bare name that matched nothing therefore leaves res empty and its
            // values are dropped.
            if (useInjection && attrnames.size > 0 && !configuredToPreventInjection && level <= 0) {
                for (id in names) {
                    if (id.startsWith("/")) {
                        resultMap.addInjectedNode(id)
                        res.add(bigModel.addInjectedNodeAndReturn(id))
                    }
                }
            } else if (useInjection && attrnames.size > 0 && !configuredToPreventInjection && level > 0) {
                System.err.println("Could not add attribute for element " + Util.joinList(names, "-"))
            } else {
                return useInjection
            }
        } else {
            if (res.size > 1) {
                print("Potential attribute error: copying attrs for several elements...")
            }
        }

        if (res.size > 0) {
            // Column 0 is the id, so copying starts at 1 and stops at the shorter of row and
            // header. Extra cells are ignored here but make the return value false.
            for (i in 1 until Math.min(parts.size, attrnames.size)) {
                val value = parts[i].trim { it <= ' ' }
                if (value != "") {
                    for (e in res) {
                        // For files named attr_language, "0" cells are treated as absent. Values
                        // are interned because the same strings repeat across many elements.
                        if (ignorezero) {
                            if (value != "0") {
                                e.addAttributeValue(attrnames[i], value.intern())
                            }
                        } else {
                            e.addAttributeValue(attrnames[i], value.intern())
                        }
                    }
                }
            }
        }
        return attrnames.size >= parts.size
    }

    /**
     * The id column is skipped. Any other column with prevent_injection set to something other
     * than "true" makes the result false at once. Otherwise the result is true only if at least
     * one column says "true". Example: [id, a{true}, b{}] gives true, while [id, a{true},
     * b{false}] gives false. The !! needs an entry for every non-id column, which formAttributes
     * creates.
     */
    private fun configuredToPreventInjection(conf: Map<String, Map<String, String>>, attrnames: List<String>): Boolean {
        var preventInjection = false
        var first = true
        for (attrname in attrnames) {
            if (first) {
                first = false
            } else {
                val m = conf[attrname]!!
                if (m.containsKey("prevent_injection")) {
                    if (m["prevent_injection"] == "true") {
                        preventInjection = true
                    } else {
                        return false
                    }
                }
            }
        }
        return preventInjection
    }

    /**
     * pi must be non-null and bigModel must be an ElementGraphModel, since the callee uses both
     * without checks. Returns the non-id column names of the file.
     */
    fun parseCSVAttributes(f: File, pi: ProgressInterface?, bigModel: GraphModelInterface, attributeNameSet: MutableSet<String>, useInjection: Boolean, conf: MutableMap<String, MutableMap<String, String>>, origin: String): List<String> {
        return this.parseRegularAttributeFile(f, pi!!, bigModel, attributeNameSet, useInjection, conf, origin)
    }

    /**
     * Reads a plain file whose header lists metadata keys and whose rows start with an attribute
     * name. Example: header "name\tcolor\tunit" and row "size\tred\tkb" give conf[size] = {color:
     * red, unit: kb}. Returns each attribute name that received at least one value, once. The file
     * needs at least two lines, because lines[1] is read for the data delimiter.
     */
    @Throws(FileNotFoundException::class)
    private fun parseMetaAttributes(f: File, pi: ProgressInterface?, conf: MutableMap<String, MutableMap<String, String>>): List<String> {

        val fileContent = FileHandling.Companion.readFile(f)
        var delim = "\n"
        if (fileContent.contains("\r\n")) {
            delim = "\r\n"
        }
        val metaAttributes = this.metaAttributes()
        val lines = fileContent.split(delim).dropLastWhile { it.isEmpty() }.toTypedArray()
        val lineCount = lines.size

        /*** Parse headers, first line is ignored here ***/
        var firstLine = lines[0]
        // The header delimiter is judged from the header alone, while the rows use the pair of the
        // first two lines, so the two can differ.
        val lineDelim = getLineDelim(firstLine, firstLine)

        if (firstLine.endsWith("\r")) {
            firstLine = firstLine.substring(0, firstLine.length - 1)
        }

        val firstLineSplitted = Util.split(lineDelim, firstLine)

        for (attrname in firstLineSplitted) {
            metaAttributes.add(attrname)
        }
        val linedelim = getLineDelim(lines[1], lines[0])
        var i = 1
        val attrNames = ArrayList<String>()
        while (i < lineCount) {
            val line = lines[i].trim { it <= ' ' }
            if (i % 1000 == 0) {
                pi!!.setText("Processing line " + i + '/' + lineCount)
            }

            val (normalizedLine, last) = normalizeLine(lines, lineCount, i, line)
            val parts = Util.splitCSVLine(linedelim, normalizedLine)

            // Rows with an empty first cell or the id "0" are skipped.
            if (parts.size > 0 && parts[0].length > 0 && parts[0] != "0") {
                val attrName = parts[0]

                if (!conf.containsKey(attrName)) {
                    conf[attrName] = HashMap()
                }

                val size = parts.size
                for (j in 1..size - 1) {
                    val value = parts[j].trim { it <= ' ' }
                    if (value != "") {
                        // The header's first entry (index 0) is the attribute-name column, so cell
                        // j is named by metaAttributes[j]. A row longer than the header reports
                        // its extra cells instead of storing them.
                        if (metaAttributes.size <= j) {
                            System.err.println("ERROR WITH CSV DATA: index=" + i + " attr=" + parts[0] + " value=" + value)
                        } else {
                            val metaAttrName = metaAttributes[j]
                            conf[attrName]!![metaAttrName] = value
                            if (!attrNames.contains(attrName)) {
                                attrNames.add(attrName)
                            }
                        }
                    }
                }
            }

            i = last + 1
        }

        return attrNames
    }

    /**
     * Returns a fresh list on each call, so header names never carry over between files.
     */
    private fun metaAttributes(): MutableList<String> {
        return ArrayList()
    }

    /**
     * Reads the file through readFileFromZip, splits it at CRLF if any is present and otherwise at
     * LF, and parses the header. It then records each column's origin and feeds every data row to
     * handleCSVLineEGM. Files with fewer than two lines return an empty list.
     */
    private fun parseRegularAttributeFile(f: File, pi: ProgressInterface, bigModel: GraphModelInterface, attributeNameSet: MutableSet<String>, useInjection: Boolean, conf: MutableMap<String, MutableMap<String, String>>, origin: String): List<String> {
        val model = bigModel as ElementGraphModel
        val resultMap = ResultMap()
        var ignorezero = false
        val name = f.name
        if (name.contains("attr_language")) {
            ignorezero = true
        }
        val attrNames = ArrayList<String>()
        try {
            val fileContent = FileHandling.Companion.readFileFromZip(f)

            var delim = "\n"
            if (fileContent.contains("\r\n")) {
                delim = "\r\n"
            }
            val attrnames = ArrayList<String>()
            // Guava's Splitter keeps empty pieces, so a trailing line break yields an empty last
            // line; the first-cell length check below skips it.
            val lines = Lists.newArrayList(Splitter.on(delim).split(fileContent))
            val lineCount = lines.size

            if (lineCount < 2) {
                return attrNames
            }

            /*** Parse headers ***/
            val columns = Integer.MAX_VALUE
            var level = -1
            // A "level" setting on the id column limits element lookups to that level. A
            // non-numeric value is printed and level stays -1.
            val idconfs = formAttributes(attributeNameSet, attrnames, lines[0], lines[1], conf, null, columns)
            if (idconfs.containsKey("level")) {
                try {
                    level = Integer.parseInt(idconfs["level"])
                } catch (nfe: NumberFormatException) {
                    nfe.printStackTrace()
                }

            }

            var first = true
            // Add the attribute names to global attribute name list
            for (attrName in attrnames) {
                if (first) {
                    first = false
                    continue
                }
                attrNames.add(attrName)
                // Origins accumulate with ';' whenever the stored string differs from this origin.
                // Stored "a" with origin "b" becomes "a;b", and "a;b" with "b" again becomes
                // "a;b;b", because the whole string is compared.
                val attrConf = conf.computeIfAbsent(attrName, EmptyAttributeConfigFactory)

                if (!attrConf.containsKey("origin")) {
                    attrConf["origin"] = origin
                } else {
                    if (attrConf["origin"] != origin) {
                        attrConf["origin"] = attrConf["origin"] + ";" + origin
                    }
                }
            }

            // The decision is made once per file from the header settings and applies to every
            // row.
            val preventInjection = configuredToPreventInjection(conf, attrnames)

            if (lines.size < 2) {
                System.err.println("CSVHandler::parseCSVAttributes File length surprising low: " + lines.size + " lines.")
                System.err.println("File: " + f.absolutePath)
                return attrNames
            }
            val errorLines = ArrayList<Int>()
            val linedelim = getLineDelim(lines[1], lines[0])
            var i = 1
            while (i < lineCount) {
                val line = lines[i].trim { it <= ' ' }
                if (i % 1000 == 0) {
                    pi.setText("Processing line " + i + '/' + lineCount)
                }

                val (normalizedLine, last) = normalizeLine(lines, lineCount, i, line)

                val parts = Util.splitCSVLine(linedelim, normalizedLine)
                // Rows whose id is "0" are printed rather than matched.
                if (parts.size > 0 && parts[0].length > 0) {
                    // Ignore empty id columns
                    if (parts[0] != "0") {
                        if (!handleCSVLineEGM(model, attrnames, parts, useInjection, preventInjection, resultMap, ignorezero, level)) {
                            errorLines.add(i)
                        }
                    } else {
                        System.err.println("Cannot detect this sw: " + normalizedLine)
                    }
                }

                // normalizeLine returns the index of the last line it consumed, so lines joined
                // into a quoted value are not read again as rows.
                i = last + 1
            }

            // Only the count and the first failing row index are reported through the progress
            // interface.
            if (errorLines.size > 0) {
                pi.setText("CSVHandler (2) Found " + errorLines.size + " errors in " + f.name)
                pi.setText("Example: " + errorLines[0])
            }

        } catch (e1: FileNotFoundException) {
            // The exception is printed and rethrown, so callers still see the missing file.
            e1.printStackTrace()
            throw e1
        }

        return attrNames
    }

    /**
     * Tab wins when both lines contain one, then comma when both do. Otherwise the totals over
     * both lines decide, with ties going to tab. Example: "a,b" and "c" have no shared delimiter;
     * the tab count is 0 and the comma count 1, so the result is ",". Two empty lines give tab.
     */
    fun getLineDelim(line2: String, line1: String): String {
        val linedelim: String
        if (line2.contains("\t") && line1.contains("\t")) {
            linedelim = "\t"
        } else if (line2.contains(",") && line1.contains(",")) {
            linedelim = ","
        } else {
            val tabCount = MathUtil.count(line1 + line2, "\t")
            val commaCount = MathUtil.count(line1 + line2, ",")
            linedelim = if (tabCount >= commaCount) "\t" else ","
        }
        return linedelim
    }

    /**
     * A line with an odd number of quotes leaves a quoted value open, so following lines are
     * appended, each after a line break, until one containing a quote is found. Returns the joined
     * line and the index of the last line used. If no closing quote appears, everything to the end
     * of the file is appended.
     */
    private fun normalizeLine(lines: Array<String>, lineCount: Int, j: Int, line: String): Pair<String, Int> {
        var normalizedLine = ""
        // Normalize lines: if line leaves a quote open, look for other quote in following lines
        val oneQuote = line.count { it == '"' } % 2 == 1
        // When no quote is left open, i stays j, so the caller's last + 1 moves exactly one line
        // ahead.
        var i = j
        if (oneQuote) {
            normalizedLine = lines[i].trim { it <= ' ' }
            i++
            while (i < lineCount) {
                val pos = lines[i].indexOf("\"")
                if (pos != -1) {
                    normalizedLine = normalizedLine + "\n" + lines[i].trim { it <= ' ' }
                    break
                } else {
                    normalizedLine = normalizedLine + "\n" + lines[i].trim { it <= ' ' }
                }
                i++
            }
        } else {
            normalizedLine = line.trim { it <= ' ' }
        }
        return Pair(normalizedLine, i)
    }

    /**
     * Same joining rule as the array version, for the line list built by Splitter. A line with an
     * odd quote count absorbs following lines until one containing any quote. Example: rows x\t"a,
     * b, c" at j, j+1, j+2 give x\t"a\nb\nc" with last index j+2.
     */
    private fun normalizeLine(lines: List<String>, lineCount: Int, j: Int, line: String): Pair<String, Int> {
        var normalizedLine = ""
        // Normalize lines: if line leaves a quote open, look for other quote in following lines
        val oneQuote = line.count { it == '"' } % 2 == 1
        var i = j
        if (oneQuote) {
            normalizedLine = lines[i].trim { it <= ' ' }
            i++
            while (i < lineCount) {
                // Any line containing a quote closes the value, even if that line itself holds an
                // even number of quotes.
                val pos = lines[i].indexOf("\"")
                if (pos != -1) {
                    normalizedLine = normalizedLine + "\n" + lines[i].trim { it <= ' ' }
                    break
                } else {
                    normalizedLine = normalizedLine + "\n" + lines[i].trim { it <= ' ' }
                }
                i++
            }
        } else {
            normalizedLine = line.trim { it <= ' ' }
        }
        // If no closing line exists, i equals lineCount, which ends the caller's loop.
        return Pair(normalizedLine, i)
    }

}
