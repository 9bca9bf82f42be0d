/*
 * Turns a MenuLook into the menu's theme. When dynamic color is requested and the device allows
 * it, the scheme comes from the system; otherwise the fixed PaperLight or InkDark palette is used,
 * chosen by whether the mode is dark. A matching MenuExtras set is built from the same decision.
 * The scheme goes to MaterialTheme together with leafShapes and leafTypography. The extras and
 * onSurface as the default content color are then provided to the content.
 */
package com.calrelix.hiddenleaf.engine

import android.os.Build
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.calrelix.hiddenleaf.ui.theme.isDark
import com.calrelix.hiddenleaf.ui.theme.leafShapes
import com.calrelix.hiddenleaf.ui.theme.leafTypography

/**
 * Fallback for code that reads LocalMenuExtras outside any MenuTheme. As a static local, a new
 * provided value recomposes the whole subtree below the provider.
 */
val LocalMenuExtras = staticCompositionLocalOf {
    MenuExtras(Paper.orange, Paper.red, Paper.ink, Paper.ink, Paper.ink)
}

// Esquema claro do menu; o que não é definido aqui fica no padrão do Material.
private val PaperLight = lightColorScheme(
    primary = Color(0xFFB04700),
    onPrimary = Color.White,
    primaryContainer = Paper.orange,
    onPrimaryContainer = Paper.ink,
    secondary = Paper.red,
    onSecondary = Paper.paper,
    secondaryContainer = Color(0xFFF3C9A8),
    onSecondaryContainer = Paper.ink,
    tertiary = Color(0xFF1E7A37),
    onTertiary = Color.White,
    background = Paper.paper,
    onBackground = Paper.ink,
    surface = Paper.paper,
    onSurface = Paper.ink,
    surfaceVariant = Paper.paperDark,
    onSurfaceVariant = Paper.brown,
    error = Color(0xFFB3261E),
    outline = Color(0xFFB89868),
    outlineVariant = Color(0xFFD8BF8F),
    surfaceContainerLowest = Color(0xFFFBF1DC),
    surfaceContainerLow = Color(0xFFF0DDB4),
    surfaceContainer = Paper.paperDark,
    surfaceContainerHigh = Color(0xFFE2C78E),
    surfaceContainerHighest = Color(0xFFD9BB7E),
)

// Esquema escuro do menu; o que não é definido aqui fica no padrão do Material.
private val InkDark = darkColorScheme(
    primary = Color(0xFFFF9A4D),
    onPrimary = Color(0xFF3A1600),
    primaryContainer = Paper.orange,
    onPrimaryContainer = Paper.ink,
    secondary = Color(0xFFE0583F),
    onSecondary = Paper.paper,
    secondaryContainer = Color(0xFF5A2414),
    onSecondaryContainer = Paper.paper,
    tertiary = Color(0xFF7FDB8F),
    onTertiary = Color(0xFF00391A),
    background = Paper.inkDeep,
    onBackground = Paper.paper,
    surface = Paper.inkDeep,
    onSurface = Paper.paper,
    surfaceVariant = Color(0xFF3A2616),
    onSurfaceVariant = Color(0xFFCDB48C),
    error = Color(0xFFFF8A80),
    outline = Color(0xFF8A6A48),
    outlineVariant = Color(0xFF4E3620),
    surfaceContainerLowest = Color(0xFF140D08),
    surfaceContainerLow = Color(0xFF22170E),
    surfaceContainer = Paper.ink,
    surfaceContainerHigh = Color(0xFF3A2616),
    surfaceContainerHighest = Color(0xFF46301C),
)

/** Tema do menu conforme [MenuLook] (claro/escuro/sistema, Material You). */
@Composable
fun MenuTheme(look: MenuLook, content: @Composable () -> Unit) {
    // One darkness flag picks both the fixed palette and, in dynamic mode, the light or dark
    // system variant.
    val dark = look.mode.isDark()
    val ctx = LocalContext.current
    // The dynamic color scheme functions need Android 12 (API 31, S). On older devices a stored
    // dynamic=true is ignored and the fixed palettes apply.
    val dyn = look.dynamic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    // Branch order matters. For example, dynamic=true with a dark mode on API 30 gives dyn=false,
    // so the third branch returns InkDark.
    val scheme = when {
        dyn && dark -> dynamicDarkColorScheme(ctx)
        dyn -> dynamicLightColorScheme(ctx)
        dark -> InkDark
        else -> PaperLight
    }
    // Extras casados com o esquema escolhido.
    val extras = when {
        // In dynamic mode the extras are taken from the generated scheme so they follow system
        // colors. In fixed mode only the fourth value changes with darkness, switching from ink to
        // paper when dark.
        dyn -> MenuExtras(
            scheme.primaryContainer,
            scheme.tertiaryContainer,
            scheme.onPrimaryContainer,
            scheme.onSurface,
            scheme.onSurface,
        )
        else -> MenuExtras(
            Paper.orange,
            Paper.red,
            Paper.ink,
            if (dark) Paper.paper else Paper.ink,
            Paper.ink,
        )
    }
    MaterialTheme(
        colorScheme = scheme,
        shapes = leafShapes,
        typography = leafTypography,
    ) {
        // onSurface as the content color keeps uncolored text legible on the scheme's surface in
        // every branch.
        CompositionLocalProvider(
            LocalContentColor provides scheme.onSurface,
            LocalMenuExtras provides extras,
            content = content,
        )
    }
}
