package com.calrelix.hiddenleaf.touch

/**
 * buttons is a bitmask and 0 releases everything; the runner raises any ms below 16.
 */
data class MacroStep(val buttons: Int, val ms: Int) {
    /** Whole frames of MacroSim.FRAME_MS that the step lasts, rounded up. */
    val frames: Int get() = ((ms + MacroSim.FRAME_MS - 1) / MacroSim.FRAME_MS).toInt()
}
