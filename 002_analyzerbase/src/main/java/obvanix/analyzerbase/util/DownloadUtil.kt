/*
 * Fetches web pages as strings. downloadPageWithAuth uses FileHandling to download into a new
 * temporary folder, then reads and deletes the file. downloadPage opens the URL directly and reads
 * the stream in 2048-character chunks. Both catch their errors, log them and return an empty
 * string.
 */
package obvanix.analyzerbase.util

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.MalformedURLException
import java.net.URL
import java.net.UnknownHostException
import java.nio.file.Files

import javax.net.ssl.SSLHandshakeException

object DownloadUtil {

    internal val DOWNLOAD_BUFFER = 2048

    fun downloadPageWithAuth(url: String,
                             authToken: CharArray, cpi: ConsoleProgressInterface,
                             versionString: String): String {
        println("downloadPageWithAuth url=" + url)
        // The temp file lands in a fresh temporary folder and is deleted once read.
        val filePathDest = Files.createTempDirectory("page").toFile().apply { deleteOnExit() }.path
        try {
            // The last path segment names the temp file; a URL ending in a slash, or in a single
            // character, falls back to temp.html.
            var fname = url.substring(url.lastIndexOf('/') + 1)
            if (fname.length < 2) {
                fname = "temp.html"
            }
            val tempFile = FileHandling().downloadFileIfNewer(fname, versionString, false, url, cpi,
                    filePathDest, cpi, authToken)
            // A null result from FileHandling means nothing was downloaded, and it is reported as
            // an empty page.
            if (tempFile != null) {
                val s = FileHandling.readFile(tempFile)
                if (!File(tempFile).delete()) {
                    System.err.println("Could not delete $tempFile")
                }
                return s
            } else {
                System.err.println("Error reading from: $url")
                return ""
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: AuthenticationFailure) {
            e.printStackTrace()
        } catch (e: ResourceForbidden) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            Log.log("Interrupted")
            e.printStackTrace()
            Thread.currentThread().interrupt()
        }

        return ""
    }

    /**
     * Host, URL, TLS handshake and IO failures are each printed with their own message, and any of
     * them returns the empty string.
     */
    fun downloadPage(url: String): String {
        println("downloadPage url=" + url)
        var html = ""
        try {
            val u = URL(url)
            html = downloadPageFromUrl(u)
        } catch (uhe: UnknownHostException) {
            System.err.println("Util::downloadPage No network available or unknown host.$uhe")
        } catch (e1: MalformedURLException) {
            System.err.println("Util::downloadPage No network available or URL wrong.$e1")
        } catch (she: SSLHandshakeException) {
            System.err.println("Util::downloadPage SSL Handshake exception: $she")
        } catch (e1: IOException) {
            System.err.println("Util::downloadPage IO error: $e1")
        }

        return html
    }

    @Throws(IOException::class)
    fun downloadPageFromUrl(u: URL): String {
        println("downloadPageFromUrl  url=$u")
        val stream = u.openStream()
        // InputStreamReader without a charset decodes with the platform default charset.
        val br = BufferedReader(InputStreamReader(stream))
        val b = StringBuilder()
        val buffer = CharArray(DOWNLOAD_BUFFER)
        try {
            var charsRead = br.read(buffer, 0, buffer.size)
            while (-1 != charsRead) {
                b.append(buffer, 0, charsRead)
                charsRead = br.read(buffer, 0, buffer.size)
            }
        } finally {
            // Closing the BufferedReader also closes the wrapped URL stream.
            br.close()
        }
        return b.toString()
    }

}
