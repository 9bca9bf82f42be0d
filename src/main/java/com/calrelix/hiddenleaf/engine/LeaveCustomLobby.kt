package com.calrelix.hiddenleaf.engine

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calrelix.hiddenleaf.data.Online
import com.calrelix.hiddenleaf.data.OnlineAdvanced
import com.calrelix.hiddenleaf.data.OnlinePrefs

/** Leaves the given custom lobby on the configured server and clears the current lobby. */
internal suspend fun leaveCustomLobby(
    context: Context,
    cur: OnlineAdvanced.CustomLobby,
    cfg: State<OnlinePrefs.State>,
    current: MutableState<OnlineAdvanced.CustomLobby?>,
) {
    // The server address is cleaned the same way as when the lobby is created.
    val server = Online.cleanServer(cfg.value.server)
    OnlineAdvanced.leaveLobby(context, server, cur.code)
    // Current is cleared only after leaveLobby returns. If the call throws, the lobby stays set.
    current.value = null
}
