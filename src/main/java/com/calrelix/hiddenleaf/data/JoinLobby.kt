/*
 * Joins a lobby by posting the caller's stored id and secret together with the code, name and
 * input mode, then parses the reply as a lobby seen from that id.
 */
package com.calrelix.hiddenleaf.data

import android.content.Context
import org.json.JSONObject

suspend fun joinLobby(context: Context, server: String, fp: String, code: String, name: String, inputMode: String, spectator: Boolean): OnlineAdvanced.CustomLobby {
    val (id, secret) = OnlineAdvanced.identity(context)
    // Only the digits of the code are sent, so "12-34" becomes "1234", and a name that cleans to
    // empty is sent as "Ninja".
    val body = JSONObject()
        .put("v", Online.NET_VERSION)
        .put("game", Online.GAME)
        .put("fp", fp)
        .put("code", code.filter { it.isDigit() })
        .put("player_id", id)
        .put("secret", secret)
        .put("name", Online.cleanName(name).ifEmpty { "Ninja" })
        .put("input_mode", inputMode)
        .put("spectator", spectator)
    return OnlineAdvanced.parseLobby(OnlineAdvanced.postJson(server, "/v1/lobby/join", body), id)
}
