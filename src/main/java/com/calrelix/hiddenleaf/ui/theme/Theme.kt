/*
 * Builds the launcher's Material 3 theme from two font families, a typography, a shape set and two
 * fixed colour schemes. HiddenLeafTheme turns a ThemeMode into dark or light and picks a colour
 * scheme. It then passes that scheme, together with the shared shapes and typography, to
 * MaterialTheme for everything composed inside it. Only the colour scheme changes between calls;
 * fonts, type sizes and corner radii are the same in every mode.
 */
package com.calrelix.hiddenleaf.ui.theme

import android.os.Build
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calrelix.hiddenleaf.R

/** Body face (Kanit in four weights) and the brush face used for headings. */
val Kanit = FontFamily(
    Font(R.font.kanit_regular, FontWeight.Normal),
    Font(R.font.kanit_medium, FontWeight.Medium),
    Font(R.font.kanit_semibold, FontWeight.SemiBold),
    Font(R.font.kanit_bold, FontWeight.Bold),
)
/**
 * The heading family has one font file declared with no weight, so every style copied onto it
 * below draws from that single file.
 */
val Shojumaru = FontFamily(Font(R.font.shojumaru_regular))

/**
 * Material's default type scale is the template. Each style below is copied from it, so sizes,
 * line heights and letter spacing stay the defaults, and only the family changes, plus the weight
 * for titles and labels.
 */
private val base = Typography()

/** Material's sizes; display and headline styles in the brush face, the rest in Kanit. */
val leafTypography = Typography(
    displayLarge = base.displayLarge.copy(fontFamily = Shojumaru),
    displayMedium = base.displayMedium.copy(fontFamily = Shojumaru),
    displaySmall = base.displaySmall.copy(fontFamily = Shojumaru),
    headlineLarge = base.headlineLarge.copy(fontFamily = Shojumaru),
    headlineMedium = base.headlineMedium.copy(fontFamily = Shojumaru),
    headlineSmall = base.headlineSmall.copy(fontFamily = Shojumaru),
    titleLarge = base.titleLarge.copy(fontFamily = Kanit, fontWeight = FontWeight.SemiBold),
    titleMedium = base.titleMedium.copy(fontFamily = Kanit, fontWeight = FontWeight.Medium),
    titleSmall = base.titleSmall.copy(fontFamily = Kanit, fontWeight = FontWeight.Medium),
    bodyLarge = base.bodyLarge.copy(fontFamily = Kanit),
    bodyMedium = base.bodyMedium.copy(fontFamily = Kanit),
    bodySmall = base.bodySmall.copy(fontFamily = Kanit),
    labelLarge = base.labelLarge.copy(fontFamily = Kanit, fontWeight = FontWeight.Medium),
    labelMedium = base.labelMedium.copy(fontFamily = Kanit, fontWeight = FontWeight.Medium),
    labelSmall = base.labelSmall.copy(fontFamily = Kanit, fontWeight = FontWeight.Medium),
)

/**
 * The corner radii grow with the slot, from 6 dp for extraSmall up to 28 dp for extraLarge. A
 * component takes the radius of the slot Material assigns to it.
 */
val leafShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

// Night: orange chakra on the night sky of the window background.
private val LeafDark = darkColorScheme(
    primary = Konoha.narutoOrange,
    onPrimary = Konoha.narutoBlack,
    primaryContainer = Konoha.narutoOrangeDeep,
    onPrimaryContainer = Color.White,
    secondary = Konoha.leeGreenLight,
    onSecondary = Color(0xFF00391A),
    secondaryContainer = Konoha.leeGreenDeep,
    onSecondaryContainer = Color(0xFFD7F5DC),
    tertiary = Konoha.chakraAmber,
    onTertiary = Konoha.narutoBlack,
    background = Konoha.night,
    onBackground = Color(0xFFECE6DD),
    surface = Konoha.night,
    onSurface = Color(0xFFECE6DD),
    surfaceVariant = Color(0xFF2A3040),
    onSurfaceVariant = Color(0xFFBFC3D0),
    error = Color(0xFFFF8A80),
    outline = Color(0xFF6E7487),
    outlineVariant = Color(0xFF3A4052),
    surfaceContainerLowest = Color(0xFF0B0D13),
    surfaceContainerLow = Color(0xFF171B25),
    surfaceContainer = Konoha.nightHigh,
    surfaceContainerHigh = Color(0xFF272C3A),
    surfaceContainerHighest = Color(0xFF313748),
)

// Day: scroll paper with deep orange ink.
private val LeafLight = lightColorScheme(
    primary = Color(0xFFB04700),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFD8C0),
    onPrimaryContainer = Color(0xFF3A1600),
    secondary = Color(0xFF1E7A37),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFC8EFCF),
    onSecondaryContainer = Color(0xFF00391A),
    tertiary = Color(0xFF8A5A00),
    onTertiary = Color.White,
    background = Color(0xFFFFF8EE),
    onBackground = Color(0xFF221A12),
    surface = Color(0xFFFFF8EE),
    onSurface = Color(0xFF221A12),
    surfaceVariant = Color(0xFFF0E2CC),
    onSurfaceVariant = Color(0xFF5A4838),
    error = Color(0xFFB3261E),
    outline = Color(0xFF9A8670),
    outlineVariant = Color(0xFFD9C7AC),
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFFCF1E1),
    surfaceContainer = Konoha.scrollCream,
    surfaceContainerHigh = Color(0xFFEBD8B6),
    surfaceContainerHighest = Color(0xFFE3CEA8),
)

/** The launcher's theme: light, dark or the system's choice; Material You colours on API 31+ when asked. */
@Composable
fun HiddenLeafTheme(
    theme: ThemeMode = ThemeMode.SYSTEM,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Dark is resolved once and feeds both branches below. For SYSTEM it follows
    // isSystemInDarkTheme, so the same call can give different schemes as the device setting
    // changes.
    val dark = theme.isDark()
    // The context is read only by the dynamic scheme builders, which take their colours from the
    // system.
    val ctx = LocalContext.current
    val scheme = when {
        // The branch order matters. Dynamic colour wins only when it is requested and the device
        // runs API 31 (S) or later. Below that the flag is ignored, so dynamicColor = true with
        // DARK on API 30 still gives LeafDark.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
        // Without dynamic colour, dark chooses the fixed night scheme and light chooses the
        // scroll-paper scheme.
        dark -> LeafDark
        else -> LeafLight
    }
    // Shapes and typography are passed unchanged in every branch; only colorScheme differs between
    // modes.
    MaterialTheme(
        colorScheme = scheme,
        shapes = leafShapes,
        typography = leafTypography,
        content = content,
    )
}
