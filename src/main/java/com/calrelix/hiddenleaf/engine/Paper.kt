/*
 * Defines fixed Compose colours as constants that callers read straight from this single object.
 */
package com.calrelix.hiddenleaf.engine

import androidx.compose.ui.graphics.Color

/** Shared colour palette. */
object Paper {
    /**
     * Each value is 0xAARRGGBB; the leading FF alpha makes every colour here fully opaque.
     */
    val paper = Color(0xFFF5E6C4)
    val paperDark = Color(0xFFEAD3A0)
    val ink = Color(0xFF2E1C10)
    val inkDeep = Color(0xFF1C130C)
    val orange = Color(0xFFF28C1E)
    val red = Color(0xFFC9361F)
    val brown = Color(0xFF6B4A2E)
}
