/*
 * Callback that appends each path it receives to the out list.
 */
package obvanix.analyzerbase.util

import java.nio.file.Path

internal class PathListCollector(val out: MutableList<Path>) : (Path?) -> Unit {
    override fun invoke(path: Path?) {
        out.add(path!!)
    }
}
