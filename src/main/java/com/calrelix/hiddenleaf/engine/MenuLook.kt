package com.calrelix.hiddenleaf.engine

import android.content.Context
import com.calrelix.hiddenleaf.ui.theme.ThemeMode

/**
 * Tema escolhido pelo usuário, lido das SharedPreferences "ui" (chave
 * "theme" = nome de [ThemeMode], "dynamic" = cores do sistema). Em qualquer
 * falha de leitura volta ao padrão.
 */
data class MenuLook(
    val mode: ThemeMode = ThemeMode.DARK,
    val dynamic: Boolean = false,
) {
    companion object {
        fun of(context: Context): MenuLook = runCatching {
            val prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE)
            // An unknown stored name makes valueOf throw. Only the mode then falls back to DARK,
            // and the dynamic flag is still read.
            val mode = runCatching { ThemeMode.valueOf(prefs.getString("theme", "DARK")!!) }
                .getOrDefault(ThemeMode.DARK)
            MenuLook(mode, prefs.getBoolean("dynamic", false))
        }.getOrDefault(MenuLook())
    }
}
