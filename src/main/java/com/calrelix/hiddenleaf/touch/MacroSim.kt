package com.calrelix.hiddenleaf.touch

/** Macro timing: the pad plays a step for whole frames of the engine's ~60 Hz tick. */
object MacroSim {
    const val FRAME_MS = 16L
}
