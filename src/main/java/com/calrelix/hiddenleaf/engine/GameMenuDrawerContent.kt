package com.calrelix.hiddenleaf.engine

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class GameMenuDrawerContent(
    private val state: GameMenuState,
    private val actions: GameMenuActions,
    private val portrait: Boolean,
    private val boxScope: BoxWithConstraintsScope,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // The last argument is always true in portrait; in landscape, only when
        // drawerWidth(maxWidth) reaches 330 dp.
        Drawer(state, actions, portrait, portrait || drawerWidth(boxScope.maxWidth) >= 330.dp)
    }
}
