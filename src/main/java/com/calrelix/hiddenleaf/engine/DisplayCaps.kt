package com.calrelix.hiddenleaf.engine

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display

/**
 * Skutečné schopnosti displeje telefonu, zjištěné přímo od Androidu.
 */
object DisplayCaps {

    /** Nejvyšší obnovovací frekvence, kterou panel zná. */
    fun maxRefresh(context: Context): Float {
        // With no DisplayManager or default display, a plain 60 Hz panel is assumed.
        val display = context.getSystemService(DisplayManager::class.java)
            ?.getDisplay(Display.DEFAULT_DISPLAY) ?: return 60f
        @Suppress("DEPRECATION")
        val fromModes = display.supportedModes.maxOfOrNull { it.refreshRate }
        @Suppress("DEPRECATION")
        return fromModes ?: display.refreshRate
    }

    /** Zvládne panel vysokou frekvenci? Ano, pokud umí alespoň 100 Hz. */
    fun offers120(context: Context): Boolean = maxRefresh(context) >= 100f
}
