/*
 * Callbacks through which code reports errors, plain and status messages, and memory notices.
 */
package obvanix.analyzerbase.util

interface MessageInterface
{
    fun showErrorMessage(errStr: String?, important: Boolean)
    fun showMessage(str: String)
    fun showStatusMessage(string: String)
    fun showMemNotifyMessage()
}
