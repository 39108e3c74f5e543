/*
 * Wraps a file so that sorting orders files by last-modified time, oldest first.
 */
package obvanix.analyzerbase.caching

import java.io.File

class FileComparingAdapter
(listed: File) : File(listed.absolutePath), Comparable<File> {
    //Sort the files with lastmodified date.
    override fun compareTo(other: File): Int {
        var delta = this.lastModified() - other.lastModified()
        // Clamping keeps a large millisecond gap from wrapping in the Int cast.
        if (delta > Integer.MAX_VALUE) {
            delta = Integer.MAX_VALUE.toLong()
        } else if (delta < Integer.MIN_VALUE) {
            delta = Integer.MIN_VALUE.toLong()
        }
        return (delta * 1).toInt()
    }
}
