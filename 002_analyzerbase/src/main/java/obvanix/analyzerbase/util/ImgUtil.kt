/*
 * Reads an image from a stream with ImageIO and returns null either on IOException, after printing
 * its stack trace, or when ImageIO finds no reader for the data.
 */
package obvanix.analyzerbase.util

import java.awt.image.BufferedImage
import java.io.IOException
import java.io.InputStream

import javax.imageio.ImageIO

object ImgUtil {

    fun createImage(resourceAsStream: InputStream): BufferedImage? {
        try {
            return ImageIO.read(resourceAsStream)
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }
}
