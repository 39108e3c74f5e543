/*
 * Checks CacheHandler.checkAndFreeCache on a temporary download folder where each subfolder holds
 * a model.xml.zip. Files are written with a fixed size and a last-modified time set a given number
 * of milliseconds in the past, which fixes their age order. The tests expect the oldest model
 * folders to be deleted whole, while the newer ones stay.
 */
package obvanix.analyzerbase.caching

import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CacheHandlerTest {
    @TempDir lateinit var tmp: Path

    /**
     * Creates the parent folders, writes size zero bytes and moves the modification time back by
     * age milliseconds.
     */
    private fun file(path: String, size: Int, age: Long) = File(tmp.toFile(), path).apply {
        parentFile.mkdirs(); writeBytes(ByteArray(size)); setLastModified(System.currentTimeMillis() - age)
    }

    @Test
    fun oldestModelFolderIsFreedDownToTheCap() {
        val oldest = file("dl/old/model.xml.zip", 600_000, 300_000)
        file("dl/old/attr_x.csv", 10, 100_000)
        val newest = file("dl/new/model.xml.zip", 600_000, 0)
        CacheHandler().checkAndFreeCache(tmp.resolve("dl").toString(), 1, 1)
        assertFalse(oldest.parentFile.exists())
        assertEquals(600_000L, newest.length())

        // A second call, with only the newest model left, must leave it intact.
        CacheHandler().checkAndFreeCache(tmp.resolve("dl").toString(), 1, 1)
        assertEquals(600_000L, newest.length())
    }

    @Test
    fun aStrayFileOrALikeNamedFolderKeepsTheNewerModels() {
        // The stray file is older than every model, and the folder r2 has a name like r. Even so,
        // the expected result is that first and second are removed and the two newer models kept.
        file("dl/notes.txt", 10, 500_000)
        val first = file("dl/r/model.xml.zip", 400_000, 400_000)
        val second = file("dl/s/model.xml.zip", 400_000, 300_000)
        val likeNamed = file("dl/r2/model.xml.zip", 400_000, 200_000)
        val newest = file("dl/t/model.xml.zip", 400_000, 100_000)
        CacheHandler().checkAndFreeCache(tmp.resolve("dl").toString(), 1, 1)
        assertEquals(listOf(false, false, true, true), listOf(first, second, likeNamed, newest).map { it.exists() })
    }
}
