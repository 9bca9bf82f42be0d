package com.calrelix.hiddenleaf.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Online-match preferences: the rendezvous/relay server, the player name, the peer's
 * input delay and the link options.
 */
class OnlinePrefs(context: Context) {

    /**
     * The same "online" file holds OnlineQuota's "quota_at" key, so new keys here must not reuse
     * that name.
     */
    private val prefs = context.getSharedPreferences("online", Context.MODE_PRIVATE)

    data class State(
        val server: String,
        val name: String,
        val delay: Int,
        val relay: Boolean,
        /** When on, the online-match screen also listens for a game on the local network. */
        val lan: Boolean = false,
        /** Which device the peer controls with; `"any"` by default. */
        val inputMode: String = "any",
    )

    // A missing server falls back to the default; a stored empty value is kept as it is.
    private fun read() = State(
        server = prefs.getString("server", null) ?: DEFAULT_SERVER,
        name = prefs.getString("name", null) ?: ("Ninja" + (10..99).random()),
        delay = prefs.getInt("delay", 0).coerceIn(0, 4),
        relay = prefs.getBoolean("relay", true),
        lan = prefs.getBoolean("lan", false),
        inputMode = prefs.getString("input_mode", null) ?: "any",
    )

    /**
     * read() runs once per instance; until set() stores a name, each new instance invents a
     * different random name.
     */
    private val _state = MutableStateFlow(read().also { Online.configuredServer = it.server })
    val state: StateFlow<State> = _state.asStateFlow()

    fun set(s: State) {
        // The flow changes at once, while apply() writes to disk later. Delay is not clamped here,
        // only on read.
        _state.value = s
        Online.configuredServer = s.server
        prefs.edit()
            .putString("server", s.server)
            .putString("name", s.name)
            .putInt("delay", s.delay)
            .putBoolean("relay", s.relay)
            .putBoolean("lan", s.lan)
            .putString("input_mode", s.inputMode)
            .apply()
    }

    companion object {
        // The default rendezvous/relay server.
        const val DEFAULT_SERVER = "https://rendezvous.example"
    }
}
