/*
 * A SAXParseException that carries only a message, with empty identifiers and zero line and
 * column.
 */
package obvanix.analyzerbase.util

import org.xml.sax.SAXParseException

class PauseXMLParsingException(msg: String) : SAXParseException(msg, "", "", 0, 0)
