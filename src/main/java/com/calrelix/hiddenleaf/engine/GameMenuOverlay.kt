/*
 * Fills the whole area with black at 28% opacity and sends taps on that layer to actions.resume,
 * so the layer closes the menu when tapped.
 */
package com.calrelix.hiddenleaf.engine

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput

/** The menu's dimmed backdrop; a tap on it resumes the game. */
@Composable
internal fun AnimatedVisibilityScope.GameMenuFadeContent(actions: GameMenuActions) {
    // Keying pointerInput on Unit keeps one tap detector for the Box's whole life rather than
    // restarting it on recomposition.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.28f))
            .pointerInput(Unit) { detectTapGestures { actions.resume() } }
    )
}
