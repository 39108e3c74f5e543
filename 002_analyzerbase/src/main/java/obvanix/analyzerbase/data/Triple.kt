package obvanix.analyzerbase.data

/**
 * Immutable holder of three values.
 */
class Triple<X, Y, Z>(val x: X, val y: Y, val z: Z)
