/*
 * Console version of the progress and message interfaces. Messages and text go to standard output,
 * while errors and out-of-memory notices go to standard error; the progress updates do nothing.
 */
package obvanix.analyzerbase.util

class ConsoleProgressInterface : ProgressInterface, MessageInterface {
    override fun cancelProcess() {
        println("cpi: cancel")
    }

    override fun showErrorMessage(errStr: String?, important: Boolean) {
        System.err.println("error: " + errStr)
    }

    override fun showMemNotifyMessage() {
        System.err.println("out-of-memory")
    }

    override fun showMessage(str: String) {
        println("message: $str")
    }

    override fun currentPhase(): Int {
        return 0
    }

    override fun progressFinish() {

    }

    override fun progressPhase(ratio: Int) {

    }

    /**
     * Prints the value and always returns true, just as currentPhase always returns 0.
     */
    override fun progressPhaseIfNotReady(i: Int): Boolean {
        println("progressPhaseIfNotReady $i")
        return true
    }

    override fun progressTick(i: Int) {

    }

    override fun setCancelEnabled(b: Boolean) {

    }

    override fun setInfoMode(b: Boolean) {

    }

    override fun setText(text: String) {
        println("Console setText: $text")

    }

    override fun showStatusMessage(string: String) {
        println("Console showStatusMessage: $string")
    }

}
