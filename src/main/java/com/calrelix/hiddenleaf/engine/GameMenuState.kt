package com.calrelix.hiddenleaf.engine

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calrelix.hiddenleaf.touch.PadMap
import com.calrelix.hiddenleaf.touch.PadScene
import com.calrelix.hiddenleaf.touch.TouchConfig

/**
 * All mutable, observable state for the overlay menu.
 */
class GameMenuState(
    engine: Map<String, Int> = emptyMap(),
    touch: TouchConfig = TouchConfig(),
    padMap: PadMap = PadMap(),
    val online: Boolean = false,
    /** Maximum refresh rate (fps). */
    val maxRefresh: Float = 60f,
    /** Active renderer name shown in Graphics. */
    val rendererInUse: String = "Vulkan",
) {
    // ---- theme -----------------------------------------------------------
    var look by mutableStateOf(MenuLook())

    // ---- visibility / navigation ----------------------------------------
    /** True while the menu is shown. */
    var open by mutableStateOf(false)
    /**
     * Holds one of the TAB_* indices, always in 0 until TAB_COUNT when changed through nextTab.
     */
    var tab by mutableIntStateOf(TAB_GAME)

    // ---- data -------------------------------------------------------------
    var engine by mutableStateOf(engine)
    /** Currently active touch config. */
    var touch by mutableStateOf(touch)
    var padMap by mutableStateOf(padMap)

    /** Which binding row is capturing the next physical input (gamepad). */
    var capture by mutableStateOf<Int?>(null)

    // ---- overlays ---------------------------------------------------------
    var overlay by mutableStateOf<MenuOverlay?>(null)
    var confirmQuit by mutableStateOf(false)

    /** Names of detected controllers. */
    var controllers by mutableStateOf(emptyList<String>())

    /** Which pad scene the help diagram is showing. */
    var helpScene by mutableStateOf(PadScene.FIGHT)

    /** Whether on-screen focus navigation by a controller is active. */
    var padNav by mutableStateOf(false)

    /** Bumped on tab switch so focus is re-primed onto the new tab. */
    var focusTick by mutableIntStateOf(0)

    /** Per-tab scroll state (persisted across recompositions). */
    val scrolls: List<ScrollState> = List(TAB_COUNT) { ScrollState(0) }

    // ---- helpers ---------------------------------------------------------
    fun get(key: String, def: Int): Int = engine[key] ?: def

    /**
     * Consume one back action for whatever overlay is currently open.
     * Returns true if something was closed.
     */
    fun back(): Boolean = when {
        // Closes only the innermost layer per call, in this order: input capture, then overlay,
        // then the quit prompt.
        capture != null -> { capture = null; true }
        overlay != null -> { overlay = null; true }
        confirmQuit -> { confirmQuit = false; true }
        else -> false
    }

    /** Move to an adjacent tab with wraparound. No-op while an overlay is open. */
    fun nextTab(step: Int) {
        if (overlay != null) return // tabs are locked while configuring
        // A pending capture or quit prompt belongs to the old tab, so both are dropped before
        // switching.
        capture = null; confirmQuit = false
        // Adding TAB_COUNT keeps the result non-negative when stepping back: tab 0 with step -1
        // gives (0 - 1 + 5) % 5 = 4. This holds only for step >= -TAB_COUNT.
        tab = (tab + step + TAB_COUNT) % TAB_COUNT
        focusTick++ // re-prime focus onto the newly-active tab
    }

    companion object {
        const val TAB_GAME = 0
        const val TAB_GRAPHICS = 1
        const val TAB_PAD = 2
        const val TAB_TOUCH = 3
        const val TAB_HELP = 4

        /**
         * Must equal the number of TAB_* constants; it sizes scrolls and sets the wraparound in
         * nextTab.
         */
        const val TAB_COUNT = 5
    }
}
