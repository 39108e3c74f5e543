/*
 * Throwable subclass with message and cause; handlers catching Exception do not catch it.
 */
package obvanix.analyzerbase.util

class RestAPIForbidden(message: String, innerException: Exception?) : Throwable(message, innerException)
