package com.calrelix.hiddenleaf.engine

import androidx.compose.ui.graphics.Color

/**
 * Extra palette colours for the overlay menu.
 */
data class MenuExtras(
    val bandStart: Color,
    val bandEnd: Color,
    val onBand: Color,   // text/icon colour on the band
    val focus: Color,    // focus highlight
    val coinInk: Color,
)
