/*
 * Exception that carries only a message, which its single constructor passes to Exception.
 */
package obvanix.analyzerbase.data

class CyclicGraphException : Exception {
	constructor(s: String) : super(s) {

	}

}
