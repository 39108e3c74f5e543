/*
 * Thrown to end a traversal; the no-argument form supplies a default message.
 */
package obvanix.analyzerbase.data

class StoppedTraversingException : Exception {
    constructor(s: String) : super(s) {}
    constructor() : super("Traversing stopped") {}
}
