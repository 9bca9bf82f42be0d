/*
 * Packs one macro, its index and menu context into a no-argument function object that runs
 * runGameMenuMacro when called.
 */
package com.calrelix.hiddenleaf.engine

import com.calrelix.hiddenleaf.touch.Macro
import com.calrelix.hiddenleaf.touch.TouchConfig

internal class GameMenuMacroAction(
    private val macro: Macro,
    private val index: Int,
    private val actions: GameMenuActions,
    private val config: TouchConfig,
    private val enabled: Boolean,
) : () -> Unit {
    /**
     * Each call forwards the same captured values unchanged.
     */
    override fun invoke() {
        runGameMenuMacro(macro, index, actions, config, enabled)
    }
}
