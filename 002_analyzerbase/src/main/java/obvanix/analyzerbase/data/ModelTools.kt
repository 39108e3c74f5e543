package obvanix.analyzerbase.data

import java.io.IOException
import java.io.Writer
import obvanix.analyzerbase.util.Counter

/**
 * Writes the element tree in the XML model format that XmlToEgmHandler reads: nested
 * <e n="" t="" i="">, <a n="" v=""/> for attributes and <r r="ids" t="type"> for relations.
 */
class ModelTools {

    /**
     * Gives every element under and including root its own number, stored both ways.
     */
    fun numberElements(root: Element, counter: Counter, elemToNum: MutableMap<Any?, Any?>, numToElem: MutableMap<Any?, Any?>) {
        // Elements are numbered in pop order, so the last child of each element is numbered before
        // its siblings.
        val stack = ArrayDeque<Element>()
        stack.addLast(root)
        while (stack.isNotEmpty()) {
            val e = stack.removeLast()
            val n = counter.now()
            elemToNum[e] = n
            numToElem[n] = e
            e.childNodes?.let { stack.addAll(it) }
        }
    }

    /**
     * Writes e and its subtree at the given nesting level (two spaces a level). totalModelElem is
     * the same element in the total model: its attributes are used when e has none and its type
     * when e has none. Relations to elements without a number are left out.
     */
    @Throws(IOException::class)
    fun dumpNode(e: Element, elemToNum: Map<Any?, Any?>, indent: Int, fw: Writer, totalModelElem: Element?) {
        val pad = "  ".repeat(indent)
        // The fallback applies only when e's map is null. An empty map wins, and no attributes are
        // written.
        val attrs: Map<String, String>? = e.elemAttrs ?: totalModelElem?.elemAttrs
        val type = e.type ?: totalModelElem?.type
        // Associations to unnumbered targets are dropped, because an r reference needs a target
        // id.
        val relations = e.outgoing?.filter { elemToNum[it.to] != null } ?: emptyList()
        val children = e.childNodes

        fw.write(pad)
        fw.write("<e n=\"")
        fw.write(escape(e.name))
        fw.write("\"")
        if (type != null) {
            fw.write(" t=\"")
            fw.write(escape(type))
            fw.write("\"")
        }
        val num = elemToNum[e]
        if (num != null) {
            fw.write(" i=\"$num\"")
        }
        // The tag is self-closed only when nothing would be nested inside it.
        if (attrs.isNullOrEmpty() && relations.isEmpty() && children.isNullOrEmpty()) {
            fw.write("/>\n")
            return
        }
        fw.write(">\n")

        if (attrs != null) {
            for ((k, v) in attrs) {
                writeAttribute(fw, "$pad  ", k, v)
            }
        }
        for (g in relations) {
            fw.write("$pad  <r r=\"")
            // The filter above guarantees this target has a number.
            fw.write(elemToNum[g.to].toString())
            fw.write("\" t=\"")
            fw.write(escape(g.type))
            if (g.assocAttrs.isNullOrEmpty()) {
                fw.write("\"/>\n")
            } else {
                fw.write("\">\n")
                for ((k, v) in g.assocAttrs!!) {
                    writeAttribute(fw, "$pad    ", k, v)
                }
                fw.write("$pad  </r>\n")
            }
        }
        if (children != null) {
            for (c in children) {
                // The counterpart is looked up by child name. Without one, the child is written
                // with its own data only.
                dumpNode(c, elemToNum, indent + 1, fw, totalModelElem?.fetchChildByName(c.name))
            }
        }
        fw.write(pad)
        fw.write("</e>\n")
    }

    @Throws(IOException::class)
    fun writeAttribute(fw: Writer, pad: String, name: String, value: String?) {
        fw.write(pad)
        fw.write("<a n=\"")
        fw.write(escape(name))
        fw.write("\" v=\"")
        // A null value is written as an empty string.
        fw.write(escape(value ?: ""))
        fw.write("\"/>\n")
    }

    /**
     * Escapes text for a double-quoted XML attribute. Tab, CR and LF become character references
     * so the parser keeps them; other characters not allowed in XML 1.0 are dropped.
     */
    private fun escape(s: String): String {
        // The 16 spare characters leave room for a few escapes before the builder grows.
        val b = StringBuilder(s.length + 16)
        for (ch in s) {
            when (ch) {
                '&' -> b.append("&amp;")
                '<' -> b.append("&lt;")
                '>' -> b.append("&gt;")
                '"' -> b.append("&quot;")
                '\'' -> b.append("&apos;")
                '\t' -> b.append("&#9;")
                '\n' -> b.append("&#10;")
                '\r' -> b.append("&#13;")
                else -> if (ch >= ' ' && ch != '\uFFFE' && ch != '\uFFFF') b.append(ch)
            }
        }
        return b.toString()
    }
}
