/*
 * Runs the client end to end against a RepositoryStandIn that serves a temporary folder holding
 * two versions of one model. Each test clicks buttons through SwingDriver, fills the dialogs on
 * the event thread and waits for the main window's status text. It then checks the view text or
 * the server's feedback file. With one instance per class, the server, the folder and the main
 * window are set up once and shared by the tests.
 */
package obvanix.analyzergui

import java.io.File
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTextArea
import obvanix.analyzergui.SwingDriver.all
import obvanix.analyzergui.SwingDriver.click
import obvanix.analyzergui.SwingDriver.dialog
import obvanix.analyzergui.SwingDriver.edt
import obvanix.analyzergui.SwingDriver.find
import obvanix.analyzergui.SwingDriver.waitFor
import obvanix.stubs.RepositoryStandIn
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/** The client started against the repository stand-in, its dialogs driven as a user does. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ClientJobsTest {
    lateinit var dir: File
    lateinit var repo: File
    lateinit var address: String
    lateinit var standIn: RepositoryStandIn

    /**
     * Writes a zipped model.xml under demo/master/<time>. Its app directory (id 1) holds one file
     * element per name, numbered from 2, so Core.java and Util.java get ids 2 and 3.
     */
    private fun model(time: String, vararg files: String) {
        val f = File(repo, "demo/master/$time/model.xml.zip")
        f.parentFile.mkdirs()
        val elems = files.mapIndexed { i, n -> """<e n="$n" t="file" i="${i + 2}"/>""" }.joinToString("")
        ZipOutputStream(f.outputStream()).use {
            it.putNextEntry(ZipEntry("model.xml"))
            it.write("""<model><e n="app" t="dir" i="1">$elems</e></model>""".toByteArray())
        }
    }

    @BeforeAll
    fun startStandIn(@TempDir tmp: File) {
        dir = tmp
        repo = File(dir, "repo")
        model("2020-01-31_12-05-09Z", "Core.java", "Util.java")
        // The later model adds New.java, so a compare of the two differs by that one file.
        model("2020-02-15_08-00-00Z", "Core.java", "Util.java", "New.java")
        standIn = RepositoryStandIn(repo, "alice", "secret").start()
        address = standIn.address
    }

    @AfterAll
    fun stop() {
        standIn.stop()
        window.dispose()
    }

    private fun settings(password: String) = Properties().apply {
        setProperty("repository", address)
        setProperty("user", "alice")
        setProperty("password", password)
        setProperty("downloadDir", File(dir, "downloads").path)
    }

    private fun startShowingError(settings: Properties): Pair<MainWindow?, String> {
        var window: MainWindow? = null
        // start runs on its own thread so this one is free to read and dismiss the error dialog.
        // The text joins every text area and label in the dialog, so brief and verbose errors can
        // both be matched.
        val t = Thread { window = Main.start(settings) }.apply { start() }
        val d = dialog("Error")
        val text = edt { (all(d, JTextArea::class.java).map { it.text } + all(d, JLabel::class.java).map { it.text }).joinToString() }
        click(d, "OK")
        t.join(10000)
        return Pair(window, text)
    }

    /**
     * Started on first use with the right password and shared by the tests that use it.
     */
    private val window: MainWindow by lazy { Main.start(settings("secret"))!! }

    @Test
    fun p1_start_logs_in_loads_catalogue_and_opens_main_window() {
        val (none, error) = startShowingError(settings("wrong"))
        assertNull(none)
        // The server refuses the wrong password; either its 401 status or its "Invalid" text may
        // appear, depending on how the error is shown.
        assertTrue(error.contains("401") || error.contains("nvalid"), error)
        val (none2, error2) = startShowingError(Properties())
        assertNull(none2)
        assertTrue(error2.contains("No repository address"), error2)

        val started = Main.start(settings("secret"))!!
        assertTrue(edt { started.isShowing })
        assertEquals("2 models in the catalogue", edt { started.status.text })
        assertTrue(edt { started.view.text }.contains("demo   master   2020-02-15_08-00-00Z"))
        edt { started.dispose() }
    }

    @Test
    fun p2_opens_the_model_chosen_in_the_selector() {
        click(window, "Open model...")
        val d = dialog("Open model")
        // Index 0 is expected to be the newer of the two models, as the status check below
        // requires.
        edt { find(d, JList::class.java).selectedIndex = 0 }
        click(d, "Open")
        waitFor("model shown") { edt { window.status.text.endsWith("2020-02-15_08-00-00Z/model.xml.zip") } }
        val shown = edt { find(window, JTextArea::class.java).text }
        assertTrue(listOf("/app/Core.java", "/app/Util.java", "/app/New.java").all { shown.contains(it) }, shown)

        // A model the repository does not have shows the error and leaves the shown model.
        val t = Thread { window.actionHandler.openModel("/api/projects/none/analysis-file/master/2020-01-01_00-00-00Z/model.xml.zip") }
        t.start()
        val d2 = dialog("Error")
        click(d2, "OK")
        t.join(10000)
        assertEquals(shown, edt { find(window, JTextArea::class.java).text })
    }

    @Test
    fun p3_compares_the_two_chosen_models_and_cancel_compares_nothing() {
        click(window, "Compare models...")
        var d = dialog("Compare models")
        // Model A is the older entry (index 1) and Model B the newer one (index 0). New.java is
        // therefore only in B, and Core.java, present in both, carries no marker.
        edt { find(d, JList::class.java, 0).selectedIndex = 1; find(d, JList::class.java, 1).selectedIndex = 0 }
        click(d, "Compare")
        waitFor("compared model shown") { edt { window.status.text.contains(" <-> ") } }
        val compared = edt { find(window, JTextArea::class.java).text }
        assertTrue(compared.contains("@/app/New.java:_only_in:B"), compared)
        assertFalse(compared.contains("@/app/Core.java:_only_in"), compared)

        // The other way round a compare would show New.java only in A; cancelled, the view stays.
        click(window, "Compare models...")
        d = dialog("Compare models")
        edt { find(d, JList::class.java, 0).selectedIndex = 0; find(d, JList::class.java, 1).selectedIndex = 1 }
        click(d, "Cancel")
        waitFor("selector closed") { !edt { d.isShowing } }
        assertEquals(compared, edt { find(window, JTextArea::class.java).text })
    }

    @Test
    fun p4_sends_feedback_with_rating_and_stars_and_cancel_sends_nothing() {
        click(window, "Send feedback...")
        var d = dialog("Send feedback")
        edt {
            find(d, JTextArea::class.java).text = "Nice tool"
            // The first combo box is the rating and the second the stars, in the order the dialog
            // adds them.
            find(d, JComboBox::class.java, 0).selectedItem = "Good"
            find(d, JComboBox::class.java, 1).selectedItem = 4
        }
        click(d, "Send")
        waitFor("feedback sent") { edt { window.status.text } == "Feedback sent" }
        val received = standIn.feedbackFile.readText()
        // The stored message shows the layout sendFeedback gives the text, the rating and the
        // stars.
        assertTrue(received.contains("Feedback: Nice tool\nSelected rating: Good\nRating stars: 4\n"), received)

        click(window, "Send feedback...")
        d = dialog("Send feedback")
        edt { find(d, JTextArea::class.java).text = "Never sent" }
        click(d, "Cancel")
        waitFor("feedback cancelled") { edt { window.status.text } == "Feedback cancelled" }
        // Cancel must not reach the server, so the cancelled text never appears in the feedback
        // file.
        assertFalse(standIn.feedbackFile.readText().contains("Never sent"))
    }
}
