/*
 * Keeps a per-install ranked identity and per-character progress in the private preferences file
 * "online_ranked", and sends them to the game server's /v1 endpoints for profiles, ranked reports
 * and private lobbies. identity() creates and persists the player id and secret once. Every
 * request built here sends them, and postJson turns each transport, status or server error into
 * Online.Failure. The lobby calls let that failure propagate, leaveLobby wraps it in a Result, and
 * the ranked reports swallow it. Mastery lives as one JSON string that localMastery reads and
 * recordLocalCharFight rewrites whole. A custom avatar is saved once as a 192px PNG, then
 * re-encoded as a small base64 JPEG for each report.
 */
package com.calrelix.hiddenleaf.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ranked advanced (préfixe `/v1/`) :
 *  - identité/secret : un identifiant tiré au sort + un secret, conservés localement ;
 *  - profil / leaderboard / signalement d'un combat classé ;
 *  - salons privés et avatar personnalisé.
 */
object OnlineAdvanced {

    /**
     * One preferences file holds the identity, the favourite character, the visibility flag, the
     * mastery JSON and the per-character level keys, so every reader and writer here opens this
     * same name.
     */
    private const val PREFS = "online_ranked"

    /** Identité stable + secret (créés une fois, persistés). */
    fun identity(context: Context): Pair<String, String> {
        // Both values are regenerated if either is missing, so losing only the secret also
        // replaces the player id; 12 random bytes give 24 hex digits plus "hl_" (27 characters),
        // and 24 bytes give a 48-digit secret.
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var pid = sp.getString("player_id", null)
        var sec = sp.getString("secret", null)
        if (pid == null || sec == null) {
            val rnd = SecureRandom()
            val p = ByteArray(12).also { rnd.nextBytes(it) }
            val s = ByteArray(24).also { rnd.nextBytes(it) }
            pid = "hl_" + p.joinToString("") { "%02x".format(it) }
            sec = s.joinToString("") { "%02x".format(it) }
            sp.edit().putString("player_id", pid).putString("secret", sec).apply()
        }
        return pid to sec
    }

    /** @return le profil synchronisé ; profil local si le serveur est injoignable. */
    suspend fun syncProfile(
        context: Context,
        server: String,
        name: String,
        inputMode: String,
        favChar: String = savedFavChar(context),
        profilePublic: Boolean = savedProfilePublic(context),
    ): RankedProfile =
        withContext(Dispatchers.IO) {
            // identity() runs before the request so the offline fallback below can still report a
            // stable player id.
            val (pid, _) = identity(context)
            try {
                // SyncProfile.kt sends the profile with the local mastery and keeps the server's.
                com.calrelix.hiddenleaf.data.syncProfile(context, server, name, inputMode, favChar, profilePublic)
            } catch (_: Throwable) {
                // Any failure, including no network, yields a local profile; the favourite
                // character's level and xp default to 1 and 0 when their keys were never stored.
                val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // Positional values are player id, name, 1000 points, then zero wins, losses,
                // streak and rank, with a placeholder tier.
                RankedProfile(pid, name, 1000, 0, 0, 0, 0, "— — —",
                    favChar, sp.getInt("fav_char_lvl", 1), sp.getInt("fav_char_xp", 0),
                    localMastery(context), profilePublic)
            }
        }

    /**
     * Returns null when the player cannot be read; the work runs on the IO dispatcher so callers
     * may use the main thread.
     */
    suspend fun fetchPublicProfile(server: String, playerId: String): PublicPlayerProfile? =
        withContext(Dispatchers.IO) {
            // FetchPublicProfile.kt asks /v1/player and hides a private profile's mastery and avatar.
            com.calrelix.hiddenleaf.data.fetchPublicProfile(server, playerId)
        }

    /** Classement public (top ladder). */
    suspend fun fetchLeaderboard(server: String, mode: String = "all", limit: Int = 100): List<LeaderboardEntry> =
        // The extension in OnlineAdvancedFetchLeaderboard.kt (limit before mode) does the request.
        fetchLeaderboard(server, limit, mode)

    /**
     * Defaults let a partial server reply still build a profile; an empty avatarB64 means no
     * avatar, and decodeAvatarBase64 turns it into null.
     */
    data class PublicPlayerProfile(
        val playerId: String,
        val name: String,
        val rank: Int,
        val points: Int,
        val tier: String,
        val profilePublic: Boolean,
        val wins: Int = 0,
        val losses: Int = 0,
        val matches: Int = 0,
        val streak: Int = 0,
        val inputMode: String = "any",
        val favChar: String = "naruto",
        val favCharLvl: Int = 1,
        val favCharXp: Int = 0,
        val mastery: Map<String, CharMastery> = emptyMap(),
        val avatarB64: String = "",
    )

    /**
     * One ladder row; the fields with defaults may be absent from the server's entry.
     */
    data class LeaderboardEntry(
        val rank: Int,
        val playerId: String,
        val name: String,
        val points: Int,
        val wins: Int,
        val losses: Int,
        val streak: Int,
        val inputMode: String,
        val tier: String,
        val favChar: String = "naruto",
        val favCharLvl: Int = 1,
        val profilePublic: Boolean = true,
        val avatarB64: String = "",
    )

    /**
     * Level normally follows 1 + xp / 200 clamped to 1..99, so 450 xp gives level 3, but a level
     * parsed from JSON is kept as stored.
     */
    data class CharMastery(val xp: Int, val lvl: Int, val matches: Int)

    /**
     * Points, wins and the rest come from the server when it answers, or from the fallback values
     * in syncProfile otherwise.
     */
    data class RankedProfile(
        val playerId: String,
        val name: String,
        val points: Int,
        val wins: Int,
        val losses: Int,
        val streak: Int,
        val rank: Int,
        val tier: String,
        val favChar: String = "naruto",
        val favCharLvl: Int = 1,
        val favCharXp: Int = 0,
        val mastery: Map<String, CharMastery> = emptyMap(),
        val profilePublic: Boolean = true,
    )

    /** Personnage de prédilection choisi localement (persisté ; repli sur la clé par défaut). */
    fun savedFavChar(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("fav_char", "naruto") ?: "naruto"

    /**
     * The write is asynchronous via apply(), and recordLocalCharFight also overwrites this key
     * after each fight.
     */
    fun saveFavChar(context: Context, charId: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("fav_char", charId).apply()
    }

    /**
     * Defaults to public when the player never chose.
     */
    fun savedProfilePublic(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("profile_public", true)

    /**
     * Stored value is read again by syncProfile's default argument and by each reportRanked body.
     */
    fun saveProfilePublic(context: Context, isPublic: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("profile_public", isPublic).apply()
    }

    /** PNG perso → JPEG base64 (96px). Vide si aucun fichier, illisible ou trop gros. */
    fun encodeCustomAvatarBase64(context: Context): String {
        val file = customAvatarFile(context)
        // A file under 512 bytes is treated as no avatar, so an empty or truncated save sends an
        // empty string instead of an error.
        if (!file.exists() || file.length() < 512L) return ""
        return try {
            val bmp = BitmapFactory.decodeFile(file.absolutePath) ?: return ""
            // Forced to 96x96 whatever the aspect ratio; files saved by saveCustomAvatarFromUri
            // are already square, so they are not distorted.
            val scaled = Bitmap.createScaledBitmap(bmp, 96, 96, true)
            val out = java.io.ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 74, out)
            // createScaledBitmap can return its input unchanged, so the scaled copy is recycled
            // only when it is a distinct object, before the source.
            if (scaled != bmp) scaled.recycle()
            bmp.recycle()
            val b64 = android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
            // Base64 gives 4 characters per 3 bytes, so the 24,000-character cap allows about
            // 18,000 JPEG bytes; a larger image sends no avatar, and NO_WRAP keeps the string on
            // one line.
            if (b64.length > 24_000) "" else b64
        } catch (_: Throwable) { "" }
    }

    /**
     * Null or blank gives null; malformed base64 throws and is caught, and bytes that are not an
     * image make decodeByteArray return null.
     */
    fun decodeAvatarBase64(b64: String?): Bitmap? {
        if (b64.isNullOrBlank()) return null
        return try {
            val bytes = android.util.Base64.decode(b64, android.util.Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Throwable) { null }
    }

    /**
     * Ids 1 to 12 map to fixed keys used for mastery and the favourite character; any other id
     * gets a generic key, such as 15 giving "char_15".
     */
    fun charKeyForGameId(gameCharId: Int): String = when (gameCharId) {
        1 -> "naruto"; 2 -> "sasuke"; 3 -> "sakura"; 4 -> "kakashi"
        5 -> "lee"; 6 -> "neji"; 7 -> "gaara"; 8 -> "sai"
        9 -> "jiraiya"; 10 -> "itachi"; 11 -> "deidara"; 12 -> "minato"
        else -> "char_$gameCharId"
    }

    /**
     * A missing key reads as "{}" and an unparsable string becomes null through runCatching, and
     * both end as an empty map.
     */
    fun localMastery(context: Context): Map<String, CharMastery> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("char_mastery", "{}") ?: "{}"
        return parseMasteryJson(runCatching { JSONObject(raw) }.getOrNull())
    }

    /** Ajoute l'XP d'un combat au perso (niveau = 1 + xp / 200, max 99), le persiste et en fait le perso favori. */
    fun recordLocalCharFight(context: Context, charKey: String, xpGain: Int = 60): CharMastery {
        // The whole map is read, changed and written back, so an entry another writer stores
        // between this read and the apply() below is lost.
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val map = localMastery(context).toMutableMap()
        val cur = map[charKey] ?: CharMastery(0, 1, 0)
        // Example: 150 xp plus the default 60 gives 210 xp, level 1 + 210 / 200 = 2, and one more
        // match.
        val nxp = cur.xp + xpGain
        // Level 99 is reached at 19,600 xp (1 + 19600 / 200), and the lower bound keeps a negative
        // gain from dropping below 1.
        val nlvl = (1 + nxp / 200).coerceIn(1, 99)
        val next = CharMastery(nxp, nlvl, cur.matches + 1)
        map[charKey] = next
        val o = JSONObject()
        for ((k, v) in map) {
            o.put(k, JSONObject().put("xp", v.xp).put("lvl", v.lvl).put("matches", v.matches))
        }
        // Saving under fav_char makes the last character fought the favourite, replacing any
        // earlier choice made with saveFavChar.
        sp.edit()
            .putString("fav_char", charKey)
            .putString("char_mastery", o.toString())
            .apply()
        return next
    }

    /**
     * Entries whose value is not an object are skipped, and negative xp or matches are raised to
     * 0; a stored lvl is taken as is, while a missing one is derived, so {"xp":450} gives level 3
     * with 0 matches.
     */
    internal fun parseMasteryJson(o: JSONObject?): Map<String, CharMastery> {
        if (o == null) return emptyMap()
        val out = mutableMapOf<String, CharMastery>()
        val keys = o.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val m = o.optJSONObject(k) ?: continue
            val xp = m.optInt("xp", 0).coerceAtLeast(0)
            val lvl = m.optInt("lvl", (1 + xp / 200).coerceIn(1, 99))
            val matches = m.optInt("matches", 0).coerceAtLeast(0)
            out[k] = CharMastery(xp, lvl, matches)
        }
        return out
    }

    /**
     * The portraits folder also holds the art files that fetchCharacterArt names after character
     * ids.
     */
    fun customAvatarFile(context: Context): java.io.File =
        java.io.File(java.io.File(GamePaths(context).root, "portraits"), "custom_avatar.png")

    /**
     * Requires more than 512 bytes, the same size floor the art cache and avatar encoder use.
     */
    fun hasCustomAvatar(context: Context): Boolean =
        customAvatarFile(context).let { it.exists() && it.length() > 512L }

    /** Écrit le PNG dans portraits : carré centré, redimensionné en 192px. */
    fun saveCustomAvatarFromUri(context: Context, uri: Uri): Boolean {
        return try {
            // An unopenable URI or undecodable image returns false, and any later exception is
            // caught and also gives false.
            val src = context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream)
            } ?: return false
            // Centre crop: a 1200x800 image gives side 800, x offset (1200 - 800) / 2 = 200 and y
            // offset 0.
            val side = minOf(src.width, src.height)
            val cropped = Bitmap.createBitmap(
                src,
                (src.width - side) / 2,
                (src.height - side) / 2,
                side,
                side,
            )
            val scaled = Bitmap.createScaledBitmap(cropped, 192, 192, true)
            val out = customAvatarFile(context)
            // Creates the portraits folder so that the first save does not fail on a missing
            // folder.
            out.parentFile?.mkdirs()
            // PNG is lossless, so Android ignores the quality value here.
            FileOutputStream(out).use { scaled.compress(Bitmap.CompressFormat.PNG, 92, it) }
            // createBitmap and createScaledBitmap may return their input, so each step is recycled
            // only when it is a separate object.
            if (scaled != cropped) scaled.recycle()
            if (cropped != src) cropped.recycle()
            src.recycle()
            true
        } catch (_: Throwable) { false }
    }

    /**
     * Any delete failure is ignored; once the file is gone, hasCustomAvatar is false and the
     * encoder sends an empty string.
     */
    fun clearCustomAvatar(context: Context) {
        try { customAvatarFile(context).delete() } catch (_: Throwable) {}
    }

    /** Télécharge l'art du perso choisi vers portraits/. */
    suspend fun fetchCharacterArt(context: Context, charId: String): java.io.File? =
        withContext(Dispatchers.IO) {
            // A blank id or "naruto-default" makes no request and returns the bundled Naruto.png
            // at the game root, or null when that file is missing or at most 512 bytes.
            if (charId.isBlank() || charId == "naruto-default") {
                return@withContext java.io.File(GamePaths(context).root, "Naruto.png")
                    .takeIf { it.exists() && it.length() > 512 }
            }
            try {
                val root = GamePaths(context).root
                val portraits = java.io.File(root, "portraits").also { it.mkdirs() }
                val out = java.io.File(portraits, "$charId.png")
                // A cached file of at least 512 bytes is reused, so each character is downloaded
                // only once.
                if (!out.exists() || out.length() < 512L) {
                    // Ids with a fixed URL use it; any other id asks the game server's char-art
                    // endpoint with the id URL-encoded, and returns null when no server base is
                    // set.
                    var url = CHARACTER_ART_URLS[charId]
                    if (url.isNullOrBlank()) {
                        val base = Online.httpBase()
                        if (base.isBlank()) return@withContext null
                        val idEnc = java.net.URLEncoder.encode(charId, "UTF-8")
                        url = "$base/v1/char-art?id=$idEnc"
                    }
                    // Timeouts are 7 s to connect and 12 s to read; a timeout throws and the outer
                    // catch returns null.
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.connectTimeout = 7000
                    conn.readTimeout = 12000
                    conn.setRequestProperty("User-Agent", "HiddenLeaf-Android")
                    conn.requestMethod = "GET"
                    // A 4xx or 5xx status returns null before anything is written, so no error
                    // page is cached.
                    if (conn.responseCode >= 400) { conn.disconnect(); return@withContext null }
                    // A copy cut off partway leaves no file that a later call would take for the
                    // cached image.
                    conn.inputStream.use { ins ->
                        try {
                            out.outputStream().use { ins.copyTo(it) }
                        } catch (e: Throwable) { out.delete(); throw e }
                    }
                    conn.disconnect()
                }
                // The size check also rejects a tiny body served with a success status.
                if (out.exists() && out.length() > 512L) out else null
            } catch (_: Throwable) { null }
        }

    /**
     * Fixed image URLs keyed by character key; a key without an entry falls back to the game
     * server in fetchCharacterArt.
     */
    val CHARACTER_ART_URLS = mapOf(
        "naruto" to "https://cdn.myanimelist.net/images/characters/2/284121.jpg",
        "sasuke" to "https://cdn.myanimelist.net/images/characters/9/131317.jpg",
        "itachi" to "https://cdn.myanimelist.net/images/characters/9/284122.jpg",
        "minato" to "https://cdn.myanimelist.net/images/characters/4/49964.jpg",
        "kakashi" to "https://cdn.myanimelist.net/images/characters/7/284129.jpg",
        "gaara" to "https://cdn.myanimelist.net/images/characters/10/293375.jpg",
        "lee" to "https://cdn.myanimelist.net/images/characters/13/433353.jpg",
        "sakura" to "https://cdn.myanimelist.net/images/characters/9/69275.jpg",
        "neji" to "https://cdn.myanimelist.net/images/characters/2/105538.jpg",
        "jiraiya" to "https://cdn.myanimelist.net/images/characters/15/222159.jpg",
        "deidara" to "https://cdn.myanimelist.net/images/characters/9/47166.jpg",
        "pain" to "https://cdn.myanimelist.net/images/characters/12/421593.jpg",
        "obito" to "https://cdn.myanimelist.net/images/characters/15/284128.jpg",
        "orochimaru" to "https://cdn.myanimelist.net/images/characters/11/253973.jpg",
        "tsunade" to "https://cdn.myanimelist.net/images/characters/7/284130.jpg",
        "shikamaru" to "https://cdn.myanimelist.net/images/characters/3/131315.jpg",
        "hinata" to "https://cdn.myanimelist.net/images/characters/6/278736.jpg",
        "kisame" to "https://cdn.myanimelist.net/images/characters/14/49962.jpg",
        "sasori" to "https://cdn.myanimelist.net/images/characters/14/57544.jpg",
        "guy" to "https://cdn.myanimelist.net/images/characters/11/433351.jpg",
    )

    /** Signale le résultat d'un combat classé. */
    suspend fun reportRanked(
        context: Context,
        server: String,
        matchId: String,
        opponentId: String,
        role: String,
        winner: String,
        charId: String? = null,
        peerDisconnected: Boolean = false,
    ): JSONObject = withContext(Dispatchers.IO) {
        // Besides the match result, each report carries the favourite character, the visibility
        // flag and the avatar, which is an empty string when none is saved.
        val (pid, sec) = identity(context)
        try {
            postJson(
                server,
                "/v1/ranked/report",
                JSONObject().put("match_id", matchId).put("player_id", pid)
                    .put("opponent_id", opponentId).put("secret", sec)
                    .put("role", role).put("winner", winner)
                    .put("fav_char", savedFavChar(context))
                    .put("profile_public", savedProfilePublic(context))
                    .put("avatar_b64", encodeCustomAvatarBase64(context))
                    .let { if (!charId.isNullOrBlank()) it.put("char_id", charId) else it }
                    .let { if (peerDisconnected) it.put("peer_disconnected", true) else it },
            )
        } catch (_: Throwable) {
            // Any failure returns an empty object, so callers can only tell it from a reply by the
            // missing fields.
            JSONObject()
        }
    }

    /**
     * Signale le résultat d'un combat classé, de façon bloquante. Best-effort : null en cas d'échec.
     */
    fun reportRankedBlocking(
        context: Context,
        server: String,
        matchId: String,
        opponentId: String,
        role: String,
        winner: String,
        charId: String? = null,
        peerDisconnected: Boolean = false,
    ): JSONObject? {
        // The request runs on the calling thread and the body omits fav_char, profile_public and
        // avatar_b64; on the main thread Android's network check throws, and the catch turns that
        // into null.
        val (pid, sec) = identity(context)
        return try {
            val body = JSONObject().put("match_id", matchId).put("player_id", pid)
                .put("opponent_id", opponentId).put("secret", sec).put("role", role).put("winner", winner)
            if (!charId.isNullOrBlank()) body.put("char_id", charId)
            if (peerDisconnected) body.put("peer_disconnected", true)
            postJson(server, "/v1/ranked/report", body)
        } catch (_: Throwable) { null }
    }

    /**
     * The role defaults to "queue" when the server omits it.
     */
    data class LobbyMember(val id: String, val name: String, val role: String)
    /**
     * activeRoom is null rather than empty when the server reports no room.
     */
    data class CustomLobby(
        val code: String,
        val playerId: String,
        val hostId: String,
        val maxPlayers: Int,
        val allowSpectators: Boolean,
        val inputMode: String,
        val activeRoom: String?,
        val members: List<LobbyMember>,
    )

    /** Crée un salon privé (code). */
    suspend fun createLobby(
        context: Context,
        server: String,
        name: String,
        fp: String,
        maxPlayers: Int,
        allowSpectators: Boolean,
        inputMode: String,
    ): CustomLobby = withContext(Dispatchers.IO) {
        /**
         * The name is cleaned and becomes "Host" if nothing is left, and maxPlayers is clamped to
         * 2..8 (12 gives 8, 1 gives 2); errors from postJson propagate as Online.Failure.
         */
        val (pid, sec) = identity(context)
        val r = postJson(
            server,
            "/v1/lobby/create",
            JSONObject()
                .put("v", Online.NET_VERSION).put("game", Online.GAME)
                .put("player_id", pid).put("secret", sec)
                .put("name", Online.cleanName(name).ifEmpty { "Host" }).put("fp", fp)
                .put("max_players", maxPlayers.coerceIn(2, 8)).put("allow_spectators", allowSpectators)
                .put("input_mode", inputMode),
        )
        /**
         * Passing pid lets parseLobby default the player and host ids to this player.
         */
        parseLobby(r, pid)
    }

    /** Rejoint un salon avec son code (file ou spectateur). */
    suspend fun joinLobby(
        context: Context,
        server: String,
        code: String,
        name: String,
        fp: String,
        inputMode: String,
        spectator: Boolean = false,
    ): CustomLobby = withContext(Dispatchers.IO) {
        // JoinLobby.kt keeps the code's digits and cleans the name.
        com.calrelix.hiddenleaf.data.joinLobby(context, server, fp, code, name, inputMode, spectator)
    }

    /**
     * activeRoom is optional and is passed on as given with the lobby code.
     */
    suspend fun pollLobby(
        context: Context,
        server: String,
        code: String,
        activeRoom: String? = null,
    ): CustomLobby = withContext(Dispatchers.IO) {
        // PollLobby.kt posts /v1/lobby/state through postJson, so failures arrive as Online.Failure.
        com.calrelix.hiddenleaf.data.pollLobby(context, code, activeRoom, server)
    }

    /**
     * Only this player's id and secret authorise the change, and targetId and role are sent
     * unchecked; failures propagate.
     */
    suspend fun setLobbyRole(
        context: Context,
        server: String,
        code: String,
        targetId: String,
        role: String,
    ): CustomLobby = withContext(Dispatchers.IO) {
        val (pid, sec) = identity(context)
        val r = postJson(
            server,
            "/v1/lobby/role",
            JSONObject().put("player_id", pid).put("secret", sec).put("code", code)
                .put("target_id", targetId).put("role", role),
        )
        parseLobby(r, pid)
    }

    /**
     * Only Online.Failure is wrapped in the Result; exceptions of other types escape to the
     * caller.
     */
    suspend fun leaveLobby(context: Context, server: String, code: String): Result<JSONObject> =
        withContext(Dispatchers.IO) {
            try {
                val (pid, sec) = identity(context)
                Result.success(
                    postJson(
                        server,
                        "/v1/lobby/leave",
                        JSONObject().put("player_id", pid).put("secret", sec).put("code", code),
                    ),
                )
            } catch (e: Online.Failure) {
                Result.failure(e)
            }
        }

    /** URL ws spectateur (seuls les chiffres du code sont gardés). */
    fun spectatorRelayUrl(server: String, code: String): String {
        // Only the digits are kept, so "12-34 AB" becomes "1234"; the server string is used
        // unchanged as the URL prefix.
        val digits = code.filter { it.isDigit() }
        return "$server/v1/ws?code=${java.net.URLEncoder.encode(digits, "UTF-8")}&role=spectator"
    }

    /**
     * A missing members array gives an empty list, but an element that is not an object throws
     * JSONException to the caller.
     */
    internal fun parseLobby(r: JSONObject, myId: String): CustomLobby {
        val arr: JSONArray? = r.optJSONArray("members")
        val members = buildList {
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val m = arr.getJSONObject(i)
                    add(
                        LobbyMember(
                            id = m.optString("id"),
                            name = m.optString("name"),
                            role = m.optString("role", "queue"),
                        ),
                    )
                }
            }
        }
        // A missing code becomes an empty string, ids default to myId, max_players to 4,
        // spectators to allowed and input mode to "any".
        return CustomLobby(
            code = r.optString("code"),
            playerId = r.optString("player_id", myId),
            hostId = r.optString("host_id", myId),
            maxPlayers = r.optInt("max_players", 4),
            allowSpectators = r.optBoolean("allow_spectators", true),
            inputMode = r.optString("input_mode", "any"),
            activeRoom = r.optString("active_room", "").takeIf { it.isNotEmpty() },
            members = members,
        )
    }

    /** POST JSON minimal ; toute erreur remonte en [Online.Failure]. */
    internal fun postJson(server: String, path: String, body: JSONObject): JSONObject {
        // The server is checked before any connection opens, and a rejected one fails as "server".
        if (!Online.isAllowedServer(server)) throw Online.Failure("server")
        val c = URL(server + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"
            c.connectTimeout = 6000
            c.readTimeout = 10000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.setRequestProperty("User-Agent", "HiddenLeaf-Android")
            // doOutput, set above, allows this body write, which is UTF-8 JSON.
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = c.responseCode
            // The error stream is read for failure statuses, and a null stream becomes empty text.
            val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // The quota check runs before parsing, marks the quota as used up and fails as
            // "quota".
            if (code >= 400 && OnlineQuota.isQuotaAnswer(code, text)) {
                OnlineQuota.exhausted()
                throw Online.Failure("quota")
            }
            // An empty or non-JSON body throws JSONException here, which the generic catch reports
            // as "network".
            val parsed = JSONObject(text)
            // A non-empty "error" field fails with that text, even on a success status.
            val err = parsed.optString("error")
            if (err.isNotEmpty()) throw Online.Failure(err)
            // An error status without an "error" field fails as "network", like one with no body.
            if (code >= 400) throw Online.Failure("network")
            return parsed
        } catch (e: Online.Failure) {
            // Rethrown as is, so the generic catch below does not replace the specific reason with
            // "network".
            throw e
        } catch (_: Exception) {
            throw Online.Failure("network")
        } finally {
            // Runs on every path, success or failure, so the connection is always released.
            c.disconnect()
        }
    }
}
