package com.calrelix.hiddenleaf.data

import android.content.Context
import org.json.JSONObject

suspend fun leaveLobby(context: Context, server: String, code: String): Result<JSONObject> {
    // The member sends the caller's secret; a failed request comes back as a failed Result
    // instead of throwing.
    return OnlineAdvanced.leaveLobby(context, server, code)
}
