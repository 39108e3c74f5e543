package obvanix.analyzerbase.util

/**
 * Keeps the cause both as the Throwable cause and as the _innerException property.
 */
class AuthenticationFailure(message: String, val _innerException: Exception?) : Throwable(message, _innerException)
