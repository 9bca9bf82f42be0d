package com.calrelix.hiddenleaf.engine

import com.calrelix.hiddenleaf.touch.Macro

/**
 * Telas sobrepostas do painel flutuante.
 */
sealed interface MenuOverlay {
    /**
     * Holds the macro being edited. Equality follows the macro's own equals.
     */
    data class EditMacro(val macro: Macro) : MenuOverlay
    data object ProGuide : MenuOverlay
}
