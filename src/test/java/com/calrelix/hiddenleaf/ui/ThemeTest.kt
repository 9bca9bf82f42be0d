/*
 * Checks HiddenLeafTheme's colour schemes by capturing MaterialTheme values from inside the
 * composition into local variables, then flipping mode and dynamic as Compose state and reading
 * the values again after each recomposition. Dark must give a dark background with light text and
 * light must give the reverse. Dark with dynamic on must take its primary from
 * dynamicDarkColorScheme instead of the fixed palette.
 */
package com.calrelix.hiddenleaf.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.calrelix.hiddenleaf.ui.theme.HiddenLeafTheme
import com.calrelix.hiddenleaf.ui.theme.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun darkAndLightModesGiveMatchingColours() {
        var mode by mutableStateOf(ThemeMode.DARK)
        var dynamic by mutableStateOf(false)
        var bg = Color.Unspecified
        var fg = Color.Unspecified
        var primary = Color.Unspecified
        var systemPrimary = Color.Unspecified
        rule.setContent {
            HiddenLeafTheme(mode, dynamic) {
                bg = MaterialTheme.colorScheme.background
                fg = MaterialTheme.colorScheme.onBackground
                primary = MaterialTheme.colorScheme.primary
                // Read on every composition, so it holds the system palette that the dynamic case
                // is compared against.
                systemPrimary = dynamicDarkColorScheme(LocalContext.current).primary
                // Text in the theme's own fonts.
                Text("Konoha", style = MaterialTheme.typography.headlineSmall)
                Text("Leaf", style = MaterialTheme.typography.bodyMedium)
            }
        }
        rule.onNodeWithText("Konoha").assertExists()
        // Luminance runs from 0 for black to 1 for white; the thresholds leave room for tinted
        // backgrounds and text.
        assertTrue(bg.luminance() < .2f && fg.luminance() > .6f)
        // Kept before the switch to light so the dynamic check can show that the primary really
        // changed.
        val fixedDark = primary
        mode = ThemeMode.LIGHT
        rule.waitForIdle()
        assertTrue(bg.luminance() > .8f && fg.luminance() < .2f)
        // Material You on request (API 35 here): the system's dark palette replaces the fixed one.
        mode = ThemeMode.DARK; dynamic = true
        rule.waitForIdle()
        assertEquals(systemPrimary, primary)
        assertTrue(systemPrimary != fixedDark)
    }
}
