/*
 * Hands out increasing integers; with the default start, the first now() returns 2.
 */
package obvanix.analyzerbase.util

class Counter(start: Int = 1) {
    private var i: Int = start

    public fun now(): Int {
        ++i
        return i
    }
    var timestamp: Long = 0
}
