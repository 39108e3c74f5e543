/*
 * Extends Throwable directly, so catching Exception misses it; cause passes through.
 */
package obvanix.analyzerbase.util

class ResourceForbidden(message: String, innerException: Throwable?) : Throwable(message, innerException)
