/*
 * Exception type that carries only a message string, with no cause.
 */
package obvanix.analyzerbase.data

class ObvanixEngineError : Exception {
    constructor(s: String) : super(s) {}
}
