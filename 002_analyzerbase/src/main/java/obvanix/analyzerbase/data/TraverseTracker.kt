/*
 * Holds one mutable integer phase, which starts at zero.
 */
package obvanix.analyzerbase.data

class TraverseTracker {
    var phase:Int = 0
}
