package com.calrelix.hiddenleaf.engine

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.calrelix.hiddenleaf.data.LobbyState
import com.calrelix.hiddenleaf.data.OnlineLobby

/** Builds its own ComposeView plus a stand-in lifecycle and saved-state owner. */
class OnlineMenuHost(
    context: Context,
    private val lobby: OnlineLobby,
    private val fp: String,
    private val close: () -> Unit,
    private val start: () -> Unit,
) : FrameLayout(context) {
    private val owner = Owner()
    private val page = mutableStateOf(OnlinePage.MAIN)
    private val compose = ComposeView(context).apply {
        // Keeping the page in Compose state lets each change recompose the menu. The menu's own
        // back action goes through back().
        setContent { OnlineMenu(lobby, fp, page.value, { page.value = it }, { back() }, start) }
    }

    init {
        setViewTreeLifecycleOwner(owner)
        setViewTreeSavedStateRegistryOwner(owner)
        addView(compose, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        isFocusable = true
    }

    fun focus() {
        if (!compose.hasFocus()) compose.requestFocus()
    }

    /** Installs this host's lifecycle and saved-state owner on every given root view. */
    fun installOwners(vararg roots: View) {
        // View tree owners are found by walking up parents, so roots outside this host need the
        // owners set directly.
        roots.forEach { root ->
            root.setViewTreeLifecycleOwner(owner)
            root.setViewTreeSavedStateRegistryOwner(owner)
        }
    }

    // Back while starting is ignored; a failed lobby is dismissed, any other non-idle lobby is
    // cancelled, and when idle the menu returns to the main page or closes.
    fun back() {
        when (val s = lobby.state.value) {
            is LobbyState.Starting -> Unit
            is LobbyState.Failed -> lobby.dismiss()
            LobbyState.Idle -> if (page.value != OnlinePage.MAIN) page.value = OnlinePage.MAIN else close()
            else -> lobby.cancel()
        }
    }

    /**
     * The ComposeView looks up these owners in its view tree to compose. This owner restores no
     * saved state and is held at RESUMED, never moved to a lower state.
     */
    private class Owner : LifecycleOwner, SavedStateRegistryOwner {
        private val registry = LifecycleRegistry(this)
        private val saved = SavedStateRegistryController.create(this)
        init {
            // Restore must run while the lifecycle is still INITIALIZED, so it comes before the
            // state is set.
            saved.performRestore(null)
            registry.currentState = Lifecycle.State.RESUMED
        }
        override val lifecycle: Lifecycle get() = registry
        override val savedStateRegistry: SavedStateRegistry get() = saved.savedStateRegistry
    }
}
