/*
 * Uploads the local profile and per-character mastery to the server's /v1/profile endpoint on the
 * IO dispatcher. It then treats the response as authoritative. Returned mastery replaces the copy
 * in the online_ranked preferences, the returned public flag is saved, and a RankedProfile is
 * built from the response. Any missing field falls back to the value sent or to a fixed default.
 */
package com.calrelix.hiddenleaf.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun syncProfile(context: Context, server: String, name: String, inputMode: String, favChar: String, profilePublic: Boolean): OnlineAdvanced.RankedProfile {
        return withContext(Dispatchers.IO) {
            // The id and secret from identity go into the upload body.
            val (id, secret) = OnlineAdvanced.identity(context)

            val mastery = OnlineAdvanced.localMastery(context)
            // Each character maps to an object holding its xp, lvl and matches.
            val masteryJson = JSONObject()
            mastery.forEach { (character, state) ->
                masteryJson.put(
                    character,
                    JSONObject()
                        .put("xp", state.xp)
                        .put("lvl", state.lvl)
                        .put("matches", state.matches)
                )
            }

            val profileAvatar = OnlineAdvanced.encodeCustomAvatarBase64(context)
            // A name that cleans down to empty is sent as Ninja.
            val sentName = Online.cleanName(name).ifEmpty { "Ninja" }

            val response =
                OnlineAdvanced.postJson(
                    server,
                    "/v1/profile",
                    JSONObject()
                        .put("player_id", id)
                        .put("secret", secret)
                        .put("name", sentName)
                        .put("input_mode", inputMode)
                        .put("fav_char", favChar)
                        .put("profile_public", profilePublic)
                        .put("avatar_b64", profileAvatar)
                        .put("char_mastery", masteryJson),
                )

            // Mastery is read from the response's char_mastery object, not from the local values
            // just sent.
            val authoritativeMastery = OnlineAdvanced.parseMasteryJson(response.optJSONObject("char_mastery"))

            // Stored mastery is overwritten only when the server returned at least one character,
            // so an empty result keeps the local copy. apply writes in the background.
            if (authoritativeMastery.isNotEmpty()) {
                val stored = JSONObject()
                authoritativeMastery.forEach { (character, m) ->
                    stored.put(
                        character,
                        JSONObject().put("xp", m.xp).put("lvl", m.lvl).put("matches", m.matches)
                    )
                }
                context.getSharedPreferences("online_ranked", Context.MODE_PRIVATE).edit()
                    .putString("char_mastery", stored.toString())
                    .apply()
            }
            // The server's favourite character wins; the sent favChar is used only when the key is
            // absent.
            val favouriteCharacter = response.optString("fav_char", favChar)
            // Null when the favourite has no returned mastery, which makes level and xp fall back
            // to fav_char_lvl and fav_char_xp.
            val authoritativeChar = authoritativeMastery[favouriteCharacter]

            // The server's public flag is stored locally, falling back to the value sent.
            val serverPublicFlag = response.optBoolean("profile_public", profilePublic)
            OnlineAdvanced.saveProfilePublic(context, serverPublicFlag)

            // Absent fields default to 1000 points, zero wins, losses and streak, rank 1 and tier
            // Genin.
            OnlineAdvanced.RankedProfile(
                playerId = response.optString("player_id", id),
                name = response.optString("name", name),
                points = response.optInt("points", 1000),
                wins = response.optInt("wins"),
                losses = response.optInt("losses"),
                streak = response.optInt("streak"),
                rank = response.optInt("rank", 1),
                tier = response.optString("tier", "Genin"),
                favChar = favouriteCharacter,
                favCharLvl = authoritativeChar?.lvl ?: response.optInt("fav_char_lvl", 1),
                favCharXp = authoritativeChar?.xp ?: response.optInt("fav_char_xp"),
                mastery = authoritativeMastery,
                profilePublic = serverPublicFlag,
            )
        }
    }
