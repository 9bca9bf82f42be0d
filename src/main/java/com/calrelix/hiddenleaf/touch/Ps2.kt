/*
 * Defines single-bit button masks for a PS2-style pad and maps each one to a display label for
 * each PadSkin. Each button constant has its own bit among bits 0 to 15, so masks combine with or
 * and are tested with and. DIRECTIONS groups the four d-pad bits.
 */
package com.calrelix.hiddenleaf.touch

/**
 * PS2-layout button bit masks.
 */
object Ps2 {
    const val TRIANGLE = 1 shl 12  // 4096
    const val CIRCLE   = 1 shl 13  // 8192
    const val CROSS    = 1 shl 14  // 16384
    const val SQUARE   = 1 shl 15  // 32768

    const val L1 = 1 shl 10
    const val R1 = 1 shl 11
    const val L2 = 1 shl 8
    const val R2 = 1 shl 9
    const val L3 = 1 shl 1
    const val R3 = 1 shl 2
    const val SELECT = 1 shl 0
    const val START  = 1 shl 3

    const val UP    = 1 shl 4
    const val RIGHT = 1 shl 5
    const val DOWN  = 1 shl 6
    const val LEFT  = 1 shl 7
    /**
     * Equals 240 (bits 4 to 7), so a state masked with DIRECTIONS is nonzero when any d-pad
     * direction is held.
     */
    const val DIRECTIONS = UP or RIGHT or DOWN or LEFT

    /** The 16 macro button bits. */
    val MACRO_BUTTONS = listOf(CROSS, CIRCLE, SQUARE, TRIANGLE, L1, R1, L2, R2,
        UP, DOWN, LEFT, RIGHT, L3, R3, START, SELECT)

    /**
     * Matches bit exactly, so a mask with several bits set, such as DIRECTIONS, falls through to
     * "?". Directions use the same arrow labels for every skin, and L3/R3 use the PlayStation name
     * only for that skin.
     */
    fun label(skin: PadSkin, bit: Int): String = when (bit) {
        TRIANGLE -> when (skin) { PadSkin.PLAYSTATION -> "△"; PadSkin.XBOX -> "Y"; PadSkin.NINTENDO -> "X" }
        CIRCLE -> when (skin) { PadSkin.PLAYSTATION -> "○"; PadSkin.XBOX -> "B"; PadSkin.NINTENDO -> "A" }
        CROSS -> when (skin) { PadSkin.PLAYSTATION -> "✕"; PadSkin.XBOX -> "A"; PadSkin.NINTENDO -> "B" }
        SQUARE -> when (skin) { PadSkin.PLAYSTATION -> "□"; PadSkin.XBOX -> "X"; PadSkin.NINTENDO -> "Y" }
        L1 -> when (skin) { PadSkin.PLAYSTATION -> "L1"; PadSkin.XBOX -> "LB"; PadSkin.NINTENDO -> "L" }
        R1 -> when (skin) { PadSkin.PLAYSTATION -> "R1"; PadSkin.XBOX -> "RB"; PadSkin.NINTENDO -> "R" }
        L2 -> when (skin) { PadSkin.PLAYSTATION -> "L2"; PadSkin.XBOX -> "LT"; PadSkin.NINTENDO -> "ZL" }
        R2 -> when (skin) { PadSkin.PLAYSTATION -> "R2"; PadSkin.XBOX -> "RT"; PadSkin.NINTENDO -> "ZR" }
        L3 -> if (skin == PadSkin.PLAYSTATION) "L3" else "LS"
        R3 -> if (skin == PadSkin.PLAYSTATION) "R3" else "RS"
        SELECT -> when (skin) { PadSkin.PLAYSTATION -> "SELECT"; PadSkin.XBOX -> "VIEW"; PadSkin.NINTENDO -> "−" }
        START -> when (skin) { PadSkin.PLAYSTATION -> "START"; PadSkin.XBOX -> "MENU"; PadSkin.NINTENDO -> "+" }
        UP -> "↑"; RIGHT -> "→"; DOWN -> "↓"; LEFT -> "←"
        else -> "?"
    }
}
