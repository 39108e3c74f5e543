/*
 * Exception that carries only a message, with no other state or cause.
 */
package obvanix.analyzerbase.data

class UnbalancedCodeException(err: String) : Exception(err)
