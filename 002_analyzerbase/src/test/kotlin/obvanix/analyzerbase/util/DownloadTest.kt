/*
 * Tests the download helpers against a RepositoryStandIn server serving one commit folder holding
 * notes.txt. It covers plain and authenticated downloads, page fetches and Last-Modified queries,
 * and how each fails on missing files, stale tokens, interrupts or unreachable hosts. It also
 * checks folder creation, proxy properties, delta directives and latest-model lookup. Tests that
 * need a token set the repository domain and log in themselves, since start only sets the
 * credentials.
 */
package obvanix.analyzerbase.util

import java.io.File
import java.nio.file.Path
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import obvanix.analyzerbase.connectivity.AppCredentials
import obvanix.analyzerbase.data.ObvanixEngineError
import obvanix.analyzerbase.repository.ModelRepository
import obvanix.analyzerbase.repository.ModelRepositoryUtils
import obvanix.stubs.RepositoryStandIn
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Downloads against the repository stand-in, and the path and header helpers the downloads rest on. */
class DownloadTest {
    @TempDir lateinit var tmp: Path
    private lateinit var server: RepositoryStandIn
    private lateinit var commit: File
    private val cpi = ConsoleProgressInterface()
    /**
     * Bare project id, without the /api/projects prefix that the API URLs below add.
     */
    private val id = java.util.UUID.nameUUIDFromBytes("demo".toByteArray())

    @BeforeEach
    fun start() {
        commit = File(tmp.toFile(), "repo/demo/master/2020-01-31_12-05-09Z").apply { mkdirs() }
        File(commit, "notes.txt").writeText("hello")
        server = RepositoryStandIn(tmp.resolve("repo").toFile(), "ann@localhost", "secret").start()
        AppCredentials.user = "ann@localhost"
        AppCredentials.password = "secret".toCharArray()
    }

    @AfterEach
    fun stop() = server.stop()

    @Test
    fun downloadsPagesAndLastModifiedOverHttp() {
        // The /models route is read without logging in, unlike the /api/projects route used below.
        val plain = server.address + "/models/demo/master/2020-01-31_12-05-09Z/notes.txt"
        val local = DownloadFileBasicAuth().downloadFromURL(cpi, plain, cpi, tmp.resolve("dl").toString())
        assertArrayEquals(File(commit, "notes.txt").readBytes(), File(local!!).readBytes())
        assertEquals("hello", DownloadUtil.downloadPage(plain))
        val modified = ZonedDateTime.parse(WebUtil.queryLastModifiedDate(plain, "", CharArray(0)), DateTimeFormatter.RFC_1123_DATE_TIME)
        // The RFC 1123 date carries whole seconds, so the file time is cut to seconds before
        // comparing.
        assertEquals(File(commit, "notes.txt").lastModified() / 1000, modified.toEpochSecond())

        ModelRepository.repositoryDomain = server.address
        ModelRepositoryUtils.fetchAndSetRemoteAuthenticationToken("test", true)
        val api = server.address + "/api/projects/$id/analysis-file/master/2020-01-31_12-05-09Z/notes.txt"
        assertEquals("hello", DownloadUtil.downloadPageWithAuth(api, AppCredentials.authToken!!, cpi, "test"))
    }

    @Test
    fun unauthorisedMissingAndOfflineDownloadsFail() {
        val api = server.address + "/api/projects/$id/analysis-file/master/2020-01-31_12-05-09Z/notes.txt"
        assertThrows(AuthenticationFailure::class.java) { DownloadFileBasicAuth().downloadFromURL(cpi, api, cpi, tmp.toString()) }
        // downloadPageWithAuth, downloadPage and queryLastModifiedDate report failure as an empty
        // string, while downloadFromURL throws AuthenticationFailure.
        assertEquals("", DownloadUtil.downloadPageWithAuth(api, "stale".toCharArray(), cpi, "test"))
        assertEquals("", DownloadUtil.downloadPage(server.address + "/models/demo/none.txt"))
        assertEquals("", WebUtil.queryLastModifiedDate("http://127.0.0.1:1/x", "", CharArray(0)))
    }

    @Test
    fun relativeFoldersAreMadeUnderTheWorkingDirectory() {
        try {
            // The argument names a file; only its parent folders are made, relative to the working
            // directory, and they are removed in finally.
            FileHandling.makedirIfNotExists("target/mkdir-check/a/model.xml")
            assertTrue(File("target/mkdir-check/a").isDirectory)
        } finally {
            File("target/mkdir-check").deleteRecursively()
        }
    }

    @Test
    fun basicAuthorisationTakesLongCredentials() {
        AppCredentials.user = "a.long.user.name@localhost.example"
        AppCredentials.password = "a-password-of-thirty-characters".toCharArray()
        // For the unreachable https host, the expected result is null rather than an exception,
        // with a user name and password of this length.
        assertNull(DownloadFileBasicAuth().downloadFromURL(cpi, "https://127.0.0.1:1/x", cpi, tmp.toString()))
    }

    @Test
    fun proxySettingsTakeNoServerOrNoNonProxyHosts() {
        val saved = System.getProperties().clone() as java.util.Properties
        try {
            // A null argument is expected to become an empty property: here the non-proxy hosts,
            // and below the proxy server.
            WebUtil.applyProxySettings(true, "proxy.localhost.example", "3128", null, "", "")
            assertEquals("proxy.localhost.example", System.getProperty("https.proxyHost"))
            assertEquals("", System.getProperty("http.nonProxyHosts"))
            WebUtil.applyProxySettings(true, null, "3128", "localhost", "", "")
            assertEquals("", System.getProperty("http.proxyHost"))
            assertEquals("localhost", System.getProperty("https.nonProxyHosts"))
        } finally {
            // System properties and the SSL context flag are restored so the proxy settings do not
            // reach later tests.
            System.setProperties(saved)
            WebUtil.resetSSLContextInited()
        }
    }

    @Test
    fun aFailedDownloadGivesNullNotAnOldCopy() {
        File(tmp.toFile(), "dl/none.txt").apply { parentFile.mkdirs(); writeText("old copy") }
        // A stale local copy with the same name must not be returned when the server has no such
        // file.
        assertNull(DownloadFileBasicAuth().downloadFromURL(cpi, server.address + "/models/demo/master/none.txt", cpi, tmp.resolve("dl").toString()))
    }

    @Test
    fun aDeltaDirectiveIsTheServersFileAndAFailedOneGivesNull() {
        val dl = tmp.resolve("dl").toString()
        val local = FileHandling().downloadDeltaDirective("notes.txt", cpi, dl, server.address + "/models/demo/master/2020-01-31_12-05-09Z/notes.txt", "test")
        assertEquals("hello", File(local!!).readText())
        // A missing delta file gives null, while getModel on the same kind of path throws
        // ObvanixEngineError.
        assertNull(FileHandling().downloadDeltaDirective("none.delta", cpi, dl, server.address + "/models/demo/master/none.delta", "test"))
        assertThrows(ObvanixEngineError::class.java) {
            ModelRepositoryUtils.getModel("/models/demo/master/none.delta", false, cpi, server.address, dl, cpi, null, "test")
        }
    }

    @Test
    fun anInterruptedDownloadGivesNull() {
        val plain = server.address + "/models/demo/master/2020-01-31_12-05-09Z/notes.txt"
        // The interrupt flag is set before the call, and Thread.interrupted clears it afterwards
        // so the test thread is not left interrupted.
        Thread.currentThread().interrupt()
        try {
            assertNull(DownloadFileBasicAuth().downloadFromURL(cpi, plain, cpi, tmp.resolve("dl").toString()))
        } finally {
            Thread.interrupted()
        }
    }

    @Test
    fun aPageWithAuthIsTheServersNotALocalFile() {
        File(commit, "attr_owner.csv").writeText("owner,alice")
        // A file of the same name in the working directory must neither be returned nor changed;
        // it is deleted in finally.
        val local = File("attr_owner.csv").apply { writeText("local copy") }
        try {
            ModelRepository.repositoryDomain = server.address
            ModelRepositoryUtils.fetchAndSetRemoteAuthenticationToken("test", true)
            val api = server.address + "/api/projects/$id/analysis-file/master/2020-01-31_12-05-09Z/attr_owner.csv"
            assertEquals("owner,alice", DownloadUtil.downloadPageWithAuth(api, AppCredentials.authToken!!, cpi, "test"))
            assertEquals("local copy", local.readText())
        } finally {
            local.delete()
        }
    }

    @Test
    fun latestDataFileFindsASingleModelByPathAndByFolderName() {
        val model = File(tmp.toFile(), "models/base/2020/model.xml.zip").apply { parentFile.mkdirs(); writeText("x") }
        // The single model is found both by a path ending in models/base and by the folder name
        // base, and is returned as an absolute path.
        assertEquals(model.absolutePath, ModelPathUtil.getLatestDataFile(tmp.resolve("models").toString(), "models/base"))
        assertEquals(model.absolutePath, ModelPathUtil.getLatestDataFile(tmp.resolve("models").toString(), "base"))
    }
}
