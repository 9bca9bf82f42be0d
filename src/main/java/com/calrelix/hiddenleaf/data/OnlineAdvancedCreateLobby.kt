package com.calrelix.hiddenleaf.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun OnlineAdvanced.createLobby(
    context: Context,
    server: String,
    fp: String,
    name: String,
    maxPlayers: Int,
    allowSpectators: Boolean,
    inputMode: String
): OnlineAdvanced.CustomLobby = withContext(Dispatchers.IO) {
    val (playerId, _) = identity(context)
    // Player count is clamped to 2..8, so 12 is sent as 8; a name that cleans to empty is sent as
    // "Host".
    val body = JSONObject()
        .put("v", 1)
        .put("game", "un5")
        .put("fp", fp)
        .put("player_id", playerId)
        .put("name", Online.cleanName(name).ifEmpty { "Host" })
        .put("max_players", maxPlayers.coerceIn(2, 8))
        .put("allow_spectators", allowSpectators)
        .put("input_mode", inputMode)
    parseLobby(postJson(server, "/v1/lobby/create", body), playerId)
}
