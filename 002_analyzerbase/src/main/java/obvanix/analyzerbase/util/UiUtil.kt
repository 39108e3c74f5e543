/*
 * Shows the analyzer's desktop dialogs: a directory picker and error popups for RestAPIError.
 * browseLocalDir reads the os.name property and, only when it equals "Mac OS X", uses an AWT
 * FileDialog switched into directory mode; elsewhere it uses a Swing JFileChooser limited to
 * directories. Both return the chosen directory's absolute path, or null when the user cancels.
 */
package obvanix.analyzerbase.util

import java.awt.Dimension
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.JTextArea

object UiUtil {
    fun browseLocalDir(parent: Frame): String? {
        val osName = System.getProperty("os.name")
        return if (osName == "Mac OS X") browseLocalDirOnMac(parent) else browseLocalDirOnWindowsAndLinux(parent)
    }

    private fun browseLocalDirOnWindowsAndLinux(parent: Frame): String? {
        val chooser = JFileChooser()
        chooser.currentDirectory = File(".")
        chooser.dialogTitle = "Choose local code directory (a Git repository)"
        chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        chooser.isAcceptAllFileFilterUsed = false
        // Cancelling or closing the dialog reaches the else branch and yields null; the println
        // lines only log the choice.
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            println("getCurrentDirectory(): " + chooser.currentDirectory)
            println("getSelectedFile() : " + chooser.selectedFile)
            return chooser.selectedFile.absolutePath
        } else {
            println("No Selection ")
        }
        return null
    }

    private fun browseLocalDirOnMac(parent: Frame): String? {
        // This property makes FileDialog pick folders; each exit resets it to false so later
        // FileDialogs choose files again.
        System.setProperty("apple.awt.fileDialogForDirectories", "true")
        val fd = FileDialog(parent, "Choose a file", FileDialog.LOAD)
        fd.directory = "."
        fd.isVisible = true
        val filename = fd.file
        if (filename == null) {
            System.setProperty("apple.awt.fileDialogForDirectories", "false")
            return null
        } else {
            // The dialog gives the chosen name and the folder it lies in separately.
            val selectedPath = File(fd.directory, filename)
            System.setProperty("apple.awt.fileDialogForDirectories", "false")
            return selectedPath.absolutePath
        }
    }

    fun showBriefOrVerboseError(ex: RestAPIError) {
        ex.printStackTrace()
        // Only an error with no response body, no status and no cause gets the short message; any
        // other error shows the full text from getFullMsg in a 700 by 400 text area. The stack
        // trace is printed in both cases.
        if (ex.responseBody.isBlank() && ex.responseStatus.isBlank() && ex.cause == null) {
            JOptionPane.showMessageDialog(null, ex.message, "Error", JOptionPane.PLAIN_MESSAGE)
        } else {
            val t = JTextArea(ex.getFullMsg())
            t.preferredSize = Dimension(700, 400)
            t.isEditable = true
            JOptionPane.showMessageDialog(null, t, "Error", JOptionPane.PLAIN_MESSAGE)
        }
    }
}
