/*
 * A standalone entry point that SAX-parses every entry of the zip file named by the first
 * argument. It uses the same pipe-and-thread scheme as the zipped data source, but only to parse:
 * each handler is discarded without translating references or composing a model. JvmName fixes the
 * name of the generated class.
 */
@file:JvmName("ZippedXmlSaxParsingKt")

package obvanix.analyzerbase.data

import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.LinkedHashSet
import java.util.zip.ZipFile

import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory

fun main(array: Array<String>) {
    var zip: ZipFile? = null
    try {

        val saxParserFactory = SAXParserFactory.newInstance()
        // External entities and DTDs are not resolved
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        val saxParser: SAXParser = saxParserFactory.newSAXParser()
        // With no argument, array[0] throws, and the catch below only prints the error.
        zip = ZipFile(File(array[0]))
        val entries = zip.entries()
        val depFilteringRules = LinkedHashSet<String>()
        while (entries.hasMoreElements()) {
            val xmlStream = PipedInputStream()
            val out = PipedOutputStream(xmlStream)
            val handler = XmlToEgmHandler(depFilteringRules)
            // The runnable's failure field is not read here, so a failed entry does not stop the
            // loop.
            val parserThread = Thread(ZippedXmlSaxParsing.SaxParseRunnable(saxParser, xmlStream, handler))
            parserThread.start()
            val entry = entries.nextElement()
            println("Opening zip entry: ${entry.name}")
            val BUF_SIZE = 2048 * 8
            val unzippedStream = zip.getInputStream(entry)
            val buf = ByteArray(BUF_SIZE)
            var bytesRead = 0
            while (unzippedStream.read(buf).let { bytesRead = it; it} > 0) {
                out.write(buf, 0, bytesRead)
            }
            out.flush()
            unzippedStream.close()
            out.close()
            // Closing the pipe lets the parser see the end of the entry; the next entry starts
            // once it has finished.
            parserThread.join()
            xmlStream.close()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        zip?.close()
    }

}
