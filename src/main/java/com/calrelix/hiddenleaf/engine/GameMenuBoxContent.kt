/*
 * Draws the in-game menu over the whole screen as a fading backdrop, a sliding panel and, stacked
 * above both, an optional modal overlay. The panel's placement comes from the measured size: a
 * bottom sheet in portrait, otherwise a left-hand drawer. The backdrop and panel follow
 * state.open, while the overlay shows whenever state.overlay is non-null, even if the menu is
 * closed. Every overlay closes by setting state.overlay to null, and a macro save first pushes the
 * new touch config through actions.touch.
 */
package com.calrelix.hiddenleaf.engine

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.calrelix.hiddenleaf.ui.screens.MacroEditorContent
import com.calrelix.hiddenleaf.ui.screens.ProGuideContent

/** Le panneau de menu adaptatif (selon le ratio de l'écran) et gère l'empilement des modales. */
internal class GameMenuBoxContent(
    private val state: GameMenuState,
    private val actions: GameMenuActions,
) {
    @Composable
    fun Content() {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The 5% margin makes square or near-square areas count as landscape; for example, 800
            // high by 780 wide gives 800 > 819, which is false, so it uses the drawer.
            val portrait = maxHeight > maxWidth * 1.05f
            AnimatedVisibility(
                visible = state.open,
                enter = fadeIn(tween(160)),
                exit = fadeOut(tween(160)),
            ) { GameMenuFadeContent(actions) }

            val panelModifier = if (portrait)
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.68f)
            else
                Modifier.align(Alignment.CenterStart).width(drawerWidth(maxWidth)).fillMaxHeight()
            // Portrait slides in from below by the panel's full height, and landscape from the
            // left by its full width (negative offset); the exit is 30 ms shorter than the entry.
            val enter = if (portrait) slideInVertically(tween(200)) { it } else slideInHorizontally(tween(200)) { -it }
            val exit = if (portrait) slideOutVertically(tween(170)) { it } else slideOutHorizontally(tween(170)) { -it }
            AnimatedVisibility(
                visible = state.open,
                modifier = panelModifier,
                enter = enter,
                exit = exit,
            ) { GameMenuPanelContent(state, actions, portrait, this@BoxWithConstraints) }

            // Drawn last so that it sits above the backdrop and panel.
            state.overlay?.let { ov ->
                Box(Modifier.fillMaxSize()) {
                    when (ov) {
                        is MenuOverlay.ProGuide -> ProGuideContent(state.touch) { state.overlay = null }
                        is MenuOverlay.EditMacro -> {
                            val touch = state.touch
                            // An existing macro keeps its position; a new id gets the next free
                            // slot, so with 3 macros it gets index 3.
                            val draftIndex = touch.macros.indexOfFirst { it.id == ov.macro.id }
                                .let { if (it >= 0) it else touch.macros.size }
                            // onSave replaces the macro with the same id in place, or appends it
                            // if the id is new. It builds on the touch value read above and then
                            // closes the overlay before any layout editing starts.
                            MacroEditorContent(
                                cfg = touch,
                                draft = ov.macro,
                                draftIndex = draftIndex,
                                onClose = { state.overlay = null },
                                onSave = { saved, startPlacing ->
                                    val newList = if (touch.macros.any { it.id == saved.id })
                                        touch.macros.map { if (it.id == saved.id) saved else it }
                                    else touch.macros + saved
                                    actions.touch(touch.copy(macros = newList))
                                    state.overlay = null
                                    if (startPlacing) actions.editLayout()
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
