package obvanix.analyzerbase.caching

import java.io.File
import java.util.Collections
import java.util.LinkedList

class CacheHandler {

    /**
     * This method will clean the existing cache if the maximum disk usage is 
     * exceeded.
     */
    fun checkAndFreeCache(dir: String, maxCacheMB: Int, minCacheMB: Int) {
        // The cap is the larger of maxCacheMB and minCacheMB, then limited to half the free space
        // on the disk holding dir; e.g. 4000 MB free with max 3000 gives a 2000 MB cap.
        val f = File(dir)
        // Calc. max cache:
        // Rules:
        // - uses max. the given max. parameter (in case higher is available)
        // - only allows to use max. half of the available:
        val freespaceMB = f.freeSpace / (1024 * 1024)
        val cacheMaxFreeSpaceMB = (freespaceMB * (1 / 2.0f)).toLong()
        var maxCacheSize = Math.max(maxCacheMB, minCacheMB).toLong()
        if (maxCacheSize > cacheMaxFreeSpaceMB) {
            maxCacheSize = cacheMaxFreeSpaceMB
        }
        // Free space is read before any cleanup, so the cap is taken from the disk as it stands
        // before deletion.
        cleanOlderModelsIfCacheExceeded(maxCacheSize, dir)
    }

    //Clean the older cache entries if cache exceeded
    private fun cleanOlderModelsIfCacheExceeded(maxCacheSizeMB: Long,
                                                downloadDir: String) {
        //Assume same disk:
        val maxCacheSize = maxCacheSizeMB * 1024 * 1024
        val df = File(downloadDir)
        val files = ArrayList<File>()
        var cacheCounter: Long = 0
        // A missing directory leaves cacheCounter at 0, so nothing is deleted and "below maximum"
        // is printed.
        if (df.exists()) {
            // BFS:
            val q = LinkedList<File>()
            q.add(df)
            while (q.size > 0) {
                val f = q.poll()
                // listFiles returns null for unreadable directories, which are skipped rather than
                // failing the walk.
                val containedFiles = f.listFiles() ?: continue
                for (listed in containedFiles) {
                    if (listed.isFile) {
						cacheCounter += listed.length()
						files.add(FileComparingAdapter(listed))
					} else if (listed.isDirectory) {
						q.offer(listed)
					}
				}
			}
        }
        if (cacheCounter > maxCacheSize) {
            println("Cache disk usage exceeded by  " + (cacheCounter -
                    maxCacheSize) + ".. cleaning")
            // Sorting uses FileComparingAdapter, so the oldest files by last-modified time are
            // deleted first.
            Collections.sort(files)
            var fileDeleteCount = 0
			val deletePaths = HashSet<String>()
			var iter: MutableIterator<File> = files.iterator()
			while (iter.hasNext()) {
				val f = iter.next()
				// Read-only files are skipped and still count toward the total, so the loop can
				// end above the cap.
				if (!f.canWrite()) {
					continue
				}
				val flength = f.length()
				if (f.delete()) {
					fileDeleteCount++
					if (f.parentFile.absolutePath != df.absolutePath) {
						deletePaths.add(f.parentFile.absolutePath)
					}
					println("Cache cleanup: deleting local file from download directory: "
								+ f.absolutePath)
					cacheCounter -= flength
					iter.remove()
					// Deletion stops as soon as the total drops to the cap or below.
					if (cacheCounter <= maxCacheSize) {
						println("Cache cleanup success, deleted $fileDeleteCount files.")
						break
					}
				}
			}
			// Every remaining file under a directory (other than the download folder itself) that
			// lost a file is also deleted, even if that overshoots the cap.
			for (s1 in deletePaths) {
				iter = files.iterator()
				while (iter.hasNext()) {
					val f = iter.next()
					val absolutePath = f.absolutePath
					if (absolutePath!!.startsWith(s1 + File.separator)) {
						if (!f.delete()) {
							System.err.println("Error: CH: Could not delete file: " + f.absolutePath)
						}
						iter.remove()
					}
				}
			}
			// Empty directories are pruned only when at least one file was deleted, and df itself
			// can be removed if it ends up empty.
			if (fileDeleteCount > 0) {
				val q = LinkedList<File>()
				val emptyDirs = ArrayList<File>()
				q.add(df)
				while (q.size > 0) {
					val f = q.poll()
					val listedFiles = f.listFiles()
					if (listedFiles != null) {
						for (listed in listedFiles) {
							if (listed.isDirectory) {
								q.offer(listed)
							}
						}
						if (listedFiles.size == 0) {
							emptyDirs.add(f)
						}
					} else {
						emptyDirs.add(f)
					}
				}
				for (emptyDir in emptyDirs) {
					if (!emptyDir.delete()) {
						System.err.println("Error: CH: Could not remove empty dir..")
					}
				}
			}
        } else {
            println("Cache size below maximum.")
        }
    }
}
