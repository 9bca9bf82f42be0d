package com.calrelix.hiddenleaf.touch

/**
 * buttons is a bitmask and 0 releases everything; the runner raises any ms below 16.
 */
data class MacroStep(val buttons: Int, val ms: Int)
