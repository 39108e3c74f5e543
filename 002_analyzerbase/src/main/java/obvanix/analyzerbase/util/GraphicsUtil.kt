package obvanix.analyzerbase.util

import java.awt.image.BufferedImage
import java.io.IOException
import java.io.InputStream
import java.util.Locale

import javax.imageio.ImageIO
import javax.swing.ImageIcon

object GraphicsUtil {

    /** Returns an ImageIcon, or null if the stream is missing or cannot be read.
     */
    fun createImageIcon(inputStream: InputStream?): ImageIcon? {
        if (inputStream != null) {
            var image: BufferedImage? = null
            try {
                // ImageIO.read returns null when no registered reader accepts the stream.
                image = ImageIO.read(inputStream)
                return if (image != null) ImageIcon(image) else null
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return null
    }

    /**
     * Only the extension is checked, case-insensitively, so "A.PNG" matches while the file
     * contents are never read.
     */
    fun isImage(nodePath: String): Boolean {
        return nodePath.lowercase(Locale.getDefault()).endsWith(".png") ||
                nodePath.lowercase(Locale.getDefault()).endsWith(".jpg") ||
                nodePath.lowercase(Locale.getDefault()).endsWith(".jpeg") ||
                nodePath.lowercase(Locale.getDefault()).endsWith(".gif")
    }

}
