/*
 * Collects the text of attribute elements from an XML file into a map keyed by each element's name
 * attribute and then its id attribute. The handler callbacks share the current name, id and text
 * buffer: startElement resets them, characters appends text while inside an attribute, and
 * endElement files the finished text. parse runs a SAX parser with this object as handler and
 * returns that same map, so a second parse on one instance adds to the earlier results.
 */
package obvanix.analyzerbase.data

import java.io.File
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

class AttributeXMLParser : DefaultHandler() {

    private val map = mutableMapOf<String, MutableMap<String, String>>()
    private val unattached:MutableMap<String,String> = mutableMapOf<String, String>()
    private var inDesc = false
    private var currentId: String? = ""
    private var currentContent = StringBuffer()
    private var currentName:String? = null

    @Throws(SAXException::class)
    override fun startElement(namespaceURI: String?, empty: String?, qualifiedName: String?, atts: Attributes?) {
        if (qualifiedName == "attribute") {
            inDesc = true
            currentId = atts!!.getValue("id")
            currentName = atts.getValue("name")
            currentContent = StringBuffer()
        }
    }

    @Throws(SAXException::class)
    override fun characters(ch: CharArray?, start: Int, length: Int) {
        if (inDesc) {
            // characters may be called several times for one element, and text of nested elements
            // is also kept until the attribute closes.
            currentContent.append(String(ch!!, start, length))
        }
    }

    @Throws(SAXException::class)
    override fun endElement(namespaceURI: String?, empty: String?, qualifiedName: String?) {
        if (qualifiedName == "attribute") {
            inDesc = false
            val value = currentContent.toString()
            currentName?.let {
                val attrIdValues = map.computeIfAbsent(it) { mutableMapOf() }
                // Elements without a name are dropped; those with a missing or empty id go to
                // unattached instead.
                if (currentId != null && currentId!!.length > 0) {
                    attrIdValues[currentId!!] = value
                } else {
                    unattached[it] = value
                }
            }
        }
    }

    fun parse(f: File): Map<String, MutableMap<String, String>> {
        val factory = SAXParserFactory.newInstance()
        try {
            // Do not resolve external entities or DTDs
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            val saxParser = factory.newSAXParser()
            println("Starting to parse attributes (from " + f.absolutePath + ")..")
            saxParser.parse(f, this)
        } catch (err: Throwable) {
            System.err.println("Error when parsing attributes: " + err.message)
            throw err
        }

        return map
    }
}
