package com.calrelix.hiddenleaf.data

import android.content.Context
import com.calrelix.hiddenleaf.ui.theme.ThemeMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The launcher's look: its theme and whether it takes the system's (Material You) colours. */
data class UiState(val theme: ThemeMode, val dynamicColor: Boolean)

/**
 * Keeps [UiState] in the "ui" preferences ("theme" = a [ThemeMode] name, "dynamic"), where the
 * in-game menu (engine.MenuLook) reads it too, with the same defaults.
 */
class UiPrefs(context: Context) {

    private val prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow(
        UiState(
            runCatching { ThemeMode.valueOf(prefs.getString("theme", null) ?: "DARK") }.getOrDefault(ThemeMode.DARK),
            prefs.getBoolean("dynamic", false),
        ),
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun setTheme(mode: ThemeMode) {
        prefs.edit().putString("theme", mode.name).apply()
        _state.value = _state.value.copy(theme = mode)
    }

    fun setDynamic(on: Boolean) {
        prefs.edit().putBoolean("dynamic", on).apply()
        _state.value = _state.value.copy(dynamicColor = on)
    }
}
