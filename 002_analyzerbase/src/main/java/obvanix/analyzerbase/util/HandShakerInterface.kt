package obvanix.analyzerbase.util

/**
 * Implementations prepare a handshake; no other member is declared.
 */
interface HandShakerInterface {
    /**
     * Prepares the handshake.
     */
    fun setupHandshake()
}
