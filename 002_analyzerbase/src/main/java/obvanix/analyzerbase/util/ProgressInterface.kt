/*
 * Declares how code reports status text, phased progress ticks, completion, cancellation and info
 * mode to a progress display.
 */
package obvanix.analyzerbase.util

interface ProgressInterface {
    fun showStatusMessage(text: String)
    fun progressPhase(scaledMaxTick: Int)
    fun progressPhaseIfNotReady(scaledMaxTick: Int): Boolean
    fun currentPhase(): Int
    fun progressTick(tick: Int)
    fun progressFinish()
    fun setText(newText: String)
    fun cancelProcess()
    fun setCancelEnabled(enable: Boolean)
    fun setInfoMode(newState: Boolean)
}
