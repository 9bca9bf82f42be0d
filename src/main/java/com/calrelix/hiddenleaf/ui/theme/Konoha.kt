package com.calrelix.hiddenleaf.ui.theme

import androidx.compose.ui.graphics.Color

/** The village palette: fixed accents shared by the launcher's screens and drawings. */
object Konoha {
    val narutoOrange = Color(0xFFFF7A1A)
    val narutoOrangeDeep = Color(0xFFE0560B)
    val narutoBlack = Color(0xFF1A1A22)
    val chakraAmber = Color(0xFFFFB300)
    val chakraBlue = Color(0xFF3D8BFF)
    val leeGreen = Color(0xFF2E9D4A)
    val leeGreenLight = Color(0xFF7FDB8F)
    val leeGreenDeep = Color(0xFF1B5E20)
    val sasukeBlue = Color(0xFF283593)
    val sasukeBlueLight = Color(0xFF7986CB)
    val sasukePurple = Color(0xFF5E35B1)
    val sharinganRed = Color(0xFFD32F2F)
    val scrollCream = Color(0xFFF3E2C0)
    val wood = Color(0xFF8D5A2B)
    val woodDark = Color(0xFF4A2C14)
    val woodLight = Color(0xFFB98150)
    val headbandSteel = Color(0xFFB0BEC5)
    val leaf = Color(0xFF43A047)
    val leafLight = Color(0xFF9CCC65)
    /** Same value as the window background, res color "night". */
    val night = Color(0xFF11141C)
    val nightHigh = Color(0xFF1E2330)
}
