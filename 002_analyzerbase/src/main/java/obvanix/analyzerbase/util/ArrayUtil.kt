/*
 * Appends a list's elements to a copy of an array; for example, sizes 2 and 3 give a new array of
 * 5.
 */
package obvanix.analyzerbase.util

object ArrayUtil { //TODO: utilize java.util.Arrays functionality instead
    fun <T> extend(objs: MutableList<out T>, orig: Array<T>): Array<T> {
        val a = java.util.Arrays.copyOf(orig, orig.size + objs.size)
        var index = orig.size
        for (ea in objs)
            a[index++] = ea
        return a
    }
}
