package obvanix.analyzerbase.data

import java.io.InputStream

import javax.xml.parsers.SAXParser

class ZippedXmlSaxParsing {
    /**
     * Parses a piped stream on its own thread so the zip reader can keep writing.
     */
    class MyRunnable

    (// The sax parser to use.
            private val sParser: SAXParser, // The xml input stream.
            private val xmlStream: InputStream, val parser: XmlToEgmHandler) : Runnable {


        override fun run() {
            try {
                sParser.parse(xmlStream, parser)
                println("Done parsing..")
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
