/*
 * Downloads files over HTTP with Unirest into a local directory, extracts zip archives, and
 * provides static helpers to copy, read and write files. downloadFileIfNewer and
 * downloadDeltaDirective build a local path under the download directory and hand it to
 * urlCopyAuthUnirest. That method creates the parent directories with makedirIfNotExists, sends a
 * GET through WebUtil with the version and optional token, streams a 200 body to disk, and turns
 * 401 and 403 responses into AuthenticationFailure and ResourceForbidden. The unzip overloads go
 * through unzipIfZipExt, which rejects entries that resolve outside the target directory and skips
 * entries whose extracted file is at least as new as the archive.
 */
package obvanix.analyzerbase.util

import com.mashape.unirest.http.Unirest

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Enumeration
import java.util.zip.Checksum
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

import kotlin.text.Regex

/**
 * Has no fields, so instances are interchangeable; the download methods create a fresh
 * FileHandling for each transfer instead of using this.
 */
class FileHandling {
    @Throws(InterruptedException::class, AuthenticationFailure::class, ResourceForbidden::class)
    fun downloadFileIfNewer(
        fileName: String,
        versionString: String,
        offline: Boolean,
        serverZipPath: String,
        pi: ProgressInterface?,
        downloadDir: String?,
        mi: MessageInterface,
        authToken: CharArray?
    ): String? {
        println("downloadFileIfNewer url: $serverZipPath")
        if (downloadDir == null) {
            throw NullPointerException("::downloadFileIfNewer downloadDir null")
        }
        var localFile: String? = null
        val sep = File.separator
        // Slashes become the platform separator and one leading separator is dropped so the name
        // joins as a relative path; e.g. "/models/a.zip" with downloadDir "d" on Unix gives
        // "d/models/a.zip".
        var fileName2 = fileName.replace("/", sep)
        if (fileName2.startsWith(sep)) {
            fileName2 = fileName2.substring(1)
        }
        localFile = downloadDir + sep + fileName2
        // Offline mode returns the computed path without checking that the file exists.
        if (offline) {
            System.err.println("downloadFileIfNewer: OFFLINE MODE: using local file at $localFile")
            return localFile
        }

        val fh = FileHandling()
        // The same path as localFile, rebuilt for the download target.
        val fullLocalZipPath = downloadDir + sep + fileName2
        val localZippedModel = File(fullLocalZipPath)
        // A missing or zero-length local file is downloaded and failure returns null; a non-empty
        // existing copy is used as it is.
        if (localZippedModel == null || localZippedModel.exists() == false || localZippedModel.length() < 1L) {
            if (pi != null) {
                pi.showStatusMessage("Downloading $fileName...")
            }
            try {
                // A false result means an IO failure that has already been logged;
                // AuthenticationFailure and ResourceForbidden are not caught here and reach the
                // caller.
                if (fh.urlCopyAuthUnirest(serverZipPath, fullLocalZipPath, pi, authToken, versionString) == false) {
                    val msg = "Downloading $fileName failed."
                    mi.showErrorMessage(msg, true)
                    if (pi != null) {
                        pi.showStatusMessage("Downloading $fileName failed")
                    }
                    return null
                }
                if (pi != null) {
                    pi.showStatusMessage("Downloaded $fileName successfully...")
                }
            } catch (e: InterruptedException) {
                // Sets the interrupt flag again so code further up can still see the cancellation
                // after null is returned.
                Thread.currentThread().interrupt()
                if (pi != null) {
                    pi.showStatusMessage("User cancelled!")
                }
                return null
            }
        }
        return localFile
    }

    /**
     * Feeds every byte of the file to the given Checksum and returns its value; the checksum is
     * not reset first, so a used instance keeps accumulating, and on an IOException the value
     * covers only the bytes read before the error.
     */
    private fun checksum(checksum: Checksum, fname: String): Long {
        try {
            val input =
                BufferedInputStream(FileInputStream(fname))

            // read the file in 1024-byte blocks and feed them to the checksum
            var len: Int
            val buffer = ByteArray(1024)
            len = input.read(buffer)
            while(len>=0) {
                checksum.update(buffer,0,len)
                len = input.read(buffer)
            }
            input.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return checksum.value
    }

    @Throws(InterruptedException::class, AuthenticationFailure::class, ResourceForbidden::class)
    fun downloadDeltaDirective(
        release: String,
        pi: ProgressInterface?,
        downloadDir: String,
        serverZipPath: String,
        versionString: String
    ): String? {
        // No token is sent for this download, because urlCopyReuseConn passes null to
        // urlCopyAuthUnirest; the returned path equals fullLocalZipPath.
        val fullLocalZipPath =
            downloadDir + File.separator + release
        // SSL setup runs before the request; a failed download gives null, like downloadFileIfNewer.
        DownloadFileBasicAuth.initForSsl()
        if (!FileHandling().urlCopyReuseConn(
                serverZipPath, fullLocalZipPath, pi, versionString
            )) {
            return null
        }
        return downloadDir + File.separator + release
    }

    @Throws(IOException::class, InterruptedException::class)
    fun unzip(zipfilepath: String, dir: String, pi: ProgressInterface): File? {
        // Extracts with the newer-check on and returns the last file handled, or null if the
        // archive had no entries.
        return unzipIfZipExt(zipfilepath, dir, true, pi, null)
    }

    @Throws(IOException::class, InterruptedException::class)
    fun unzip(
        zippedFile: String,
        dir: String?,
        pi: ProgressInterface?,
        outputFileNameOrNull: String?
    ) {
        // Passing outputFileNameOrNull writes every entry to that one name, so with several
        // entries each overwrites the previous one; the result is discarded.
        unzipIfZipExt(zippedFile, dir, true, pi, outputFileNameOrNull)
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun unzipIfZipExt(
        zipfilepath: String,
        dir_: String?,
        ifNewer: Boolean,
        pi: ProgressInterface?,
        outputFileNameOrNull: String?
    ): File? {
        println("Opening zip file: $zipfilepath")
        var dir = dir_
        if (dir == null) {
            // A null target directory means extracting next to the zip file itself.
            dir = File(File(zipfilepath).parent).absolutePath
        }
        val zf = ZipFile(zipfilepath)
        var extracted: File? = null
        val e: Enumeration<out ZipEntry> = zf.entries()
        // Canonical base path for the check below; canonicalizing resolves "..", so both sides
        // compare as real locations.
        val baseDir = File(dir + System.getProperty("file.separator")).canonicalFile.toPath()
        if (zf.size() > 1 && outputFileNameOrNull != null) {
            System.err.println("Warning: multiple files in zip: $zipfilepath")
        }
        while (e.hasMoreElements()) {
            val ze = e.nextElement()
            var fileNameWithoutPath = ze.name
            if (outputFileNameOrNull != null) {
                fileNameWithoutPath = outputFileNameOrNull
            }
            val outputfile =
                dir + System.getProperty("file.separator") + fileNameWithoutPath
            val outputfilehandle = File(outputfile)
            // Blocks entries that escape the target; e.g. dir "/tmp/out" and entry "../etc/p"
            // resolve to "/tmp/etc/p", which does not start with "/tmp/out", so the zip is closed
            // and an IOException thrown.
            if (!outputfilehandle.canonicalFile.toPath().startsWith(baseDir)) {
                zf.close()
                throw IOException("Zip entry is outside of the target directory: " + ze.name)
            }
            // An existing output file whose timestamp is not older than the archive is kept as is
            // but still counts as extracted, so repeated calls return the same File without
            // rewriting it.
            if (ifNewer && outputfilehandle.isFile && outputfilehandle.exists() &&
                outputfilehandle.lastModified() >= File(zipfilepath).lastModified()
            ) {
                extracted = outputfilehandle
                continue
            }
            if (pi != null) {
                pi.setText("Unzipping ..." + fileNameWithoutPath)
            }
            // Each entry gets its own 10 MiB buffer, used both for reading and as the output
            // buffer size.
            val bufLen = UNZIP_BUFFER
            val buf = ByteArray(bufLen)
            try {
                BufferedOutputStream(
                    FileOutputStream(
                        outputfile
                    ), bufLen
                )
                    .use { bos ->
                        val `is`: InputStream = zf.getInputStream(ze)
                        var len = `is`.read(buf)
                        while (len != -1) {
                            bos.write(buf, 0, len)
                            Thread.sleep(0)
                            len = `is`.read(buf)
                        }
                    }
            } finally {
                // Runs even when writing fails, but the exception then propagates, so the value is
                // only returned after a complete pass.
                extracted = File(outputfile)
            }
        }
        zf.close()
        if (extracted == null) {
            System.err.println("Could not extract anything from zip file: $zipfilepath")
        }
        return extracted
    }


    @Throws(InterruptedException::class, AuthenticationFailure::class, ResourceForbidden::class)
    fun urlCopyReuseConn(
        fromUrlFileName: String,
        toUrlFileName: String,
        pi: ProgressInterface?,
        versionString: String
    ): Boolean {
        // Same download without an authentication token.
        return urlCopyAuthUnirest(fromUrlFileName, toUrlFileName, pi, null, versionString)
    }

    @Throws(InterruptedException::class, AuthenticationFailure::class, ResourceForbidden::class)
    private fun urlCopyAuthUnirest(
        fromUrlFileName: String,
        toUrlFileName: String,
        pi: ProgressInterface?,
        authToken: CharArray?,
        versionString: String
    ): Boolean {
        // Returns true only after a 200 body has been written completely; other IO failures log,
        // report progress phase 99 and return false, while 401 and 403 become exceptions.
        val t1 = System.currentTimeMillis()
        println("urlCopy url=$fromUrlFileName")
        try {
            println("downloading: $fromUrlFileName")
                if (pi != null) {
                    pi.setText("Downloading $fromUrlFileName")
                }
                val toUrlFile = File(toUrlFileName)
                // Given the full file path, this creates only the parent directories, because
                // makedirIfNotExists never builds the last path segment.
                makedirIfNotExists(toUrlFileName)

            val jreq = Unirest.get(fromUrlFileName)
            WebUtil.addVersionAndToken(jreq, versionString, authToken)
            // Runs the request synchronously; the body is read as a binary stream.
            val jres = jreq.asBinary()

            val sb = StringBuilder()
            sb.append(jres.status)
            sb.append(' ')
            sb.append(jres.statusText)
            val firstLine = sb.toString()
            println("URL: $fromUrlFileName Response: $firstLine")

            println("Body:")
            val t2 = System.currentTimeMillis()
            val dur2 = t2 - t1 
            println("Request J dur $dur2")

            // Only a 200 body is saved; other statuses fail below like an IOException.
            if (jres.status != 200) throw IOException(firstLine)
            val downloadStream = jres.body as InputStream
            val out = FileOutputStream(toUrlFile)
            try {
                val buffer =
                    ByteArray(DOWNLOAD_BUFFER)
                // transfer bytes from the downloadStream to the output file
                var bytesRead = 0
                var cumulative = 0
                if (pi != null) {
                    // Progress phases used here: 0 at the start of the transfer, 1 when done, 99
                    // on failure.
                    pi.progressPhase(0)
                }
                bytesRead = downloadStream.read(buffer)
                while(bytesRead!=-1) {
                    cumulative += bytesRead
                    out.write(buffer, 0, bytesRead)
                    Thread.sleep(0)
                    bytesRead = downloadStream.read(buffer)
                }
            } finally {
                // Both streams are closed even if a read or write fails; the exception then
                // reaches the catch below.
                downloadStream.close()
                out.close()
            }
            if (pi != null) {
                pi.progressPhase(1)
            }
            val t = System.currentTimeMillis()
            val dur3 = t - t1 
            println("Download complete! dur: $dur3")
            return true
        } catch (e: IOException) {
            System.err.println("IO error when downloading from $fromUrlFileName : $e")
            // The message built above is "status statusText", e.g. "403 Forbidden", so the
            // trailing space in the match avoids matching digits inside a longer number.
            if (e.message!!.contains("401 ")) {
               throw AuthenticationFailure(e.message!!, e) 
            }
            if (e.message!!.contains("403 ")) {
               throw ResourceForbidden(e.message!!, e) 
            }
            if (pi != null) {
                pi.setText("IO Error when downloading: $e")
                pi.progressPhase(99)
            }
            System.err.println("Download failed!")
            return false
        }
    }

    companion object {
        /**
         * Matches a single backslash; on Windows the separator "\\" used directly as a regex would
         * be an incomplete escape, so this precompiled pattern is used instead.
         */
        private val WINDOWS_PATH_SEP_FOR_REGEXP =
            Regex("\\\\")
        /**
         * 1024 * 1024 = 1048576 bytes per read; UNZIP_BUFFER below is ten times that, 10485760
         * bytes.
         */
        private const val DOWNLOAD_BUFFER: Int = 1024 * 1024 // 1024==1kB
        private const val COPY_BUFFER =
            1024 * 1024 // 1024==1kB
        private const val UNZIP_BUFFER = 10 * 1024 * 1024 // 1024==1kB

        @Throws(IOException::class)
        fun copy(fromFile: File, toFile_: File) {
            var toFile = toFile_
            if (!fromFile.exists()) throw IOException("FileCopy: " + "no such source file: " + fromFile.absolutePath)
            if (!fromFile.isFile) throw IOException("FileCopy: " + "can't copy directory: " + fromFile.absolutePath)
            if (!fromFile.canRead()) throw IOException("FileCopy: " + "source file is unreadable: " + fromFile.absolutePath)
            if (toFile.isDirectory) toFile = File(toFile, fromFile.name)
            var from: FileInputStream? = null
            var to: FileOutputStream? = null
            try {
                from = FileInputStream(fromFile)
                to = FileOutputStream(toFile)
                val buffer =
                    ByteArray(COPY_BUFFER)
                        var bytesRead = from.read(buffer)
                        while (bytesRead != -1) {
                            to.write(buffer, 0, bytesRead)
                            bytesRead = from.read(buffer)
                        }
            } finally {
                // Close errors are printed rather than thrown, and each stream is closed
                // separately so a failure on one still closes the other.
                if (from != null) {
                    try {
                        from.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                if (to != null) {
                    try {
                        to.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        @Throws(IOException::class)
        fun copy(fromFileName: String, toFileName: String) {
            copy(File(fromFileName), File(toFileName))
        }

        /**
         * Creates every directory above the last path segment, shallowest first, since mkdir
         * creates only one level at a time.
         */
        fun makedirIfNotExists(p: String) {
            val property = System.getProperty("file.separator")
            var toUrlFileName = p.replace("/", property)
            val sep = System.getProperty("file.separator")
            // Example on Unix, "/x/y/f.zip" splits into ["", "x", "y", "f.zip"]; the prefixes
            // built are "", "", "/x" and "/x/y", the empty ones are skipped, and the file name
            // itself is never created; a trailing separator's empty piece is dropped by
            // dropLastWhile.
            val paths: Array<String> = if (sep == "\\") {
                WINDOWS_PATH_SEP_FOR_REGEXP.split(toUrlFileName, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
            } else {
                toUrlFileName.split(sep.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            }
            for (i in paths.indices) {
                var s = StringBuilder()
                for (j in 0 until i) {
                    s.append(if (j == 0) "" else sep).append(paths[j])
                }
                if (s.toString() == "") {
                    continue
                }
                val f = File(s.toString())
                if (!f.exists() && !f.mkdir()) {
                    System.err.println("Cannot remove file " + f.absolutePath)
                }
            }
        }

        @Throws(FileNotFoundException::class)
        fun readFile(f: File): String {
            val contents = StringBuilder()
            val input = BufferedReader(FileReader(f))
            try {
                StringUtil.readFromBufferedReader(input, contents)
            } catch (e: IOException) {
                System.err.println("Util::readFile error:")
                e.printStackTrace()
            }
            return contents.toString()
        }

        @Throws(FileNotFoundException::class)
        fun readFile(filePath: String): String {
            return readFile(File(filePath))
        }

        /**
         * Enumerate all files from a branch
         * @param dir Directory to read from
         * @param out Returned in this list
         */
        fun recurseFiles(dir: File, out: MutableList<Path>) {
            try {
                Files.find(
                        Paths.get(dir.absolutePath), Int.MAX_VALUE,
                { _, attributes -> attributes.isRegularFile })
                        .forEach(out::add)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        @Throws(IOException::class)
        fun writeFile(content: String, filePath: String) {
            val file = File(filePath)
            val fw = FileWriter(file)
            fw.write(content)
            fw.close()
        }

        /**
         * Read a file as plain text, or extract a zip file and read that as plain text
         */
        fun readFileFromZip(f: File): CharSequence {
            if (f.exists() == false) {
                throw Exception(
                    "Cannot find file: " + f.path +
                            " abs path: " + f.absolutePath
                )
            }
            if (f.isDirectory) {
                throw Exception(
                    "Cannot load path since it is a directory: " + f.path +
                            " abs path: " + f.absolutePath
                )
            }
            val fileName = f.name
            if (fileName.endsWith(".zip") == false) {
                return readFile(f)
            }
            val zf = ZipFile(f)
            val e: Enumeration<out ZipEntry> = zf.entries()
            // Throws rather than warns despite the message text, so callers never get a partial
            // read of a multi-entry archive.
            if (zf.size() > 1) {
                throw Exception("Warning: multiple files in zip: $f")
            }
            var output = ""
            if (e.hasMoreElements()) {
                val ze = e.nextElement()

                val zin = zf.getInputStream(ze)
                try {
                    val bs = zin.readAllBytes()
                    output = String(bs, Charsets.UTF_8)
                } finally {
                    zf.close()
                }
            }

            if (output == "") {
                System.err.println("Could not extract anything from zip file: $f")
            }
            return output
        }

        /**
         * Returns a stream over the single entry; a zip with more than one entry or with none
         * throws Exception, and the ZipFile is not closed here.
         */
        fun getInputStreamOfZipFile(file: File): InputStream {
            val zf = ZipFile(file)
            val e: Enumeration<out ZipEntry> = zf.entries()
            if (zf.size() > 1) {
                throw Exception("Warning: multiple files in zip: $file")
            }
            while (e.hasMoreElements()) {
                val ze = e.nextElement()
                return zf.getInputStream(ze)
            }
            throw Exception("Empty zip file")
        }
    }
}
