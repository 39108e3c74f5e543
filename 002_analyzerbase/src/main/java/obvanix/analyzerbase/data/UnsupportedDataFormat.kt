/*
 * An Exception subclass that carries only the given message text.
 */
package obvanix.analyzerbase.data

class UnsupportedDataFormat(msg: String) : Exception(msg)
