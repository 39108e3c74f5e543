/*
 * Builds the element graph model while the object is constructed, by SAX-parsing either a zipped
 * model file or a given stream into an XmlToEgmHandler. After each parse the handler translates
 * references and composes the model, and the model's attributes are copied into modelAttributes.
 * Both parser factories turn off external general and parameter entities and external DTD loading.
 * The zipped path feeds each zip entry through a pipe to a parser thread, and it ignores the
 * inputStream, progress interface and filtering rules passed to the constructor.
 */
package obvanix.analyzerbase.data

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.LinkedHashSet
import java.util.zip.ZipFile

import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory

import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

import obvanix.analyzerbase.util.PauseXMLParsingException
import obvanix.analyzerbase.util.ProgressInterface

/**
 * XMLDataSource: Performs the single-pass SAX parsing by parsing from stream or file
 */
class XMLDataSource
/**
 * InterruptedException reaches the caller when the streamed parse is paused, so construction
 * fails.
 */
@Throws(InterruptedException::class)
constructor(modelPath: String, localFileModelPath: String, pi: ProgressInterface,
            inputStream: InputStream, depFilteringRules: Set<String>) : DataSource(modelPath) {

    init {


        // Only the .xml.zip suffix selects the zip path; a file such as model.zip is read from
        // inputStream like plain XML.
        if (localFileModelPath.endsWith(".xml.zip")) {
            parseZipped(localFileModelPath)
        } else {
            parseUnzipped(depFilteringRules, inputStream, pi)
        }
    }

    fun parseZipped(localFileModelPath: String) {
        var zip: ZipFile? = null
        try {
            val saxParserFactory = SAXParserFactory.newInstance()
            // External entities and DTDs are not resolved
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            // One parser serves all entries; the join below makes its uses on separate threads run
            // strictly one after another.
            val saxParser = saxParserFactory.newSAXParser()
            zip = ZipFile(File(localFileModelPath))
            val entries = zip.entries()
            // Each entry's handler gets this new empty set, not the constructor's rules.
            val depFilteringRules = LinkedHashSet<String>()

            val t1 = System.currentTimeMillis()
            while (entries.hasMoreElements()) {
                val xmlStream = PipedInputStream()
                val out = PipedOutputStream(xmlStream)
                val handler = XmlToEgmHandler(depFilteringRules)
                val runnable = ZippedXmlSaxParsing.SaxParseRunnable(saxParser, xmlStream, handler)
                val parserThread = Thread(runnable)
                // The parser thread starts before any write, because a pipe writer blocks once the
                // pipe's buffer is full until a reader drains it.
                parserThread.start()
                val entry = entries.nextElement()
                println("Opening zip entry: ${entry.name}")
                val BUF_SIZE = 2048 * 8
                val unzippedStream = zip.getInputStream(entry)
                val buf = ByteArray(BUF_SIZE)
                var bytesRead = 0
                // Copies until read returns -1 at the end of the entry.
                while (unzippedStream.read(buf).let { bytesRead = it; it } > 0) {
                    out.write(buf, 0, bytesRead)
                }
                out.flush()
                unzippedStream.close()
                out.close()
                // Closing the pipe lets the parser see the end of the entry; references are
                // translated only after it has finished.
                parserThread.join()
                xmlStream.close()
                // A failure recorded by the parser thread is rethrown here, which stops the entry
                // loop; the outer catch prints and rethrows it, and the zip is closed in finally.
                runnable.failure?.let { throw it }
                val t2 = System.currentTimeMillis()

                handler.translateReferences()
                val t3 = System.currentTimeMillis()
                println("Part 2 of parsing completed in " + (t3 - t2) + " ms.")
                println("Parsing completed in " + (t3 - t1) + " ms.")

                // Assigned once per entry, so after the loop the model is the last entry's, while
                // modelAttributes holds the attributes of every entry, with later keys overwriting
                // earlier ones.
                elementGraphModel = handler.composeModel()
                modelAttributes.putAll(elementGraphModel!!.modelAttributes)
                val t4 = System.currentTimeMillis()
                println("Post-parsing completed in " + (t4 - t3) + " ms.")
                println("Further data processing ahead..")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        } finally {
            zip?.close()
        }
    }

    // Unlike the zipped path, this uses the caller's filtering rules and reports progress through
    // pi.
    fun parseUnzipped(depFilteringRules: Set<String>, inputStream: InputStream, pi: ProgressInterface) {
        val factory = SAXParserFactory.newInstance()
        factory.isValidating = false
        // External entities and DTDs are not resolved
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        val t1 = System.currentTimeMillis()

        val handler = XmlToEgmHandler(depFilteringRules)
        parseFromStream(inputStream, pi, factory, handler)

        val t2 = System.currentTimeMillis()

        handler.translateReferences()
        val t3 = System.currentTimeMillis()
        println("Part 2 of parsing completed in " + (t3 - t2) + " ms.")
        println("Parsing completed in " + (t3 - t1) + " ms.")
        elementGraphModel = handler.composeModel()
        modelAttributes.putAll(elementGraphModel!!.modelAttributes)
        val t4 = System.currentTimeMillis()
        println("Post-parsing completed in " + (t4 - t3) + " ms.")

        println("Further data processing ahead..")
    }

    // A PauseXMLParsingException becomes an InterruptedException, and SAX and I/O errors finish
    // progress before they are rethrown. A ParserConfigurationException is printed and this method
    // returns normally, so the caller goes on with a handler that has parsed nothing.
    @Throws(InterruptedException::class)
    private fun parseFromStream(inputStream: InputStream, pi: ProgressInterface, factory: SAXParserFactory, h: DefaultHandler) {

        var saxParser: SAXParser? = null
        try {
            saxParser = factory.newSAXParser()
            pi.setText("Parsing model..")

            println("Starting to parse")
            pi.progressTick(2)
            try {
                saxParser!!.parse(inputStream, h)
            } catch (pauseException: PauseXMLParsingException) {
                pauseException.printStackTrace()
                throw InterruptedException("Cancelled parsing $pauseException" )
            } catch (e: SAXException) {
                e.printStackTrace()
                pi.progressFinish()
                throw e
            } catch (e: IOException) {
                e.printStackTrace()
                pi.progressFinish()
                throw e
            }

            pi.setText("SAX Parsing completed..")

        } catch (e: ParserConfigurationException) {
            e.printStackTrace()
            pi.progressFinish()
        } catch (e: SAXException) {
            e.printStackTrace()
            pi.progressFinish()
            throw e
        }


    }

}
