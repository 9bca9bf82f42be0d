package com.calrelix.hiddenleaf.data

import android.content.Context
import org.json.JSONObject

/**
 * Unlike the lobby calls this is not suspend; it returns the delegate's JSON, or an empty object when
 * the report failed.
 */
fun reportRanked(
    context: Context,
    server: String,
    matchId: String,
    opponentId: String,
    role: String,
    winner: String,
    charId: String,
    peerDisconnected: Boolean
): JSONObject = OnlineAdvanced.reportRankedBlocking(context, server, matchId, opponentId, role, winner, charId, peerDisconnected)
    ?: JSONObject()
