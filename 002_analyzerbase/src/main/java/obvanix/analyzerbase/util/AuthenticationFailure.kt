package obvanix.analyzerbase.util

/**
 * Keeps the cause both as the Throwable cause and as the innerException property.
 */
class AuthenticationFailure(message: String, val innerException: Exception?) : Throwable(message, innerException)
