/*
 * FileLister that pops paths from a Stack under a lock, returning null once the stack is empty.
 */
package obvanix.analyzerapi.analyzerservice

import java.util.Stack

class StackExtractor(private val stack: Stack<String>) : FileLister {
    private val lock = Any()

    override fun file(): String? {
        synchronized(lock) {
            return if (stack.isEmpty()) null else this.stack.pop()
        }
    }
}
