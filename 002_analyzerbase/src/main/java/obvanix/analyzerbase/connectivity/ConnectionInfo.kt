/*
 * Holds a process-wide online flag, which is true until code sets it false.
 */
package obvanix.analyzerbase.connectivity

object ConnectionInfo {
	var online: Boolean = true
}
