/*
 * Fetches ranked players from the given server with an HTTP GET on the IO dispatcher and maps the
 * JSON "entries" array into LeaderboardEntry objects; any refusal, error status, missing array or
 * exception yields an empty list instead.
 */
package com.calrelix.hiddenleaf.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Fetches /v1/leaderboard entries; returns an empty list on failure. */
internal suspend fun OnlineAdvanced.fetchLeaderboard(
    server: String,
    limit: Int,
    mode: String,
): List<OnlineAdvanced.LeaderboardEntry> = withContext(Dispatchers.IO) {
    if (!Online.isAllowedServer(server)) return@withContext emptyList()
    // The current time in the t parameter makes each URL unique, which, with useCaches off and the
    // no-cache header, keeps caches from answering.
    val nonce = System.currentTimeMillis()
    val encodedMode = URLEncoder.encode(mode, "UTF-8")
    val url = "${server}/v1/leaderboard?limit=$limit&mode=$encodedMode&t=$nonce"
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.apply {
            requestMethod = "GET"
            useCaches = false
            connectTimeout = 6000
            readTimeout = 8000
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("User-Agent", "HiddenLeaf-Android")
        }
        // Statuses of 400 and above give an empty list.
        if (connection.responseCode >= 400) return@withContext emptyList()
        val body = connection.inputStream.bufferedReader().use { it.readText() }
        // A body that is not JSON throws and the catch below returns an empty list.
        val arr = JSONObject(body).optJSONArray("entries") ?: return@withContext emptyList()
        (0 until arr.length()).map { i ->
            val e = arr.getJSONObject(i)
            // Missing fields take defaults; rank falls back to position, so a third entry without
            // "rank" gets 3.
            OnlineAdvanced.LeaderboardEntry(
                rank = e.optInt("rank", i + 1),
                playerId = e.optString("player_id"),
                name = e.optString("name"),
                points = e.optInt("points", 1000),
                wins = e.optInt("wins", 0),
                losses = e.optInt("losses", 0),
                streak = e.optInt("streak", 0),
                inputMode = e.optString("input_mode", "any"),
                tier = e.optString("tier", "Genin"),
                favChar = e.optString("fav_char", "naruto"),
                favCharLvl = e.optInt("fav_char_lvl", 1),
                profilePublic = e.optBoolean("profile_public", true),
                avatarB64 = e.optString("avatar_b64", ""),
            )
        }
    } catch (_: Exception) {
        emptyList()
    } finally {
        connection.disconnect()
    }
}
