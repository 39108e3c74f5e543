/*
 * Starts the client from a properties file and system properties. It sets the repository address
 * and credentials as shared static state, logs in, loads the build data and then builds the main
 * window on the event thread. MainWindow lists the catalogue and opens dialogs from the registered
 * FormBuilder; results reach its status label and text view through ActionHandler.onShow. Any
 * failure during start is shown as an error and yields no window.
 */
package obvanix.analyzergui

import java.awt.BorderLayout
import java.io.File
import java.io.FileInputStream
import java.util.Properties
import javax.swing.JButton
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

import obvanix.analyzerapi.analyzerservice.AnalyzerService
import obvanix.analyzerapi.interfaces.CompletedListener
import obvanix.analyzergui.core.ActionHandler
import obvanix.analyzerbase.connectivity.AppCredentials
import obvanix.analyzerbase.repository.ModelRepository
import obvanix.analyzerbase.repository.ModelRepositoryUtils
import obvanix.analyzerbase.util.ConsoleProgressInterface
import obvanix.analyzerbase.util.RestAPIError
import obvanix.analyzerbase.util.UiUtil

/**
 * The client's start: `Main [settings.properties]`. Settings repository, user, password and
 * downloadDir come from the file, each overridable by -Dobvanix.<name>. Logs in, loads the
 * catalogue and opens the main window; a failure is shown and no window opens.
 */
object Main {
    const val VERSION = "obvanix-analyzer 1.0-SNAPSHOT"
    const val NO_SYSTEM_PROXY = true

    @JvmStatic
    fun main(args: Array<String>) {
        val settings = Properties()
        if (args.isNotEmpty()) {
            // Without an argument the settings start empty, so the repository address must then
            // come from -Dobvanix.repository.
            FileInputStream(args[0]).use { settings.load(it) }
        }
        for (name in listOf("repository", "user", "password", "downloadDir")) {
            // A system property set for a name replaces the file's value, or adds it when the file
            // has none.
            System.getProperty("obvanix.$name")?.let { settings.setProperty(name, it) }
        }
        start(settings)
    }

    fun start(settings: Properties): MainWindow? {
        try {
            val domain = settings.getProperty("repository") ?: throw IllegalArgumentException("No repository address in the settings")
            ModelRepository.repositoryDomain = domain
            // Credentials go to AppCredentials before the token fetch, which receives no user or
            // password of its own.
            AppCredentials.user = settings.getProperty("user", "")
            AppCredentials.password = settings.getProperty("password", "").toCharArray()
            // A missing downloadDir defaults to the .obvanix folder under the user's home
            // directory.
            val downloadDir = settings.getProperty("downloadDir", File(System.getProperty("user.home"), ".obvanix").path)
            ModelRepositoryUtils.fetchAndSetRemoteAuthenticationToken(VERSION, NO_SYSTEM_PROXY)
            val repository = ModelRepository()
            repository.fetchBuildData(downloadDir, ConsoleProgressInterface(), VERSION, NO_SYSTEM_PROXY)
            var window: MainWindow? = null
            // The window is created and shown on the event thread while this thread waits, so
            // start returns the finished window. An exception thrown there reaches the catch below
            // wrapped by invokeAndWait.
            SwingUtilities.invokeAndWait {
                window = MainWindow(ActionHandler(repository, downloadDir, VERSION))
                window!!.isVisible = true
            }
            return window
        } catch (e: Throwable) {
            // Catching Throwable means errors beyond Exception are shown too. Other failures are
            // wrapped in a RestAPIError using their message, or toString when it is null, and are
            // passed as its cause only when they are Exceptions.
            UiUtil.showBriefOrVerboseError(e as? RestAPIError ?: RestAPIError(e.message ?: e.toString(), e as? Exception))
            return null
        }
    }
}

/** The main window: the catalogue, then the model shown last; its actions build their dialogs through the FormBuilder. */
class MainWindow(val actionHandler: ActionHandler) : JFrame("Obvanix analyzer - " + ModelRepository.repositoryDomain) {
    val status = JLabel()
    val view = JTextArea(30, 100)

    init {
        val forms = AnalyzerService.getInstance().getFormBuilder()!!
        val rows = actionHandler.getModelRepository().populateModelsListSorted()
        status.text = "${rows.size} models in the catalogue"
        // Each catalogue row is shown without its last column, joined by three spaces, matching
        // the selector lists; two rows give the status "2 models in the catalogue".
        view.text = rows.joinToString("\n") { it.dropLast(1).joinToString("   ") }
        actionHandler.onShow = { model, title ->
            status.text = title
            view.text = model.toDepsText(true, false, true)
        }
        val open = JButton("Open model...")
        open.addActionListener { forms.buildModelSelectorDialog(actionHandler).show(this) }
        val compare = JButton("Compare models...")
        compare.addActionListener {
            val selector = forms.buildCompareModelSelector(actionHandler)
            selector.show(this)
            // show blocks on the modal selector, so the cancel check only runs once the dialog has
            // closed.
            if (!selector.isCanceled()) {
                actionHandler.compareModels(selector.selectedA(), selector.selectedB())
            }
        }
        val feedback = JButton("Send feedback...")
        feedback.addActionListener {
            forms.buildFeedbackDialog(Main.NO_SYSTEM_PROXY, object : CompletedListener {
                override fun completed() { status.text = "Feedback sent" }
                override fun completedWithError(ex: Exception) { UiUtil.showBriefOrVerboseError(ex as? RestAPIError ?: RestAPIError(ex.toString(), ex)) }
            }, object : CompletedListener {
                override fun completed() { status.text = "Feedback cancelled" }
                override fun completedWithError(ex: Exception) {}
            }, Main.VERSION + ", JRE " + System.getProperty("java.version"), actionHandler).show(this)
        }
        val buttons = JPanel()
        buttons.add(open)
        buttons.add(compare)
        buttons.add(feedback)
        add(buttons, BorderLayout.NORTH)
        add(JScrollPane(view), BorderLayout.CENTER)
        add(status, BorderLayout.SOUTH)
        // Closing the main window ends the whole JVM.
        defaultCloseOperation = WindowConstants.EXIT_ON_CLOSE
        pack()
    }
}
