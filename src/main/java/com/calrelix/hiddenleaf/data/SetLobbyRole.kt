package com.calrelix.hiddenleaf.data

import android.content.Context
import org.json.JSONObject

/**
 * player_id is the caller's own identity and target_id the player whose role changes. The lobby is
 * parsed for the caller.
 */
suspend fun setLobbyRole(context: Context, server: String, code: String, targetId: String, role: String): OnlineAdvanced.CustomLobby {
    // The member sends the caller's secret with it.
    return OnlineAdvanced.setLobbyRole(context, server, code, targetId, role)
}
