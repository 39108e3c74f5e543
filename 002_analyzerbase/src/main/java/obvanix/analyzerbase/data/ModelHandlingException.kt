/*
 * An Exception subclass that carries only the given message.
 */
package obvanix.analyzerbase.data

class ModelHandlingException(msg: String) : Exception(msg)
