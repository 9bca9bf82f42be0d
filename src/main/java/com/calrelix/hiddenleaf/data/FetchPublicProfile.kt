/*
 * Fetches one player's public profile with a GET to a server that Online.isAllowedServer accepts,
 * then maps the JSON reply into a PublicPlayerProfile, filling a default for each absent field. It
 * returns null for a rejected server, a blank id, a status of 400 or above, or an exception raised
 * inside the try block.
 */
package com.calrelix.hiddenleaf.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

fun fetchPublicProfile(server: String, playerId: String): OnlineAdvanced.PublicPlayerProfile? {
    if (!Online.isAllowedServer(server) || playerId.isBlank()) return null
    val encoded = URLEncoder.encode(playerId, "UTF-8")
    // The current time in the query, together with useCaches off and the no-cache header, makes
    // each request URL distinct.
    val url = "$server/v1/player?id=$encoded&t=${System.currentTimeMillis()}"
    val conn = URL(url).openConnection() as HttpURLConnection
    return try {
        conn.requestMethod = "GET"
        conn.useCaches = false
        conn.connectTimeout = 6_000
        conn.readTimeout = 8_000
        conn.setRequestProperty("Cache-Control", "no-cache")
        conn.setRequestProperty("User-Agent", "HiddenLeaf-Android")
        val code = conn.responseCode
        // This early return still goes through the finally block, so the connection is closed.
        if (code >= 400) return null
        val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val json = org.json.JSONObject(text)
        // A reply without the flag counts as public, so mastery and avatar are still read.
        val isPublic = json.optBoolean("profile_public", true)
        // matches falls back to wins plus losses, so wins 3 and losses 2 with no matches key gives
        // 5.
        OnlineAdvanced.PublicPlayerProfile(
            playerId = json.optString("player_id", playerId),
            name = json.optString("name", "Ninja"),
            rank = json.optInt("rank", 1),
            points = json.optInt("points", 1000),
            tier = json.optString("tier", "Genin"),
            profilePublic = isPublic,
            wins = json.optInt("wins", 0),
            losses = json.optInt("losses", 0),
            matches = json.optInt("matches", json.optInt("wins", 0) + json.optInt("losses", 0)),
            streak = json.optInt("streak", 0),
            inputMode = json.optString("input_mode", "any"),
            favChar = json.optString("fav_char", "naruto"),
            favCharLvl = json.optInt("fav_char_lvl", 1),
            favCharXp = json.optInt("fav_char_xp", 0),
            // Mastery and avatar are only exposed for public profiles
            mastery = if (isPublic) OnlineAdvanced.parseMasteryJson(json.optJSONObject("char_mastery")) else emptyMap(),
            avatarB64 = if (isPublic) json.optString("avatar_b64", "") else ""
        )
    } catch (_: Exception) {
        null
    } finally {
        // Runs on every exit from the try, including the early null return and a parse failure.
        conn.disconnect()
    }
}
