package com.calrelix.hiddenleaf.touch

/**
 * Every callback has an empty default, so implementers override only what they need.
 */
interface TouchListener {
    fun onMenu() {}
    fun onOptions() {}

    /** Editing is finished. */
    fun onEditDone() {}

    /** buttons is a bit mask of pressed buttons */
    fun onPad(buttons: Int, lx: Int, ly: Int, rx: Int, ry: Int) {}
    /** The touch configuration changed. */
    fun onConfigChanged(config: TouchConfig) {}
}
