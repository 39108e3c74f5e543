/*
 * Exception that carries the rejected parameter value alongside its message.
 */
package obvanix.analyzerbase.util

class InvalidParameterException( msg: String, val value: String) : Exception(msg)
