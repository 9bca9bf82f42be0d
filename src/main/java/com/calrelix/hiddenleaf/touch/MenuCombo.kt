package com.calrelix.hiddenleaf.touch

import android.view.KeyEvent

/** Combinaison de touches ouvrant le menu. */
enum class MenuCombo(val keys: Set<Int> /* KeyEvent.KEYCODE_* */) {
    SELECT_START(setOf(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START)),
    L3_R3(setOf(KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR)),
    /**
     * OFF has an empty key set, while each other combo lists two keycodes.
     */
    OFF(emptySet())
}
