/*
 * Downloads a URL to a local file with basic credentials and keeps related file helpers for
 * copying, creating parent folders, reading text and extracting zip entries. downloadFromURL works
 * out the local path with StringUtil and calls initForSsl, which replaces the process-wide default
 * SSLContext and returns the default hostname verifier. It then calls urlCopyBasicAuth, which
 * creates the parent folders and opens the connection, adding basic auth through WebUtil on HTTPS.
 * It streams the body to disk while reporting progress to the ProgressInterface and
 * MessageInterface. HTTP 401 and 403 errors reach callers as AuthenticationFailure and
 * ResourceForbidden, while other IO errors become a false result and then a null path.
 */
package obvanix.analyzerbase.util

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.net.URLConnection
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.zip.ZipFile

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext

import obvanix.analyzerbase.connectivity.AppCredentials

class DownloadFileBasicAuth {
    @Throws(AuthenticationFailure::class, ResourceForbidden::class)
    fun downloadFromURL(mi: MessageInterface, url: String, pi: ProgressInterface,
                                downloadDir: String): String? {
        println("downloadFromURLandUnzip sourceURL=$url")
        // The class has no instance fields, so calling urlCopyBasicAuth on this fresh instance
        // acts the same as calling it on this one.
        val fh = DownloadFileBasicAuth()
        var localFilePath: String? = null
        try {
            localFilePath = StringUtil.getLocalFilePath(url, downloadDir)
            val hostNameVerifier = initForSsl()
            // A null connection and a size of -1 make urlCopyBasicAuth open its own connection and
            // take the size from Content-Length; the !! on AppCredentials.user throws before any
            // download if no user is set.
            val ok = fh.urlCopyBasicAuth(url, localFilePath, mi, pi,
                    hostNameVerifier, null, -1, AppCredentials.user!!, AppCredentials.password)
            // A failed download gives null; a successful non-zip download is returned only if the
            // file now exists, and zip downloads fall through and return the computed path.
            if (!ok) return null
            if (ok && !localFilePath.endsWith(".zip")) {
                if (File(localFilePath).exists()) {
                    return localFilePath
                } else return null
            }
        } catch (e: InterruptedException) {
            e.printStackTrace()
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see that the thread was interrupted.
            Thread.currentThread().interrupt()
            return null
        }

        return localFilePath
    }

    /**
     * Writes every entry of the zip into dir and returns the File for the last entry handled, or
     * null when the zip has no entries. When outputFileNameOrNull is given, every entry is written
     * under that one name, so each entry overwrites the one before.
     */
    @Throws(IOException::class, InterruptedException::class)
    private fun unzipIfZipExt(zipfilepath: String, dir: String, ifNewer: Boolean,
                              pi: ProgressInterface?, outputFileNameOrNull: String?): File? {
        println("Opening zip file: $zipfilepath")
        val zf = ZipFile(zipfilepath)
        var extracted: File? = null
        val e = zf.entries()
        if (zf.size() > 1 && outputFileNameOrNull != null) {
            System.err.println("Warning: multiple files in zip: $zipfilepath")
        }
        while (e.hasMoreElements()) {
            val ze = e.nextElement()
            var fileNameWithoutPath = ze.name
            if (outputFileNameOrNull != null) {
                fileNameWithoutPath = outputFileNameOrNull
            }
            val outputfile = dir + File.separator + fileNameWithoutPath
            val outputfilehandle = File(outputfile)
            // With ifNewer set, an entry is rewritten only if its output file is missing, is not a
            // plain file, or is older than the zip; for example, an output file modified after the
            // zip is returned without being rewritten.
            if (!ifNewer || !outputfilehandle.isFile || !outputfilehandle.exists() || outputfilehandle.lastModified() < File(zipfilepath).lastModified()) {
                pi?.setText("Unzipping ...$fileNameWithoutPath")
                val bufLen = UNZIP_BUFFER
                val buf = ByteArray(bufLen)
                try {
                    BufferedOutputStream(FileOutputStream(outputfile), bufLen).use { bos ->
                        val input = zf.getInputStream(ze)
                        var len: Int
                        while (input.read(buf).also { len = it } != -1) {
                            bos.write(buf, 0, len)
                            Thread.sleep(0)
                        }
                    }
                } finally {
                    // Runs even when writing throws, so extracted names the output path whether or
                    // not the write finished.
                    extracted = File(outputfile)
                }
            } else {
                extracted = outputfilehandle
            }
        }
        zf.close()
        if (extracted == null) {
            System.err.println("Could not extract anything from zip file: $zipfilepath")
        }
        return extracted
    }

    companion object {

        /**
         * The Kotlin literal holds two backslashes, which as a regex matches one backslash, the
         * Windows path separator.
         */
        private val WINDOWS_PATH_SEP_FOR_REGEXP = "\\\\".toRegex()
        private val DOWNLOAD_BUFFER = 1024 * 1024
        private val COPY_BUFFER = 1024 * 1024
        /**
         * Each buffer size sets the chunk length read per call: 1 MiB for downloads and copies, 10
         * MiB for zip extraction.
         */
        private val UNZIP_BUFFER = 10 * 1024 * 1024

        @Throws(IOException::class)
        fun copy(fromFile: File, targetFile: File) {
            var toFile = targetFile
            if (!fromFile.exists())
                throw IOException("FileCopy: " + "no such source file: "
                        + fromFile.absolutePath)
            if (!fromFile.isFile)
                throw IOException("FileCopy: " + "can't copy directory: "
                        + fromFile.absolutePath)
            if (!fromFile.canRead())
                throw IOException("FileCopy: " + "source file is unreadable: "
                        + fromFile.absolutePath)

            if (toFile.isDirectory)
                toFile = File(toFile, fromFile.name)

            var from: FileInputStream? = null
            var to: FileOutputStream? = null
            try {
                from = FileInputStream(fromFile)
                to = FileOutputStream(toFile)
                val buffer = ByteArray(COPY_BUFFER)
                var bytesRead: Int

                bytesRead = from.read(buffer)
                while (bytesRead != -1) {
                    to.write(buffer, 0, bytesRead)
                    bytesRead = from.read(buffer)
                }
            } finally {
                if (from != null)
                    try {
                        from.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                if (to != null)
                    try {
                        to.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

            }
        }

        @Throws(IOException::class)
        fun copy(fromFileName: String, toFileName: String) {
            copy(File(fromFileName), File(toFileName))
        }

        /**
         * Creates the missing folders above the last path segment, which is taken as a file name
         * and never created. For example, C:/dl/f.zip becomes the parts C:, dl and f.zip. Index 1
         * builds \C:, which is trimmed to C:, and index 2 builds C:\dl, which is created if
         * absent. Prefixes grow one level at a time, so a single-level mkdir is enough.
         */
        fun makedirIfNotExists(p: String) {
            val sep = System.getProperty("file.separator")
            val toUrlFileName = p.replace("/", sep)
            val parts: Array<String>
            if (File.separator == "\\") {
                parts = toUrlFileName.split(WINDOWS_PATH_SEP_FOR_REGEXP).dropLastWhile { it.isEmpty() }.toTypedArray()
            } else {
                parts = toUrlFileName.split(File.separator).dropLastWhile { it.isEmpty() }.toTypedArray()
            }
            for (i in parts.indices) {
                // Each prefix starts with a separator; on Windows the leading one is dropped below
                // once the prefix is longer than two characters.
                var s = StringBuilder()
                for (j in 0 until i) {
                    s.append(File.separator).append(parts[j])
                }
                if (File.separator == "\\" && s.length > 2) {
                    s = StringBuilder(s.substring(1))
                }
                if (s.toString() != "") {
                    val f = File(s.toString())
                    if (!f.exists()) {
                        if (!f.mkdir()) {
                            System.err.println("Cannot remove file " + f.absolutePath)
                        }
                    }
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
         * Builds a TLSv1.2 context with no key managers; the null trust managers select the
         * platform defaults. It installs the context as the JVM default, so later HTTPS
         * connections in the process use it.
         */
        fun initForSsl(): HostnameVerifier {
            print("initForSsl")
            var ctx: SSLContext? = null
            try {
                ctx = SSLContext.getInstance("TLSv1.2")
            } catch (e: NoSuchAlgorithmException) {
                print("initForSsl failed TLSv1.2 " + e.message)
                e.printStackTrace()
            }

            try {
                ctx!!.init(arrayOf<KeyManager>(), null, SecureRandom())
            } catch (e: KeyManagementException) {
                print("initForSsl failed on init " + e.message)
                e.printStackTrace()
            }

            if (ctx != null) {
                SSLContext.setDefault(ctx)
            }

            // The hostname verifier is returned unchanged from HttpsURLConnection's default.
            return HttpsURLConnection.getDefaultHostnameVerifier()
        }
    }

    @Throws(InterruptedException::class, AuthenticationFailure::class, ResourceForbidden::class)
    fun urlCopyBasicAuth(fromUrlFileName: String, toUrlFileName: String, mi: MessageInterface?,
                         pi: ProgressInterface?, hostnameVerifier: HostnameVerifier,
                         existingConnection: URLConnection?,
                         fileSize: Long, user: String, password: CharArray?): Boolean {
        var fromFileSize = fileSize
        println("urlCopy url=$fromUrlFileName")
        var downloadStream: InputStream? = null
        var out: FileOutputStream? = null
        try {
            println("downloading: $fromUrlFileName")
            pi?.setText("Downloading $fromUrlFileName")

            val toUrlFile = File(toUrlFileName)
            makedirIfNotExists(toUrlFileName)

            val conn: URLConnection
            val copyurl = URL(fromUrlFileName)
            // A supplied connection is used as it is, with no auth setup, and the caller's
            // fileSize stays the size used for progress.
            if (existingConnection != null) {
                conn = existingConnection
            } else {
                conn = copyurl.openConnection()
                if (conn is HttpsURLConnection) {
                    if (user.length > 0) {
                        println("https..")
                    }
                    WebUtil.initBasicAuth(hostnameVerifier, conn, user, password)
                }
                fromFileSize = conn.contentLength.toLong()
            }
            // Any HTTP error status surfaces here as the IOException that the catch below maps by
            // status code.
            downloadStream = conn.getInputStream()
            out = FileOutputStream(toUrlFile)

            val buffer = ByteArray(DOWNLOAD_BUFFER)
            var bytesReadTotal = 0
            var percentComplete: Int
            var percentCompletePrev = 0
            pi?.progressPhase(0)

            var bytesRead = downloadStream.read(buffer)
            while (bytesRead != -1) {
                bytesReadTotal += bytesRead
                // Percent is bytes read over expected size; for example, 524288 bytes of 2097152
                // gives 25. With an unknown size of -1 the result is negative.
                percentComplete = (100 * (bytesReadTotal.toFloat() / fromFileSize.toFloat())).toInt()
                // Callbacks fire only when the whole-number percent changes, not once per chunk.
                if (percentComplete != percentCompletePrev) {
                    if (pi != null) {
                        if (percentComplete < 100) {
                            pi.progressPhase(percentComplete)
                        }
                        pi.setText("Downloading file:<br>" + toUrlFile.name + "..")
                    }
                    mi?.showStatusMessage("Downloading: " + toUrlFileName + "  read bytes: " + bytesReadTotal)
                }
                percentCompletePrev = percentComplete
                out.write(buffer, 0, bytesRead)

                Thread.sleep(0)
                bytesRead = downloadStream.read(buffer)
            }
            // An exception mid-copy leaves both streams to the finally below.
            downloadStream.close()
            out.close()
            pi?.progressPhase(1)
            println("Download complete..")
            return true
        } catch (e: IOException) {
            System.err.println(
                    "IO error when downloading from " + fromUrlFileName + " : " + e)
            // Errors are classified by whether the exception message contains "401 " or "403 ";
            // both are thrown to the caller instead of returning false.
            if (e.message!!.contains("401 ")) {
                throw AuthenticationFailure(e.message!!, e)
            } else if (e.message!!.contains("403 ")) {
                throw ResourceForbidden(e.message!!, e)
            } else if (pi != null) {
                pi.setText("IO Error when downloading: $e")
                // Any other IO error puts the error text in the progress display and sets the
                // phase to 99 before returning false.
                pi.progressPhase(99)
            }
            println("Download ended with error")
            return false
        } finally {
            downloadStream?.close()
            out?.close()
        }

    }


}
