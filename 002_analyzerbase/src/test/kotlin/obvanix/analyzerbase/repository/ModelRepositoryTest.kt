/*
 * Runs ModelRepository and ModelRepositoryUtils against a RepositoryStandIn server that serves a
 * temporary copy of stubs/sample. The tests cover login, syncing the catalogue two ways, resolving
 * newest and previous models, sorting the model list, downloading and caching models, merging
 * local models, and failures on bad credentials, missing files and an unreachable host. Repository
 * domain and credentials are static state, so start sets them afresh for each test.
 * fetchAndSetRemoteAuthenticationToken must run before syncing, because later calls read the token
 * it leaves in AppCredentials.authToken.
 */
package obvanix.analyzerbase.repository

import java.io.File
import java.nio.file.Path
import obvanix.analyzerbase.connectivity.AppCredentials
import obvanix.analyzerbase.data.ObvanixEngineError
import obvanix.analyzerbase.util.AuthenticationFailure
import obvanix.analyzerbase.util.ConsoleProgressInterface
import obvanix.analyzerbase.util.DateUtil
import obvanix.analyzerbase.util.FileHandling
import obvanix.analyzerbase.util.RestAPIError
import obvanix.analyzerbase.util.RestAPIUnauthenticated
import obvanix.stubs.RepositoryStandIn
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Sync and download against the repository stand-in, started on a free port on 127.0.0.1. */
class ModelRepositoryTest {
    @TempDir lateinit var tmp: Path
    private lateinit var server: RepositoryStandIn
    private lateinit var downloads: String
    private val cpi = ConsoleProgressInterface()
    /**
     * nameUUIDFromBytes is deterministic, so the project named demo gets the same id on every run;
     * the tests expect that id in the server's API paths.
     */
    private val id = "/api/projects/" + java.util.UUID.nameUUIDFromBytes("demo".toByteArray())
    /**
     * Both models sit in target master under timestamped folders; newest is the later of the two.
     */
    private val newest = "$id/analysis-file/master/2020-01-31_12-05-09Z/model.xml.zip"
    private val older = "$id/analysis-file/master/2020-01-15_09-30-00Z/model.xml.zip"

    @BeforeEach
    fun start() {
        // The sample is copied so tests can add and delete files without changing the checked-in
        // folder; the relative path depends on the working directory.
        File("stubs/sample").copyRecursively(tmp.resolve("repo").toFile())
        downloads = tmp.resolve("downloads").toString()
        server = RepositoryStandIn(tmp.resolve("repo").toFile(), "ann@localhost", "secret").start()
        // The server starts on a fresh port each time, so the static domain must be set after
        // start, here and after every restart.
        ModelRepository.repositoryDomain = server.address
        AppCredentials.user = "ann@localhost"
        AppCredentials.password = "secret".toCharArray()
    }

    @AfterEach
    fun stop() = server.stop()

    @Test
    fun logInSyncResolveDownloadAndSendFeedback() {
        ModelRepositoryUtils.fetchAndSetRemoteAuthenticationToken("test", true)
        val repo = ModelRepository()
        assertEquals(setOf(newest, older), repo.fetchBuildData(downloads, cpi, "test", true).toSet())

        assertEquals(newest.removeSuffix("/model.xml.zip"), repo.seekModelFile(id).first)
        assertEquals(newest, repo.resolveModelPathFor("$id/analysis-file/master"))
        assertEquals(older, repo.resolvePreviousRelease(newest))
        assertEquals(DateUtil().getCommitEpoch("2020-01-31_12-05-09Z"), repo.getTimestamp(newest))
        val rows = repo.populateModelsListSorted()
        // The first row lists project name, target, timestamp and the size of the sample zip.
        assertEquals(listOf("demo", "master", "2020-01-31_12-05-09Z", "255 Bytes"), rows[0].take(4))

        val local = ModelRepositoryUtils.getModel(newest, false, cpi, server.address, downloads, cpi, AppCredentials.authToken, "test")
        assertArrayEquals(File(tmp.toFile(), "repo/demo/master/2020-01-31_12-05-09Z/model.xml.zip").readBytes(), File(local).readBytes())
        val parsed = ObvanixAnalysis.extractFromLocalModelPath(local)!!
        // The local path is expected to split back into the project id without its /api/projects
        // prefix, the target and the timestamp.
        assertEquals(listOf(id.substringAfterLast("/"), "master", "2020-01-31_12-05-09Z"), listOf(parsed.x, parsed.y, parsed.z))

        ObvanixProject.sendFeedback("works", "good", 5, AppCredentials.authToken!!, "test", true)
        assertTrue(server.feedbackFile.readText().contains("Feedback: works"))
    }

    @Test
    fun projectListAnalysesAndFilesSyncTheOtherWay() {
        ModelRepositoryUtils.fetchAndSetRemoteAuthenticationToken("test", true)
        val repo = ModelRepository()
        repo.fetchProjectListAndFileUrlList(cpi, "test", true)
        repo.fetchAnalysisFilesForProject(id.substringAfterLast("/"), "test", true)
        assertEquals(setOf(newest, older), repo.models.toSet())
        // Synced this way, the size column is empty, unlike after fetchBuildData.
        assertEquals("", repo.populateModelsListSorted()[0][3])
        val (exact, candidates) = repo.seekModelFile("$id/analysis-file/master")
        assertNull(exact)
        assertEquals(setOf(newest, older), candidates.toSet())
    }

    @Test
    fun localModelsMergeIntoTheCatalogueAndStayUsedFromDisk() {
        ModelRepositoryUtils.fetchAndSetRemoteAuthenticationToken("test", true)
        // Files under downloads stand for an own model in a local folder, a cached zip at the
        // newest model's path, and its unpacked XML beside it.
        val own = File(downloads, "local/mine/2020-02-01_00-00-00Z/model.xml").apply { parentFile.mkdirs(); writeText("<model/>") }
        val cached = File(downloads + newest).apply { parentFile.mkdirs(); writeText("cached copy") }
        val unpacked = File(downloads + newest.removeSuffix(".zip")).apply { writeText("<model/>") }
        val repo = ModelRepository()
        // The own model joins the catalogue under /local, with the downloads folder stripped from
        // its path.
        assertTrue(repo.fetchBuildData(downloads, cpi, "test", true).contains("/local/mine/2020-02-01_00-00-00Z/model.xml"))
        // With the unpacked XML present, getModel returns it rather than the zip.
        assertEquals(unpacked.path, ModelRepositoryUtils.getModel(newest, false, cpi, server.address, downloads, cpi, AppCredentials.authToken, "test"))
        assertEquals(cached.path, FileHandling().downloadFileIfNewer(newest, "test", false, server.address + newest, cpi, downloads, cpi, AppCredentials.authToken))
        assertEquals("cached copy", cached.readText())

        server.stop()
        // Removing demo and restarting on a new port means the domain and token must be set again
        // before the next sync.
        File(tmp.toFile(), "repo/demo").deleteRecursively()
        server = RepositoryStandIn(tmp.resolve("repo").toFile(), "ann@localhost", "secret").start()
        ModelRepository.repositoryDomain = server.address
        ModelRepositoryUtils.fetchAndSetRemoteAuthenticationToken("test", true)
        repo.fetchBuildData(downloads, cpi, "test", true)
        // After this sync the repository is marked offline; the own model's timestamp then comes
        // from its file's modification time, and getModel with true as second argument returns
        // older's download path without creating the file.
        assertTrue(repo.offline)
        assertEquals(own.lastModified(), repo.getTimestamp("/local/mine/2020-02-01_00-00-00Z/model.xml"))
        assertEquals(File(downloads + older).path, ModelRepositoryUtils.getModel(older, true, cpi, server.address, downloads, cpi, AppCredentials.authToken, "test"))
        assertFalse(File(downloads + older).exists())
    }

    @Test
    fun wrongPasswordBadTokenAndMissingFileFail() {
        AppCredentials.password = "wrong".toCharArray()
        assertThrows(RestAPIUnauthenticated::class.java) { ModelRepositoryUtils.fetchAndSetRemoteAuthenticationToken("test", true) }
        assertThrows(AuthenticationFailure::class.java) {
            // A stale token fails with AuthenticationFailure and leaves no partial file at the
            // model's download path.
            ModelRepositoryUtils.getModel(newest, false, cpi, server.address, downloads, cpi, "stale".toCharArray(), "test")
        }
        assertFalse(File(downloads + newest).exists())
        AppCredentials.password = "secret".toCharArray()
        ModelRepositoryUtils.fetchAndSetRemoteAuthenticationToken("test", true)
        assertThrows(ObvanixEngineError::class.java) {
            // No model exists for this timestamp, so getModel fails with ObvanixEngineError.
            ModelRepositoryUtils.getModel("$id/analysis-file/master/2019-01-01_00-00-00Z/model.xml.zip", false, cpi,
                server.address, downloads, cpi, AppCredentials.authToken, "test")
        }
        assertFalse(File(downloads, "$id/analysis-file/master/2019-01-01_00-00-00Z/model.xml.zip").exists())
        // With the domain on port 1 of the loopback address, the sync is expected to fail with
        // RestAPIError.
        ModelRepository.repositoryDomain = "http://127.0.0.1:1"
        assertThrows(RestAPIError::class.java) { ModelRepository().fetchBuildData(downloads, cpi, "test", true) }
    }

    /**
     * API prefix for the project shop, made the same deterministic way as id.
     */
    private val shop = "/api/projects/" + java.util.UUID.nameUUIDFromBytes("shop".toByteArray()) + "/analysis-file/"

    /** Adds a project shop with targets of like prefixes and mixed case, one in the legacy layout, logs in and syncs. */
    private fun shopRepository(): ModelRepository {
        for (f in listOf("release/2021-03-01_00-00-00Z/model.xml.zip", "release/2021-05-01_00-00-00Z/model.xml.zip",
                "release/2021-06-01_00-00-00Z/model.xml.zip", "release-2/2021-07-01_00-00-00Z/model.xml.zip",
                "develop/2021-04-01_00-00-00Z/dependency/modelfile.xml.zip", "Hotfix_A/2021-08-01_00-00-00Z/model.xml.zip",
                "Hotfix_A/2021-09-01_00-00-00Z/model.xml.zip")) {
            // These files are written after the server started, and the sync below is expected to
            // see them; develop uses the dependency/modelfile.xml.zip layout.
            File(tmp.toFile(), "repo/shop/$f").apply { parentFile.mkdirs(); writeText("x") }
        }
        ModelRepositoryUtils.fetchAndSetRemoteAuthenticationToken("test", true)
        return ModelRepository().apply { fetchBuildData(downloads, cpi, "test", true) }
    }

    @Test
    fun previousReleaseStaysInItsTarget() {
        val repo = shopRepository()
        assertEquals(shop + "release/2021-05-01_00-00-00Z/model.xml.zip", repo.resolvePreviousRelease(shop + "release/2021-06-01_00-00-00Z/model.xml.zip"))
        // release-2 and Hotfix_A stay apart from release, and the earliest release model has no
        // previous one.
        assertNull(repo.resolvePreviousRelease(shop + "release/2021-03-01_00-00-00Z/model.xml.zip"))
        assertEquals(shop + "Hotfix_A/2021-08-01_00-00-00Z/model.xml.zip", repo.resolvePreviousRelease(shop + "Hotfix_A/2021-09-01_00-00-00Z/model.xml.zip"))
    }

    @Test
    fun targetsSortByTheirNewestAnalysis() {
        val rows = shopRepository().populateModelsListSorted()
        // master belongs to demo; the shop targets follow, ordered by their newest analysis
        // folder, latest first.
        assertEquals(listOf("master", "Hotfix_A", "release-2", "release", "develop"), rows.map { it[1] }.distinct())
    }

    @Test
    fun aSecondSyncListsEachModelOnce() {
        val repo = shopRepository()
        ModelRepositoryUtils.getModel(newest, false, cpi, server.address, downloads, cpi, AppCredentials.authToken, "test")
        val models = repo.fetchBuildData(downloads, cpi, "test", true)
        // Once newest has been downloaded into downloads, the scan of local models must not add it
        // a second time.
        assertEquals(models.distinct(), models)
    }

    @Test
    fun aTargetWithoutAnalysisSortsLast() {
        val repo = shopRepository()
        val rows = repo.populateModelsListSorted()
        val project = repo.projectList.first { it.name == "shop" }
        val empty = ObvanixAnalysisTarget("empty", ArrayList())
        project.addTarget(empty)
        // Adding a target with no analyses leaves the rows unchanged, and the comparator puts it
        // after a target that has some.
        assertEquals(rows, repo.populateModelsListSorted())
        val release = project.obvanixAnalysisTargetList.first { it.name == "release" }
        assertEquals(listOf(release, empty), listOf(empty, release).sortedWith(TargetNewestAnalysisFirstComparator))
    }
}
