package com.calrelix.hiddenleaf.data

import android.content.Context
import org.json.JSONObject

suspend fun leaveLobby(context: Context, server: String, code: String): Result<JSONObject> {
    val (id) = OnlineAdvanced.identity(context)
    // A failed request comes back as a failed Result instead of throwing.
    return runCatching {
        OnlineAdvanced.postJson(server, "/v1/lobby/leave", JSONObject().put("code", code).put("player_id", id))
    }
}
