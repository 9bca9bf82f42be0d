package com.calrelix.hiddenleaf.touch

/** Combinaison de touches ouvrant le menu. */
enum class MenuCombo(val keys: Set<Int> /* KeyEvent.KEYCODE_* */) {
    SELECT_START(setOf(109, 108)), // BUTTON_SELECT(109) + BUTTON_START(108)
    L3_R3(setOf(106, 107)), // BUTTON_THUMBL(106) + BUTTON_THUMBR(107)
    /**
     * OFF has an empty key set, while each other combo lists two keycodes.
     */
    OFF(emptySet())
}
