/*
 * Returns only the slice of a string from x until y, with each d2 regex match in it replaced.
 */
package obvanix.analyzerbase.util

class BetweenReplaceCommand(private val d2: String,
                            private val replacement: String,
                            val x: Int,
                            val y: Int) {
    fun replace(s: String): String {
        var s1 = s.substring(x, y)
        s1 = s1.replace(Regex(d2), replacement)
        return s1
    }
}
