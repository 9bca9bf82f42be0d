package com.calrelix.hiddenleaf.data

import android.content.Context
import org.json.JSONObject

/**
 * player_id is the caller's own identity and target_id the player whose role changes. The lobby is
 * parsed for the caller.
 */
suspend fun setLobbyRole(context: Context, server: String, code: String, targetId: String, role: String): OnlineAdvanced.CustomLobby {
    val (id) = OnlineAdvanced.identity(context)
    return OnlineAdvanced.parseLobby(OnlineAdvanced.postJson(server, "/v1/lobby/role", JSONObject().put("code", code).put("player_id", id).put("target_id", targetId).put("role", role)), id)
}
