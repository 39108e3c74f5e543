/*
 * Checks the image helpers of GraphicsUtil and ImgUtil and two UiUtil dialogs. Each dialog call
 * runs on a separate thread while the test finds the shown window through SwingDriver, reads or
 * sets its components on the EDT and then closes it, so both the helper's return value and its
 * displayed text can be asserted.
 */
package obvanix.analyzerbase.util

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Path
import javax.imageio.ImageIO
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JTextArea
import javax.swing.JLabel
import obvanix.analyzergui.SwingDriver
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UiHelpersTest {
    /**
     * Encodes a blank 3 by 2 RGB image as PNG bytes, so reading it back must give width 3 and
     * height 2.
     */
    private fun png(): ByteArray {
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", out)
        return out.toByteArray()
    }

    @Test
    fun images_are_read_and_unreadable_ones_give_null() {
        assertEquals(3, GraphicsUtil.createImageIcon(ByteArrayInputStream(png()))!!.iconWidth)
        assertEquals(2, ImgUtil.createImage(ByteArrayInputStream(png()))!!.height)
        val garbage = "not an image".toByteArray()
        assertNull(GraphicsUtil.createImageIcon(ByteArrayInputStream(garbage)))
        assertNull(GraphicsUtil.createImageIcon(null))
        assertNull(ImgUtil.createImage(ByteArrayInputStream(garbage)))
        // Image names are judged by extension in any letter case; "png.txt" fails, so a name that
        // merely contains png is not enough.
        assertTrue(GraphicsUtil.isImage("a/B.PNG") && GraphicsUtil.isImage("x.jpeg") && GraphicsUtil.isImage("y.gif"))
        assertFalse(GraphicsUtil.isImage("png.txt"))
    }

    private fun errorShown(ex: RestAPIError): Pair<String?, String?> {
        // The error dialog runs on its own thread so this thread stays free to find it and press
        // OK. A brief error yields a label equal to the message and no text area; a verbose one
        // yields the full message in a text area.
        val t = Thread { UiUtil.showBriefOrVerboseError(ex) }.apply { start() }
        val d = SwingDriver.dialog("Error")
        val shown = SwingDriver.edt {
            Pair(SwingDriver.all(d, JLabel::class.java).firstOrNull { it.text == ex.message }?.text,
                    SwingDriver.all(d, JTextArea::class.java).firstOrNull()?.text)
        }
        SwingDriver.click(d, "OK")
        t.join(10000)
        return shown
    }

    @Test
    fun errors_show_brief_or_verbose() {
        assertEquals(Pair("Login failed", null), errorShown(RestAPIError("Login failed", null)))
        val verbose = RestAPIError("Failed", "http://127.0.0.1/x", "500", "boom", null)
        assertEquals(Pair(null, verbose.getFullMsg()), errorShown(verbose))
    }

    @Test
    fun browse_local_dir_gives_the_chosen_directory_or_null(@TempDir dir: Path) {
        val frame = JFrame()
        for (approve in listOf(true, false)) {
            // Starts as "unset" so that a browse call that never assigns a value fails the
            // assertion instead of passing as null.
            var result: String? = "unset"
            val t = Thread { result = UiUtil.browseLocalDir(frame) }.apply { start() }
            val d = SwingDriver.dialog("Choose local code directory (a Git repository)")
            SwingDriver.edt {
                val chooser = SwingDriver.find(d, JFileChooser::class.java)
                chooser.selectedFile = dir.toFile()
                if (approve) chooser.approveSelection() else chooser.cancelSelection()
            }
            t.join(10000)
            assertEquals(if (approve) File(dir.toString()).absolutePath else null, result)
        }
        frame.dispose()
    }
}
