/*
 * Extends Throwable directly, so handlers that catch Exception do not catch it.
 */
package obvanix.analyzerbase.data

open class ValidationException(s: String) : Throwable(s)
