package com.calrelix.hiddenleaf.engine

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.calrelix.hiddenleaf.data.Online
import com.calrelix.hiddenleaf.data.OnlineAdvanced
import com.calrelix.hiddenleaf.data.OnlinePrefs
import java.util.concurrent.CancellationException

/** Creates a custom lobby; on failure the error message is stored instead. */
internal suspend fun createCustomLobby(
    context: Context,
    fp: String,
    cfg: State<OnlinePrefs.State>,
    maxPerPlatoon: MutableState<Int>,
    current: MutableState<OnlineAdvanced.CustomLobby?>,
    error: MutableState<String?>,
) {
    try {
        val server = Online.cleanServer(cfg.value.server)
        val lobby = OnlineAdvanced.createLobby(
            context, server, cfg.value.name, fp, maxPerPlatoon.value, true,
            Online.effectiveInputMode(cfg.value.inputMode),
        )
        // Current is replaced only after createLobby returns. A failure leaves the previous value
        // in place.
        current.value = lobby
    } catch (c: CancellationException) {
        // A cancelled caller ends cancelled; it is no lobby error.
        throw c
    } catch (e: Throwable) {
        // The stored error is null when the thrown exception carries no message.
        error.value = e.message
    }
}
