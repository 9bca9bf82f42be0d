package com.calrelix.hiddenleaf.engine

import android.content.Context
import android.view.View
import android.widget.FrameLayout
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
 * Vrstva in-game menu: ComposeView s [GameMenu] a vlastním lifecycle / saved-state ownerem.
 * Ve výchozím stavu je skrytá.
 */
class GameMenuHost(context: Context, val state: GameMenuState, actions: GameMenuActions) :
    FrameLayout(context) {

    private val owner = MenuOwner()
    private val compose = ComposeView(context)

    /**
     * Skipped if the menu was reopened during the close delay, so it stays visible.
     */
    private val hideLater = Runnable { if (!state.open) visibility = View.GONE }

    init {
        compose.setContent { GameMenu(state, actions) }
        // Owners are set on this layout so the child ComposeView finds them through the view tree.
        setViewTreeLifecycleOwner(owner)
        setViewTreeSavedStateRegistryOwner(owner)
        addView(compose, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        visibility = GONE
    }

    /** Nastaví owners i na další kořenová view, aby v nich fungoval Compose. */
    fun installOwners(vararg roots: View) {
        for (view in roots) {
            view.setViewTreeLifecycleOwner(owner)
            view.setViewTreeSavedStateRegistryOwner(owner)
        }
    }

    /** Zobrazí menu a předá mu focus; `focusTick` znovu vyvolá počáteční focus. */
    fun show(byPad: Boolean) {
        // Cancels a hide still pending from a recent hide().
        removeCallbacks(hideLater)
        visibility = VISIBLE
        state.padNav = byPad
        state.open = true
        state.focusTick++
        compose.requestFocus()
    }

    /** Zavře menu a vynuluje jeho překryvy; samotné view se skryje až po animaci zavření. */
    fun hide() {
        state.open = false
        state.capture = null
        state.overlay = null
        state.confirmQuit = false
        // The 230 ms delay lets the closing animation play before the view goes.
        postDelayed(hideLater, 230)
    }

    /** Dočasně ustoupí stranou bez zavření menu. */
    fun stepAside() {
        // The menu stays open: isOpen remains true while isShowing turns false.
        state.capture = null
        visibility = GONE
    }

    /** Znovu ukáže menu po [stepAside] a vrátí mu focus. */
    fun comeBack() {
        visibility = VISIBLE
        state.focusTick++
        compose.requestFocus()
    }

    /** Znovu získá focus, pokud ho ComposeView nemá. */
    fun ensureFocus() {
        if (!compose.hasFocus()) compose.requestFocus()
    }

    val isOpen: Boolean get() = state.open
    val isShowing: Boolean get() = state.open && visibility == VISIBLE

    /** LifecycleOwner + SavedStateRegistryOwner pro ComposeView menu. */
    private class MenuOwner : LifecycleOwner, SavedStateRegistryOwner {
        private val registry = LifecycleRegistry(this)
        private val saved = SavedStateRegistryController.create(this)
        init {
            // Restore must run while the lifecycle is still INITIALIZED, so it precedes the state
            // change.
            saved.performRestore(null)
            // Set to RESUMED at once and never lowered, so the menu's Compose content is always
            // active.
            registry.currentState = Lifecycle.State.RESUMED
        }
        override val lifecycle: Lifecycle get() = registry
        override val savedStateRegistry: SavedStateRegistry get() = saved.savedStateRegistry
    }
}
