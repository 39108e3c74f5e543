/*
 * Thrown when an image size exceeds its limit; the message appends additionalMsg, printing "null"
 * when absent.
 */
package obvanix.analyzerbase.visualization

class ImgSizeExceeded(size: Double, limit: Double, additionalMsg: String?) : Throwable(message =
"Image size exceeded: $size > $limit  $additionalMsg")
