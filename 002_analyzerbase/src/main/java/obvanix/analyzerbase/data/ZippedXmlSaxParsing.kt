package obvanix.analyzerbase.data

import java.io.InputStream

import javax.xml.parsers.SAXParser

class ZippedXmlSaxParsing {
    /**
     * Parses a piped stream on its own thread so the zip reader can keep writing.
     */
    class SaxParseRunnable

    (// The sax parser to use.
            private val sParser: SAXParser, // The xml input stream.
            private val xmlStream: InputStream, val handler: XmlToEgmHandler) : Runnable {
        // What stopped the parse, for the thread that reads the model.
        var failure: Exception? = null

        override fun run() {
            try {
                sParser.parse(xmlStream, handler)
                println("Done parsing..")
            } catch (e: Exception) {
                e.printStackTrace()
                failure = e
            }

        }
    }
}
