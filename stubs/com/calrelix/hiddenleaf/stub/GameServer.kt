/*
 * Stand-in for the game's matchmaking server, the service that data/Online.kt, data/OnlineLobby.kt
 * and data/OnlineAdvanced*.kt talk to. It keeps everything in memory and answers
 * from what the clients send: rooms with 6-digit codes and keys, quick-match pairing, polls and
 * leaves, hello with the count of waiting searchers, ranked reports (Elo points, wins, streaks),
 * profiles, the leaderboard, custom lobbies, character art read from a folder it is given, and a
 * daily request quota. GET /v1/ws is the match relay: a WebSocket that pairs the two sides of a
 * room (code and key) and forwards their frames. It listens on 127.0.0.1 only.
 *
 * Start: GameServer.main(arrayOf("<port>", "[art folder]", "[requests a day]")), or
 * GameServer(port, artDir, dailyQuota).start() from a test (port 0 picks a free one).
 */
package com.calrelix.hiddenleaf.stub

import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlin.concurrent.thread
import kotlin.math.pow
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class GameServer(port: Int = 0, private val artDir: File? = null, private val dailyQuota: Int = Int.MAX_VALUE) {
    private val socket = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    val url: String get() = "http://127.0.0.1:${socket.localPort}"

    private val rnd = SecureRandom()
    private class Room(val code: String, val key: String, val fp: String, val quick: Boolean, val who: String,
                       val opts: JSONObject, val inputMode: String, val host: JSONObject, val hostToken: String) {
        var guest: JSONObject? = null
        var seenAt = System.currentTimeMillis()
    }
    private class Player(val id: String) {
        var secret = ""; var name = "Ninja"; var inputMode = "any"; var favChar = "naruto"
        var public = true; var avatar = ""; val mastery = JSONObject()
        var points = 1000; var wins = 0; var losses = 0; var streak = 0
    }
    private class Lobby(val code: String, val hostId: String, val fp: String, val maxPlayers: Int,
                        val allowSpectators: Boolean, val inputMode: String) {
        var activeRoom = ""
        val members = LinkedHashMap<String, Pair<String, String>>() // id -> (name, role)
    }

    private val rooms = HashMap<String, Room>()
    private val players = HashMap<String, Player>()
    private val reports = HashMap<String, HashMap<String, JSONObject>>()
    private val results = HashMap<String, JSONObject>()
    private val lobbies = HashMap<String, Lobby>()
    private val relays = HashMap<String, MutableList<OutputStream>>()
    private var quotaDay = 0L
    private var quotaUsed = 0

    private class Fail(val why: String, val status: Int = 400) : Exception(why)

    fun start(): GameServer {
        thread(isDaemon = true, name = "game-server") {
            while (!socket.isClosed) {
                val s = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { serve(s) }; runCatching { s.close() } }
            }
        }
        return this
    }

    fun close() = socket.close()

    // === HTTP === //

    private fun serve(s: Socket) {
        val inp = DataInputStream(s.getInputStream().buffered())
        val out = s.getOutputStream()
        val parts = readLine(inp)?.split(' ') ?: return
        if (parts.size < 2) return
        val headers = HashMap<String, String>()
        while (true) {
            val h = readLine(inp) ?: return
            if (h.isEmpty()) break
            headers[h.substringBefore(':').trim().lowercase()] = h.substringAfter(':').trim()
        }
        val path = parts[1].substringBefore('?')
        val query = parts[1].substringAfter('?', "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        if (path == "/v1/ws" && headers["upgrade"].equals("websocket", ignoreCase = true)) {
            relay(inp, out, query, headers["sec-websocket-key"].orEmpty()); return
        }
        // The body is read by Content-Length only; a chunked request body, which an HTTP/1.1
        // server has to accept, is not decoded in this stub and is taken as empty.
        val body = ByteArray(headers["content-length"]?.toIntOrNull() ?: 0).also { inp.readFully(it) }
        val art = parts[0] == "GET" && path == "/v1/char-art"
        val (status, bytes) = try {
            if (art) {
                200 to charArt(query["id"].orEmpty())
            } else {
                val json = if (body.isEmpty()) JSONObject() else JSONObject(String(body, Charsets.UTF_8))
                200 to synchronized(this) { route(parts[0], path, query, json, s.inetAddress.hostAddress.orEmpty()) }
                    .toString().toByteArray()
            }
        } catch (e: Fail) {
            e.status to JSONObject().put("error", e.why).toString().toByteArray()
        } catch (e: Exception) {
            400 to JSONObject().put("error", "bad request").toString().toByteArray()
        }
        val type = if (art && status == 200) "image/png" else "application/json"
        out.write(("HTTP/1.1 $status X\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\n" +
            "Connection: close\r\n\r\n").toByteArray())
        out.write(bytes)
        out.flush()
    }

    private fun readLine(inp: DataInputStream): String? {
        val b = StringBuilder()
        while (true) {
            val c = inp.read()
            if (c < 0) return if (b.isEmpty()) null else b.toString()
            if (c == '\n'.code) return b.toString().trimEnd('\r')
            b.append(c.toChar())
        }
    }

    private fun route(method: String, path: String, q: Map<String, String>, b: JSONObject, seen: String): JSONObject {
        val day = System.currentTimeMillis() / 86_400_000L
        if (day != quotaDay) { quotaDay = day; quotaUsed = 0 }
        if (++quotaUsed > dailyQuota) throw Fail("quota", 429)
        val now = System.currentTimeMillis()
        rooms.values.removeAll { it.quick && it.guest == null && now - it.seenAt > 30_000L }
        return when ("$method $path") {
            "POST /v1/hello" -> {
                version(b)
                val fp = b.optString("fp"); val mode = b.optString("input_mode", "any")
                JSONObject().put("ok", true).put("colo", "local").put("country", "ZZ").put("waiting",
                    rooms.values.count { it.quick && it.guest == null &&
                        (fp.isEmpty() || it.fp.substringBefore('#') == fp) && fits(it.inputMode, mode) })
            }
            "POST /v1/host" -> { version(b); open(b, seen, quick = false, who = "").answer() }
            "POST /v1/quick" -> {
                version(b)
                val mode = b.optString("input_mode", "any"); val who = b.optString("who")
                val r = rooms.values.firstOrNull { it.quick && it.guest == null && it.fp == b.optString("fp") &&
                    it.who != who && fits(it.inputMode, mode) }
                if (r == null) open(b, seen, quick = true, who = who).answer().put("role", "host")
                else enter(r, b, seen).put("role", "join").put("code", r.code)
            }
            "POST /v1/join" -> {
                version(b)
                val r = rooms[b.optString("code")] ?: throw Fail("no room", 404)
                if (r.guest != null) throw Fail("full", 409)
                if (r.fp != b.optString("fp")) throw Fail("different")
                if (!fits(r.inputMode, b.optString("input_mode", "any"))) throw Fail("input_mode")
                enter(r, b, seen)
            }
            "POST /v1/poll" -> {
                val r = room(b); r.seenAt = now
                JSONObject().apply { r.guest?.let { put("guest", it) } }
            }
            "POST /v1/leave" -> { rooms.remove(room(b).code); JSONObject().put("ok", true) }
            "POST /v1/profile" -> {
                val p = player(b)
                p.name = b.optString("name", p.name); p.inputMode = b.optString("input_mode", p.inputMode)
                p.favChar = b.optString("fav_char", p.favChar); p.public = b.optBoolean("profile_public", p.public)
                p.avatar = b.optString("avatar_b64", p.avatar)
                b.optJSONObject("char_mastery")?.let { m ->
                    for (k in m.keys()) {
                        val e = m.optJSONObject(k) ?: continue
                        if (e.optInt("xp") > (p.mastery.optJSONObject(k)?.optInt("xp") ?: -1)) p.mastery.put(k, e)
                    }
                }
                profile(p, full = true)
            }
            "GET /v1/player" -> profile(players[q["id"].orEmpty()] ?: throw Fail("no player", 404), full = false)
            "GET /v1/leaderboard" -> {
                val mode = q["mode"] ?: "all"
                val top = players.values.filter { mode == "all" || it.inputMode == mode }
                    .sortedByDescending { it.points }.take(q["limit"]?.toIntOrNull() ?: 100)
                JSONObject().put("entries", JSONArray(top.map { profile(it, full = false) }))
            }
            "POST /v1/ranked/report" -> report(b)
            "POST /v1/lobby/create" -> {
                version(b)
                val l = Lobby(newCode(lobbies.keys), b.getString("player_id"), b.optString("fp"),
                    b.optInt("max_players", 4).coerceIn(2, 8), b.optBoolean("allow_spectators", true),
                    b.optString("input_mode", "any"))
                l.members[l.hostId] = b.optString("name", "Host") to "queue"
                lobbies[l.code] = l
                lobby(l, l.hostId)
            }
            "POST /v1/lobby/join" -> {
                version(b)
                val l = lobbyOf(b)
                val id = b.getString("player_id"); val spectator = b.optBoolean("spectator")
                if (l.fp != b.optString("fp")) throw Fail("different")
                if (!fits(l.inputMode, b.optString("input_mode", "any"))) throw Fail("input_mode")
                if (spectator && !l.allowSpectators) throw Fail("spectators")
                if (!spectator && id !in l.members && l.members.values.count { it.second != "spectator" } >= l.maxPlayers)
                    throw Fail("full", 409)
                l.members[id] = b.optString("name", "Ninja") to if (spectator) "spectator" else "queue"
                lobby(l, id)
            }
            "POST /v1/lobby/role" -> {
                val l = lobbyOf(b)
                val id = b.getString("player_id"); val target = b.getString("target_id")
                val role = b.getString("role")
                if (id != l.hostId && id != target) throw Fail("not host", 403)
                val m = l.members[target] ?: throw Fail("no member", 404)
                if (role !in setOf("queue", "spectator")) throw Fail("role")
                if (role == "spectator" && !l.allowSpectators) throw Fail("spectators")
                l.members[target] = m.first to role
                lobby(l, id)
            }
            "POST /v1/lobby/leave" -> {
                val l = lobbyOf(b)
                val id = b.getString("player_id")
                l.members.remove(id)
                // The lobby closes when its host leaves.
                if (id == l.hostId || l.members.isEmpty()) lobbies.remove(l.code)
                JSONObject().put("ok", true)
            }
            "POST /v1/lobby/state" -> {
                val id = b.optString("player_id")
                val l = lobbyOf(b)
                val room = b.optString("active_room")
                if (room.isNotEmpty() && id == l.hostId) l.activeRoom = room
                lobby(l, id)
            }
            else -> throw Fail("not found", 404)
        }
    }

    private fun version(b: JSONObject) {
        if (b.optInt("v", 1) != 1) throw Fail("version")
        if (b.optString("game", "un5") != "un5") throw Fail("game")
    }

    private fun fits(a: String, b: String) = a == "any" || b == "any" || a == b

    private fun token() = ByteArray(12).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun newCode(taken: Set<String>): String {
        while (true) "%06d".format(rnd.nextInt(1_000_000)).let { if (it !in taken) return it }
    }

    private fun peer(b: JSONObject, seen: String) = JSONObject().put("name", b.optString("name"))
        .put("addrs", b.optJSONArray("addrs") ?: JSONArray()).put("seen", seen)
        .put("player_id", b.optString("player_id"))

    private fun open(b: JSONObject, seen: String, quick: Boolean, who: String): Room {
        val r = Room(newCode(rooms.keys), token(), b.optString("fp"), quick, who,
            b.optJSONObject("opts") ?: JSONObject(), b.optString("input_mode", "any"), peer(b, seen), token())
        rooms[r.code] = r
        return r
    }

    private fun Room.answer() = JSONObject().put("code", code).put("key", key).put("token", hostToken)
        .put("input_mode", inputMode)

    /** The guest takes the room: the host's record, its options and the mode both fit. */
    private fun enter(r: Room, b: JSONObject, seen: String): JSONObject {
        r.guest = peer(b, seen)
        val mode = b.optString("input_mode", "any")
        return JSONObject().put("key", r.key).put("host", r.host).put("opts", r.opts).put("token", token())
            .put("input_mode", if (r.inputMode == "any") mode else r.inputMode)
    }

    private fun lobbyOf(b: JSONObject) = lobbies[b.optString("code")] ?: throw Fail("no room", 404)

    private fun room(b: JSONObject): Room {
        val r = rooms[b.optString("code")]
        if (r == null || r.key != b.optString("key")) throw Fail("no room", 404)
        return r
    }

    private fun player(b: JSONObject): Player {
        val p = players.getOrPut(b.getString("player_id")) { Player(b.getString("player_id")) }
        val secret = b.optString("secret")
        if (p.secret.isEmpty()) p.secret = secret
        else if (secret != p.secret) throw Fail("auth", 403)
        return p
    }

    private fun tier(points: Int) = when {
        points < 1100 -> "Genin"; points < 1300 -> "Chunin"; points < 1600 -> "Jonin"; else -> "Kage"
    }

    private fun profile(p: Player, full: Boolean): JSONObject {
        val fav = p.mastery.optJSONObject(p.favChar)
        val o = JSONObject().put("player_id", p.id).put("name", p.name).put("points", p.points)
            .put("wins", p.wins).put("losses", p.losses).put("matches", p.wins + p.losses).put("streak", p.streak)
            .put("rank", 1 + players.values.count { it.points > p.points }).put("tier", tier(p.points))
            .put("input_mode", p.inputMode).put("fav_char", p.favChar)
            .put("fav_char_lvl", fav?.optInt("lvl", 1) ?: 1).put("fav_char_xp", fav?.optInt("xp", 0) ?: 0)
            .put("profile_public", p.public)
        // A private profile shows its mastery and avatar to its owner only.
        if (full || p.public) o.put("char_mastery", p.mastery).put("avatar_b64", p.avatar)
        return o
    }

    /**
     * One report per side of a fight. Both sides naming the same winner resolve it; a forfeit, a
     * rage quit or a report with the peer gone resolves at once; claims that differ are disputed.
     */
    private fun report(b: JSONObject): JSONObject {
        val id = b.getString("match_id")
        results[id]?.let { return it }
        player(b)
        val role = b.getString("role"); val other = if (role == "p1") "p2" else "p1"
        val sides = reports.getOrPut(id) { HashMap() }
        sides[role] = b
        val claim = b.getString("winner")
        val theirs = sides[other]
        val winner = when {
            claim == "forfeit" -> other
            claim == "ragequit" -> role
            theirs == null && b.optBoolean("peer_disconnected") -> claim
            theirs == null -> return JSONObject().put("waiting", true)
            theirs.getString("winner") == claim -> claim
            else -> return JSONObject().put("disputed", true).also { results[id] = it }
        }
        if (winner != "p1" && winner != "p2") throw Fail("winner")
        val ids = mapOf(role to b.getString("player_id"), other to b.getString("opponent_id"))
        val wId = ids.getValue(winner); val lId = ids.getValue(if (winner == "p1") "p2" else "p1")
        val w = players.getOrPut(wId) { Player(wId) }
        val l = players.getOrPut(lId) { Player(lId) }
        val expected = 1.0 / (1.0 + 10.0.pow((l.points - w.points) / 400.0))
        val delta = (32 * (1 - expected)).roundToInt().coerceAtLeast(1)
        w.points += delta; w.wins++; w.streak = maxOf(w.streak, 0) + 1
        l.points -= delta; l.losses++; l.streak = minOf(l.streak, 0) - 1
        for ((side, r) in sides) {
            val c = r.optString("char_id")
            val p = players[r.getString("player_id")]
            if (c.isEmpty() || p == null) continue
            val m = p.mastery.optJSONObject(c) ?: JSONObject()
            val xp = m.optInt("xp") + 60
            p.mastery.put(c, JSONObject().put("xp", xp).put("lvl", (1 + xp / 200).coerceIn(1, 99))
                .put("matches", m.optInt("matches") + 1))
            if (side == role) p.favChar = c
        }
        val wd = if (winner == "p1") delta else -delta
        return JSONObject().put("resolved", true).put("winner", winner)
            .put("p1_delta", wd).put("p2_delta", -wd)
            .put("p1_points", players.getValue(ids.getValue("p1")).points)
            .put("p2_points", players.getValue(ids.getValue("p2")).points)
            .also { results[id] = it }
    }

    private fun lobby(l: Lobby, me: String) = JSONObject().put("code", l.code).put("player_id", me)
        .put("host_id", l.hostId).put("max_players", l.maxPlayers).put("allow_spectators", l.allowSpectators)
        .put("input_mode", l.inputMode).put("active_room", l.activeRoom)
        .put("members", JSONArray(l.members.map { (id, m) ->
            JSONObject().put("id", id).put("name", m.first).put("role", m.second) }))

    private fun charArt(id: String): ByteArray {
        if (!id.matches(Regex("[a-z0-9_-]{1,40}"))) throw Fail("id")
        val f = listOf("png", "jpg").map { File(artDir ?: throw Fail("no art", 404), "$id.$it") }
            .firstOrNull { it.isFile } ?: throw Fail("no art", 404)
        return f.readBytes()
    }

    // === WebSocket relay (RFC 6455) === //

    private fun relay(inp: DataInputStream, out: OutputStream, q: Map<String, String>, wsKey: String) {
        val code = q["code"].orEmpty()
        val me = out
        // The handshake is checked only for room code, key, a free side and a non-empty
        // Sec-WebSocket-Key; RFC 6455 also has a server reject a handshake that is not a GET or
        // lacks Sec-WebSocket-Version 13, and this stub looks at neither.
        val ok = synchronized(this) {
            val r = rooms[code]
            val side = relays.getOrPut(code) { mutableListOf() }
            (r != null && r.key == q["key"] && side.size < 2 && wsKey.isNotEmpty()).also { if (it) side += me }
        }
        if (!ok) {
            out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((wsKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        synchronized(out) {
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray())
            out.flush()
        }
        try {
            while (true) {
                val b0 = inp.read()
                if (b0 < 0) break
                val b1 = inp.readUnsignedByte()
                val len = when (val n = b1 and 0x7f) {
                    126 -> inp.readUnsignedShort().toLong()
                    127 -> inp.readLong()
                    else -> n.toLong()
                }
                // Payloads over 1 MiB end the relay at once without a close frame; RFC 6455 sets
                // no such cap itself and has an endpoint answer a message too big to process with
                // a close frame, status 1009.
                if (len > 1 shl 20) break
                // Unmasked client frames are relayed too, whereas RFC 6455 has a server close the
                // connection on any client frame that is not masked.
                val mask = if (b1 and 0x80 != 0) ByteArray(4).also { inp.readFully(it) } else null
                val data = ByteArray(len.toInt()).also { inp.readFully(it) }
                if (mask != null) for (i in data.indices) data[i] = (data[i].toInt() xor mask[i % 4].toInt()).toByte()
                when (b0 and 0x0f) {
                    0x8 -> { frame(me, 0x88, data); break }
                    0x9 -> frame(me, 0x8A, data)
                    0xA -> Unit
                    else -> synchronized(this) { relays[code]?.firstOrNull { it !== me } }?.let {
                        runCatching { frame(it, b0, data) }
                    }
                }
            }
        } finally {
            synchronized(this) { relays[code]?.remove(me) }
        }
    }

    private fun frame(out: OutputStream, b0: Int, data: ByteArray) = synchronized(out) {
        out.write(b0)
        when {
            data.size < 126 -> out.write(data.size)
            data.size < 65536 -> { out.write(126); out.write(data.size shr 8); out.write(data.size and 0xff) }
            else -> { out.write(127); for (i in 7 downTo 0) out.write(((data.size.toLong() shr (8 * i)) and 0xff).toInt()) }
        }
        out.write(data)
        out.flush()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = GameServer(args.firstOrNull()?.toInt() ?: 0, args.getOrNull(1)?.let(::File),
                args.getOrNull(2)?.toInt() ?: Int.MAX_VALUE).start()
            println("game server stand-in on ${server.url}")
            Thread.sleep(Long.MAX_VALUE)
        }
    }
}
