/*
 * Builds an ElementGraphModel from a line-based dependency text, read either from content obtained
 * through FileHandling.readFileFromZip or from a string. Each line is classified by prefix: "@@@@"
 * model attributes, "@@@" metadata, "@@" attributes of the last association, "@" element
 * attributes, lines without a colon as element paths, and everything else as dependency lines. The
 * lastEA field carries state between lines so that an "@@" line attaches to the dependency read
 * before it. OutOfMemoryError is caught, handled by pruning the model, and reported through an oom
 * flag that each handler returns.
 */
package obvanix.analyzerbase.data

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader

import obvanix.analyzerbase.util.FileHandling

class DepsDataSourceToElementGraphModel : DataSource {
	/**
	 * Association created by the most recent dependency line. It is replaced with null when addEA
	 * returns null, and it is kept unchanged across element, attribute and metadata lines.
	 */
	private var lastEA: SElementAssociation? = null

	@Throws(FileNotFoundException::class)
	constructor(fileName: String, egm: ElementGraphModel?) : super(File("local/$fileName").name) {
		if (egm == null) {
			elementGraphModel = ElementGraphModel(File("local/$fileName").name, null)
		} else {
			elementGraphModel = egm
		}
		if (!File(fileName).exists()) throw FileNotFoundException(fileName)
		loadFromStream(ByteArrayInputStream(FileHandling.readFileFromZip(File(fileName)).toString().toByteArray()))
	}

	constructor(modelName: String, modelContent: String, egm: ElementGraphModel?) : super(modelName) {
		if (egm == null) {
			elementGraphModel = ElementGraphModel(modelName, null)
		} else {
			elementGraphModel = egm
		}
		val inputStream = ByteArrayInputStream(modelContent.toByteArray(Charsets.UTF_8))
		loadFromStream(inputStream)
	}

	/**
	 * Every line is parsed, even after an OutOfMemoryError; the oom flag stays true once it is
	 * set, because each handler returns the flag it was given unless it sets it.
	 */
	fun loadFromStream(stream: ByteArrayInputStream) {
		val TAGLEN = "<NEWLINE>".length
		val ignore = ArrayList<String?>()
		var printDurs = false
		var oom = false

		var lineNum = 0
		BufferedReader(InputStreamReader(stream)).use { r ->
			while (true) {
				val line = r.readLine() ?: break
				val pair = handleDepsLine(line, TAGLEN, oom, ignore, printDurs)
				oom = pair.second
			}
		}
		if (oom) System.err.println("Discarded data to OOME")

	}


	@Throws(IOException::class)
	fun loadFromReader(br: BufferedReader) {
		val ignore = ArrayList<String?>()
		try {
			var lineNum = 0
			var oom = false
			var discarded: Long = 0
			val delim = ";"
			val TAGLEN = "<NEWLINE>".length
			var line: String? = null
			val s = "lineNum$delim" +
					"count$delim" +
					"duration$delim" +
					"newcount$delim" +
					"speed$delim" +
					"easize$delim" +
					"freemem$delim" +
					"totaldur$delim" +
					"totalmem"
			println(s)
			while (br.readLine().also { line = it } != null) {
				lineNum++
				var printDurs = false
				printDurs = lineNum % 1000000 == 0
				printDurs = false
				if (oom) {
					discarded++
					continue
				}
				val pair = handleDepsLine(line!!, TAGLEN, oom, ignore, printDurs)
				oom = pair.second
			}
			br.close()
			if (oom) System.err.println("Discarded due to OOME: $discarded of $lineNum")
		} catch (ioe: IOException) {
			ioe.printStackTrace()
			throw ioe
		}
		for (s in HashSet(ignore)) System.err.println("Ignored some empty attribute values for: $s")
	}

	/**
	 * Returns the trimmed line and the updated oom flag. The prefix tests must run from the
	 * longest prefix to the shortest, because "@@@@" also begins with "@@@", "@@" and "@".
	 */
	private fun handleDepsLine(line: String, TAGLEN: Int, oomIn: Boolean, ignore: ArrayList<String?>, printDurs: Boolean): Pair<String, Boolean> {
		var line1 = line
		var oom = oomIn
		if (line1.endsWith("\r"))
			line1 = line1.substring(0, line1.length - 1)
		// Trimming removes every character up to and including the space, so control characters
		// are also stripped from both ends.
		line1 = line1.trim { it <= ' ' }
		if (line1.length > 3 && line1.substring(0, 4) == "@@@@") { // model attribute with @@@@ line
			// "@@@@version:2" stores modelAttributes["version"] = "2". Only the second part is
			// kept, so "@@@@a:b:c" stores "b", and "@@@@a:" splits into a single part and is
			// skipped.
			val splitted = Regex(":").split(line1).dropLastWhile { it.isEmpty() }.toTypedArray()
			if (splitted.size >= 2 && splitted[0].length > 3) {
				val attribute = splitted[0].substring(4)
				modelAttributes[attribute] = splitted[1]
			}
		} else if (line1.length > 2 && line1.substring(0, 3) == "@@@") { // meta data with @@@ line
			// "@@@attr:meta:x:y" stores metaData["attr"]["meta"] = "x:y"; the value may contain
			// colons because the text is split only at the first two. The value is stored even
			// though the following message reports it as discarded.
			val firstPos = line1.indexOf(':', 3)
			if (firstPos != -1) {
				val secondPos = line1.indexOf(':', firstPos + 1)
				if (secondPos != -1) {
					val attribute = line1.substring(3, firstPos)
					val metaattrname = line1.substring(firstPos + 1, secondPos)
					var value = line1.substring(secondPos + 1)
					// collect multi-line text
					var p = value.indexOf("<NEWLINE>")
					while (p != -1) {
						value = value.substring(0, p) + '\n' + value.substring(p + TAGLEN)
						p = value.indexOf("<NEWLINE>")
					}
					// store meta data
					val attrMeta = metaData.computeIfAbsent(attribute) { mutableMapOf() }
					attrMeta[metaattrname] = value
					System.err.println("Discarding unsupported input data: $metaattrname : $value")
				}
			}
		} else if (line1.length > 1 && line1.substring(0, 2) == "@@") { // attribute value with @@ line
			// "@@key:val" adds key=val to lastEA. A line ending right after the colon is skipped
			// without a message.
			var r = line1.substring(2)
			if (r.contains(":")) {
				val pos = r.indexOf(":")
				val key = r.substring(0, pos)
				if (r.length > pos + 1) {
					r = r.substring(pos + 1).replace("<NEWLINE>", "\n")
					if (lastEA != null)
						elementGraphModel!!.addElementAssociationAttribute(lastEA!!, key, r)
					else
						System.err.println("Data format handling error: dependency attribute not properly handled.. line=" + line1)
				}
			}
		} else if (line1.isNotEmpty() && line1[0] == '@') { // attribute value with @ line
			val firstPos = line1.indexOf(':', 1)
			if (firstPos != -1) {
				val secondPos = line1.indexOf(':', firstPos + 1)
				if (secondPos != -1) {
					val id = line1.substring(1, firstPos)
					// "@id:a:1:--:b:2" splits the text after the id into "a:1" and "b:2", and each
					// part is handled as a separate attribute. The element is lazy, so it is only
					// created if handleValue actually needs it.
					if (line1.contains(":--:")) { // handle multiple key:value pairs in one line
						val e = lazy { elementGraphModel!!.createOrGetElementFromPath(id) }
						val items = line1.substring(firstPos + 1).split(":--:").dropLastWhile { it.isEmpty() }.toTypedArray()
						for (s in items) {
							val pos2 = s.indexOf(':')
							if (pos2 != -1) {
								val attrName = s.substring(0, pos2)
								val value = s.substring(pos2 + 1)
								oom = handleValue(e, ignore, oom, TAGLEN, printDurs, id, attrName, value)
							}
						}
					} else {
						val attrName = line1.substring(firstPos + 1, secondPos)
						val value = line1.substring(secondPos + 1)
						val e = lazy { elementGraphModel!!.createOrGetElementFromPath(id) }
						oom = handleValue(e, ignore, oom, TAGLEN, printDurs, id, attrName, value)
					}
				}
			}
		} else if (!line1.contains(":")) { // element line
			val n = System.nanoTime()
			if (line1.trim { it <= ' ' } != "") {
				try {
					elementGraphModel!!.createOrGetElementFromPath(line1)
				} catch (oome: OutOfMemoryError) {
					oom = handleOome(elementGraphModel!!, oome)
				}
				if (printDurs) {
					val n2 = System.nanoTime() - n
					println("duration 2: $n2")
				}
			}
		} else { // dependency line: id1:id2[:type[:info]]
			var id1: String?
			var id2: String?
			var type: String? = null
			var info: String? = null
			val firstPos = line1.indexOf(':')

			if (firstPos != -1) {
				val secondPos = line1.indexOf(':', firstPos + 1)
				if (secondPos != -1) {
					id2 = line1.substring(firstPos + 1, secondPos)
					val thirdPos = line1.indexOf(':', secondPos + 1)
					if (thirdPos != -1) {
						type = line1.substring(secondPos + 1, thirdPos)
						info = line1.substring(thirdPos + 1)
					} else {
						type = line1.substring(secondPos + 1)
					}
				} else {
					id2 = line1.substring(firstPos + 1)
				}
				id1 = line1.substring(0, firstPos)
			} else return Pair(line1, oom)  // no : characters found

			val correctedId1 = correctId(id1)
			if (correctedId1 != null) id1 = correctedId1 else {
				print("Could not read id $id1")
				return Pair(line1, oom)
			}
			val correctedId2 = correctId(id2)
			if (correctedId2 != null) id2 = correctedId2 else {
				print("Could not read id $id2")
				return Pair(line1, oom)
			}
			// Only id2 is normalized, and replace works left to right without overlaps, so "a//b"
			// becomes "a/b" but "a///b" becomes "a//b".
			if (id2.contains("//")) id2 = id2.replace("//", "/")
			if (type == null) type = ""
			try {
				lastEA = addEA(type, info, id1, id2, elementGraphModel, printDurs)
			} catch (oome: OutOfMemoryError) {
				oom = handleOome(elementGraphModel!!, oome)
			}
		}
		return Pair(line1, oom)
	}

	/**
	 * Expands the "<NEWLINE>" markers, then routes the value. The id "/" is dropped, and the
	 * propagate id goes to addPropagateAction without creating an element. Otherwise "type" sets
	 * the element type even when empty, and an empty value for any other attribute is only
	 * recorded in ignore.
	 */
	private fun handleValue(e: Lazy<Element>, ignore: ArrayList<String?>, oomIn: Boolean, TAGLEN: Int, printDurs: Boolean, id: String, attrName: String, valueIn: String): Boolean {
		var oom = oomIn
		var value = valueIn
		// collect multi-line text
		var p = value.indexOf("<NEWLINE>")
		while (p != -1) {
			value = value.substring(0, p) + '\n' + value.substring(p + TAGLEN)
			p = value.indexOf("<NEWLINE>")
		}
		// store values
		if (id == "/") {
			System.err.println("ID /")
			return oom
		}
		if (id == "/ATTRIBUTE_PROPAGATE_FOR_MODEL") {
			addPropagateAction(attrName, value)
			return oom
		}
		val n = System.nanoTime()
		try {
			if (attrName == "type")
				e.value.type = value
			else if (value.length > 0)
				e.value.addAttributeValue(attrName, value)
			else
				ignore.add(attrName)
		} catch (oome: OutOfMemoryError) {
			oom = handleOome(elementGraphModel!!, oome)
		}
		if (printDurs) {
			val n2 = System.nanoTime() - n
			println("duration 1: $n2")
		}
		return oom
	}

	/**
	 * Frees memory by removing the first child of the root node and then requesting garbage
	 * collection. The child list must be non-null and non-empty for next() to succeed, and the
	 * method always returns true.
	 */
	private fun handleOome(model: ElementGraphModel, oome: OutOfMemoryError): Boolean {
		var oom = false
		val list = model.rootNode.fetchChildNodesList()!!
		list.iterator().next().remove()
		System.gc()
		oome.printStackTrace()
		oom = true
		return oom
	}

	/**
	 * Removes one trailing slash, then rejects ids shorter than two characters, so "a/" gives "a"
	 * and is rejected, while "ab/" gives "ab".
	 */
	private fun correctId(rawId: String): String? {
		var trimmedId = rawId
		if (trimmedId.endsWith("/")) trimmedId = trimmedId.substring(0, trimmedId.length - 1)
		return if (trimmedId.length < 2) null else trimmedId
	}

	/**
	 * Returns null when either id is skipped, so the caller clears lastEA and the "@@" lines that
	 * follow are reported as errors.
	 */
	protected fun addEA(depType: String, info: String?, id1: String, id2: String, model: ElementGraphModel?, printDurs: Boolean): SElementAssociation? {
		var e1: Element? = null
		// Ids starting with "generate dependency " do not create an element, so their line adds
		// no dependency.
		if (!id1.startsWith("generate dependency ")) {
			val n = System.nanoTime()
			e1 = model!!.createOrGetElementFromPath(id1)
			if (printDurs) {
				val n2 = System.nanoTime() - n
				println("duration 3: $n2")
			}
		}
		var e2: Element? = null
		if (!id2.startsWith("generate dependency ")) {
			val n = System.nanoTime()
			e2 = model!!.createOrGetElementFromPath(id2)
			if (printDurs) {
				val n2 = System.nanoTime() - n
				println("duration 4: $n2")
			}
		}
		if (e1 == null || e2 == null) return null
		val ea: SElementAssociation
		// With info present, the "detail" attribute is added before initElems runs; otherwise
		// initElems runs on the bare association.
		if (info != null && info.length > 0) {
			ea = SElementAssociation(e1!!, e2!!, depType)
			model!!.addElementAssociationAttribute(ea, "detail", info)
			ea.initElems()
		} else {
			ea = SElementAssociation(e1!!, e2!!, depType)
			ea.initElems()
		}
		return ea
	}
}
