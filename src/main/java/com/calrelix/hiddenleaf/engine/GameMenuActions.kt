package com.calrelix.hiddenleaf.engine

import com.calrelix.hiddenleaf.touch.PadMap
import com.calrelix.hiddenleaf.touch.TouchConfig

/** Akce volané z in-game menu. */
interface GameMenuActions {
    /**
     * Only openGraphicsMenu and openOnlineMenu have a default; implementers must supply every other action.
     */
    fun resume()
    /** Upravit rozložení dotykového overlaye. */
    fun editLayout()
    fun touch(c: TouchConfig)
    fun padMap(m: PadMap)
    /** Změna nastavení za běhu. */
    fun setting(key: String, value: Int)
    /** Otevřít grafické menu. Výchozí: nic. */
    fun openGraphicsMenu() {}
    /** Open the online menu over the game. Default: nothing. */
    fun openOnlineMenu() {}
    /** Ukončit hru. */
    fun quit()
}
