package com.calrelix.hiddenleaf.engine

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.compose.runtime.mutableIntStateOf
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

/**
 * Hosts the Graphics menu in its own [ComposeView].
 *
 * Setting changes are applied immediately via [onSetting]. Back returns from a
 * sub-page to page 0, or closes on page 0.
 */
@SuppressLint("ViewConstructor")
internal class GraphicsMenuHost(
    context: Context,
    initial: Map<String, Int>,
    private val rendererInUse: String,
    private val onSetting: (String, Int) -> Unit,
    private val close: () -> Unit,
) : FrameLayout(context) {

    // A self-contained lifecycle owner/savedstate so ComposeView can run in this view.
    private class Owner : LifecycleOwner, SavedStateRegistryOwner {
        private val registry = LifecycleRegistry(this)
        private val saved = SavedStateRegistryController.create(this)
        init {
            // Restores with no saved bundle before the lifecycle leaves its initial state, so the
            // registry is ready for the ComposeView.
            saved.performRestore(null)
            // Goes straight to RESUMED so composition runs at once; nothing in this class ever
            // lowers the state.
            registry.currentState = Lifecycle.State.RESUMED
        }
        override val lifecycle: Lifecycle get() = registry
        override val savedStateRegistry: SavedStateRegistry get() = saved.savedStateRegistry
    }

    private val owner = Owner()
    private val settingsState = mutableStateOf(initial)
    // Page state: 0 = main page
    private val page = mutableIntStateOf(0)

    private val compose = ComposeView(context).apply {
        setContent {
            // Each change is forwarded through onSetting first, then merged into the local map so
            // the menu shows the new value at once.
            GraphicsMenuContent(
                settings = settingsState.value,
                rendererInUse = rendererInUse,
                page = page.intValue,
                onPage = { page.intValue = it },
                onSet = { k, v -> onSetting(k, v); settingsState.value = settingsState.value + (k to v) },
                onBack = ::back,  // Route through back() which handles sub-page logic
            )
        }
    }

    init {
        // Attach the Compose owners to the host view so ComposeView can find
        // a lifecycle + saved-state registry.
        setViewTreeLifecycleOwner(owner)
        // Set on this host before the ComposeView is added, so the child finds both owners when it
        // searches up the view tree.
        setViewTreeSavedStateRegistryOwner(owner)
        addView(compose, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        isFocusable = true
    }

    /** Propagate the Compose owners to other root views. */
    fun installOwners(vararg roots: View) = roots.forEach {
        it.setViewTreeLifecycleOwner(owner)
        it.setViewTreeSavedStateRegistryOwner(owner)
    }

    /**
     * Skipped when the ComposeView already holds focus, so the focused element inside it is kept.
     */
    fun focus() { if (!compose.hasFocus()) compose.requestFocus() }

    /** Back: sub-page → main page, main page → close. */
    fun back() {
        // A sub-page only returns to page 0; close runs only from page 0.
        if (page.intValue != 0) page.intValue = 0
        else close()
    }
}
