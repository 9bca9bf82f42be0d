package com.calrelix.hiddenleaf.ui.components

import androidx.compose.ui.graphics.Color

/**
 * One character of the roster: id as the game names it, shown name and title, and the colours the
 * drawn figure uses (cloak, trim, hair, headband). akatsuki adds the red clouds to the cloak.
 */
data class NinjaCharInfo(
    val id: String,
    val name: String,
    val title: String,
    val primary: Color,
    val secondary: Color,
    val hair: Color,
    val headband: Color,
    val akatsuki: Boolean = false,
)
