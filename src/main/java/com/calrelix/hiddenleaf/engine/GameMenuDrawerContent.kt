/*
 * Renders the menu panel by passing layout flags to Drawer, picking the portrait flag and a
 * width-dependent second flag.
 */
package com.calrelix.hiddenleaf.engine

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** The menu panel: the drawer, in portrait or landscape form. */
@Composable
internal fun AnimatedVisibilityScope.GameMenuPanelContent(
    state: GameMenuState,
    actions: GameMenuActions,
    portrait: Boolean,
    boxScope: BoxWithConstraintsScope,
) {
    // The last argument is true whenever portrait holds; in landscape it is true only when
    // drawerWidth of the box's maximum width reaches 330 dp.
    Drawer(state, actions, portrait, portrait || drawerWidth(boxScope.maxWidth) >= 330.dp)
}
