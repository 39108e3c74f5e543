/*
 * Filter for path and attribute pairs that passes entries whose attributes say they are not
 * regular files, such as directories.
 */
package obvanix.analyzerbase.util

import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.function.BiPredicate

internal object NonRegularFilePredicate : BiPredicate<Path?, BasicFileAttributes?> {
    override fun test(t: Path?, u: BasicFileAttributes?): Boolean {
        return !u!!.isRegularFile()
    }
}
