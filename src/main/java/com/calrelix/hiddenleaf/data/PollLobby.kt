/*
 * Reads the current lobby state by posting the code and the caller's id, with no secret, and
 * parses the reply for that id.
 */
package com.calrelix.hiddenleaf.data

import android.content.Context
import org.json.JSONObject

suspend fun pollLobby(context: Context, code: String, activeRoom: String?, server: String): OnlineAdvanced.CustomLobby {
    val (id) = OnlineAdvanced.identity(context)
    val body = JSONObject()
        .put("code", code)
        .put("player_id", id)
    // active_room is sent only when it is non-null and non-empty.
    if (!activeRoom.isNullOrEmpty()) body.put("active_room", activeRoom)
    return OnlineAdvanced.parseLobby(OnlineAdvanced.postJson(server, "/v1/lobby/state", body), id)
}
