/*
 * Checks whether the fixed text occurs in a given string's slice from index x until y.
 */
package obvanix.analyzerbase.util

class BetweenContainsCommand(private val string: String,
                            private val x: Int,
                            private val y: Int) {
    fun foundIn(s: String): Boolean {
        val s1 = s.substring(x, y)
        return s1.contains(string)
    }
}
