/*
 * Talks to a matchmaking server and prepares the engine's online session. Each room call builds a
 * JSON body, and base adds the version, game, fingerprint, cleaned name and up to 8 addresses. The
 * body goes through post, which enforces the allowed-server rule, reports quota state to
 * OnlineQuota and turns every failure into Failure. The reply is then mapped into Room, Quick,
 * Joined or Peer. localAddresses and stun supply the addresses sent to the server, and candidates
 * turns a peer record back into addresses to try. After matching, a key=value session file is
 * written, and readSession accepts it only while its timestamp is recent.
 */
package com.calrelix.hiddenleaf.data

import android.content.Context
import android.view.InputDevice
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.engine.EngineBridge
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the online rendezvous service: a small JSON protocol over HTTP POST
 * (/v1/hello, /v1/host, /v1/quick, /v1/join, /v1/poll, /v1/leave) plus the relay WebSocket URL,
 * STUN discovery of the public address and the session handoff file for the engine.
 */
object Online {
    /** Compiled-in default signaling server. */
    const val DEFAULT_SERVER = "https://matchmaking.example"

    /** Magic cookie of RFC 5389 STUN messages. */
    private val COOKIE = byteArrayOf(0x21, 0x12, 0xA4.toByte(), 0x42)

    /** Game id sent in the "game" field of the protocol. */
    const val GAME = "un5"
    /** Protocol version sent in the "v" field. */
    const val NET_VERSION = 1
    /** Maximum age of the session file, in seconds. */
    const val SESSION_MAX_AGE_S = 180L

    /**
     * Is a non-virtual gamepad or joystick connected? Failures count as no.
     */
    fun hasExternalGamepad(): Boolean = try {
        // Any single matching device is enough; a device id that no longer resolves gives null and
        // is skipped.
        InputDevice.getDeviceIds().any { id ->
            val d = InputDevice.getDevice(id)
            // Each check masks the device's source bits with the full source constant, so every
            // bit of that constant must be present.
            d != null && !d.isVirtual && (
                (d.sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                (d.sources and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
        }
    } catch (e: Throwable) { false }

    /** Input mode to advertise: "touch" becomes "gamepad" when a physical pad is connected;
     * anything other than "touch" or "gamepad" is "any". */
    fun effectiveInputMode(pref: String): String = when (pref) {
        "touch" -> if (hasExternalGamepad()) "gamepad" else "touch"
        "gamepad" -> "gamepad"
        else -> "any"
    }

    /** A server address is an unfilled placeholder when it contains SEU-SUBDOMINIO. */
    fun isPlaceholder(server: String): Boolean = "SEU-SUBDOMINIO" in server

    fun cleanServer(s: String): String = s.trim().trimEnd('/')

    /** The server set in OnlinePrefs, for calls that get no server argument. */
    @Volatile var configuredServer: String = ""

    /** HTTP base of the configured server; empty while none is set or it is not allowed. */
    fun httpBase(): String = cleanServer(configuredServer).takeIf { isAllowedServer(it) } ?: ""

    /**
     * For example, "Zé \"Ace\"\\" keeps only "Z Ace", because the accented letter, quotes and
     * backslash are outside the kept range or excluded.
     */
    fun cleanName(s: String): String {
        // Display name: printable ASCII without quotes or backslashes, trimmed and limited to MAX_NAME.
        return s.filter { it.code >= 32 && it.code < 127 && it != '"' && it != '\\' }
            .trim().take(MAX_NAME)
    }
    /** Limit of the display name, in characters. */
    const val MAX_NAME = 16

    /** Identity of the game build for matchmaking: the core library and the active mod folders,
     * sorted, so the same mods in any order give the same fingerprint.
     */
    fun fingerprint(context: Context, paths: GamePaths): String {
        // If the library lookup throws, the game id stands in for the library part.
        val lib = runCatching { EngineBridge.libraryFor(context, paths.activeMods) }
            .getOrDefault(GAME).removeSuffix("_v80")
        // Each line keeps only its first path segment after an optional "modlib/" prefix, so
        // "modlib/foo/data" and "baz" give "baz+foo" after sorting; a missing file gives no mods.
        val mods = runCatching { paths.activeMods.readLines() }.getOrDefault(emptyList())
            .map { it.trim().removePrefix("modlib/").substringBefore('/') }
            .filter { it.isNotEmpty() }.sorted().joinToString("+")
        // With no mods the last segment is "none", so an unmodded build still has a three-part
        // fingerprint.
        val raw = "a20399.$lib.${mods.ifEmpty { "none" }}"
        // Every character outside digits, letters and . _ : + - becomes an underscore, and the
        // result is capped at 96 characters.
        return raw.replace(Regex("[^0-9A-Za-z._:+-]"), "_").take(96)
    }

    /** Whether any mod is listed as active. */
    fun modsOn(paths: GamePaths): Boolean =
        runCatching { paths.activeMods.readLines() }.getOrDefault(emptyList())
            .any { it.isNotBlank() }

    /** Result of the hello probe: reachability, round trip in ms and the server's colo/country. */
    data class Hello(val ok: Boolean, val ms: Long, val colo: String, val country: String)
    /**
     * Runs on the IO dispatcher because post blocks on the network.
     */
    suspend fun hello(server: String): Hello = withContext(Dispatchers.IO) {
        // onlineHello (OnlineHello.kt) times a second, warm round trip and reads the server's "ok";
        // a Failure goes to the caller, which explains its reason.
        onlineHello(server)
    }

    /** POST /v1/hello only to read how many players are waiting. */
    fun status(server: String, fp: String, inputMode: String = "any"): Int {
        val body = JSONObject().put("v", NET_VERSION).put("game", GAME)
            .put("fp", fp).put("input_mode", inputMode)
        // A missing "waiting" field reads as 0, while any post failure propagates as Failure.
        return post(server, "/v1/hello", body).optInt("waiting", 0)
    }

    // === Rooms: host/quick/join/poll/leave === //

    data class Opts(val delay: Int, val relay: Boolean)

    /** The other side's record as returned by the server. */
    data class Peer(
        val name: String, val addrs: List<String>, val seen: String,
        val playerId: String = ""
    )
    data class Room(val code: String, val key: String, val token: String = "", val inputMode: String = "any")
    /**
     * Result of Quick Match. The server picks the role: on "join" the host's record and its match
     * options come with the answer; otherwise this side hosts with its own options.
     */
    data class Quick(val code: String, val key: String, val host: Peer?,
                     val opts: Opts, val token: String = "", val inputMode: String = "any")

    /** Opens a room on the server and returns its code and key. */
    fun host(server: String, name: String, fp: String, addrs: List<String>, opts: Opts,
             inputMode: String = "any", playerId: String = ""): Room {
        /**
         * The input mode is sent with the room so the server can match compatible players.
         */
        val body = base(name, fp, addrs).put("opts", optsJson(opts)).put("input_mode", inputMode)
        if (playerId.isNotEmpty()) body.put("player_id", playerId)
        /**
         * A missing code or key makes getString throw, while token and input mode fall back to
         * empty and the mode that was sent.
         */
        val r = post(server, "/v1/host", body)
        return Room(r.getString("code"), r.getString("key"), r.optString("token", ""),
            r.optString("input_mode", inputMode))
    }

    fun quick(server: String, name: String, fp: String, addrs: List<String>,
              opts: Opts, who: String, inputMode: String = "any", playerId: String = ""): Quick {
        val body = base(name, fp, addrs).put("opts", optsJson(opts)).put("who", who)
            .put("input_mode", inputMode)
        if (playerId.isNotEmpty()) body.put("player_id", playerId)
        val r = post(server, "/v1/quick", body)
        // Only the role "join" makes this side a guest; any other role, including a missing one,
        // means this side hosts with the options it proposed.
        return if (r.optString("role") == "join") Quick(
            r.getString("code"), r.getString("key"), peer(r.getJSONObject("host")),
            opts(r.optJSONObject("opts")), r.optString("token", ""),
            r.optString("input_mode", inputMode)
        ) else Quick(r.getString("code"), r.getString("key"), null, opts,
            r.optString("token", ""), r.optString("input_mode", inputMode))
    }

    private fun optsJson(o: Opts) = JSONObject().put("delay", o.delay).put("relay", o.relay)

    /**
     * A guest's result: the room key, the host's record and the match options the host chose.
     */
    data class Joined(val key: String, val host: Peer, val opts: Opts,
                      val token: String = "", val inputMode: String = "any")

    fun join(server: String, code: String, name: String, fp: String,
             addrs: List<String>, inputMode: String = "any", playerId: String = ""): Joined {
        val body = base(name, fp, addrs).put("code", code).put("input_mode", inputMode)
        if (playerId.isNotEmpty()) body.put("player_id", playerId)
        val r = post(server, "/v1/join", body)
        // Unlike host and quick, a missing input mode here falls back to "any" rather than to the
        // mode that was sent.
        return Joined(r.getString("key"), peer(r.getJSONObject("host")), opts(r.optJSONObject("opts")),
            r.optString("token", ""), r.optString("input_mode", "any"))
    }

    /** Host polling: the record of who entered, or null while nobody entered. */
    fun pollGuest(server: String, room: Room): Peer? {
        // Code and key together identify the room; the key is returned by host or quick.
        val body = JSONObject().put("code", room.code).put("key", room.key)
        // A reply without a "guest" object yields null, so callers keep polling.
        return post(server, "/v1/poll", body).optJSONObject("guest")?.let { peer(it) }
    }

    fun leave(server: String, room: Room) {
        // Every failure, including Failure, is swallowed, so leaving never throws.
        runCatching { post(server, "/v1/leave", JSONObject().put("code", room.code).put("key", room.key)) }
    }

    /** WebSocket URL of the message relay for a room. */
    fun relayUrl(server: String, code: String, key: String): String =
        "$server/v1/ws?code=${URLEncoder.encode(code, "UTF-8")}&key=${URLEncoder.encode(key, "UTF-8")}"

    // === plumbing === //

    private fun base(name: String, fp: String, addrs: List<String>) =
        JSONObject().put("v", NET_VERSION).put("game", GAME).put("fp", fp)
            .put("name", cleanName(name)).put("addrs", JSONArray(addrs.take(8)))

    /** Player record from the server: name, addresses, the address it saw and the player id. */
    private fun peer(o: JSONObject): Peer {
        // A missing addrs array yields an empty address list instead of an exception.
        val arr = o.optJSONArray("addrs") ?: JSONArray()
        val name = o.optString("name")
        val addrs = (0 until arr.length()).map { arr.getString(it) }
        return Peer(name, addrs, o.optString("seen"), o.optString("player_id", ""))
    }

    /** Options come from the server; delay is clamped to 0..4 and relay defaults to on. */
    private fun opts(o: JSONObject?) =
        Opts(o?.optInt("delay", 0)?.coerceIn(0, 4) ?: 0, o?.optBoolean("relay", true) ?: true)

    /** HTTPS always; plain HTTP only for 192.168.x, 10.x and 127.0.0.1. Placeholders are refused. */
    fun isAllowedServer(server: String): Boolean = !isPlaceholder(server) &&
        (server.startsWith("https://") || server.startsWith("http://192.168.") ||
         server.startsWith("http://10.") || server.startsWith("http://127.0.0.1"))

    /**
     * Every request goes through here; it either returns a parsed JSON object or throws Failure.
     */
    internal fun post(server: String, path: String, body: JSONObject): JSONObject {
        // The check runs before any connection is opened.
        if (!isAllowedServer(server)) throw Failure("server")
        val conn = URL(server + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 6000
            conn.readTimeout = 10000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("User-Agent", "HiddenLeaf-Android")
            // The body is sent as UTF-8 JSON; the stream is closed before the response code is
            // read.
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            // Error replies (400 and up) are read from the error stream so their JSON error text
            // is still seen; a missing stream gives empty text.
            val text = (if (code >= 400) conn.errorStream else conn.inputStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            // A quota answer marks the service as exhausted.
            if (code >= 400 && OnlineQuota.isQuotaAnswer(code, text)) {
                // The service is marked exhausted before throwing, so the quota state changes even
                // if the caller ignores the reason.
                OnlineQuota.exhausted(); throw Failure("quota")
            }
            // Text that is not JSON, including an empty body, throws here and becomes
            // Failure("network").
            val o = JSONObject(text)
            // This runs before the error field is checked, so a parsed error reply also resets the
            // quota state.
            OnlineQuota.working() // a valid answer means the service is working
            val err = o.optString("error")
            // A server error string such as "full" becomes the Failure reason that explain maps to
            // a message.
            if (err.isNotEmpty()) throw Failure(err)
            // An error status without an error text fails as "network", like one with no body.
            if (code >= 400) throw Failure("network")
            return o
        } catch (e: Failure) { throw e
        } catch (e: Exception) { throw Failure("network")
        } finally { conn.disconnect() }
    }

    /** Maps an error code from the server (or from post()) to a string resource. */
    fun explain(why: String): Int = when (why) {
        "busy" -> R.string.online_err_busy
        "full" -> R.string.online_err_full
        "no room" -> R.string.online_err_no_room
        "different" -> R.string.online_err_different
        "game" -> R.string.online_err_version
        "version" -> R.string.online_err_version
        "network" -> R.string.online_err_network
        "server" -> R.string.online_err_server
        "input_mode" -> R.string.online_err_input_mode
        "quota" -> R.string.online_err_quota
        else -> R.string.online_err_other
    }

    // === NAT: STUN (RFC 5389) over UDP === //

    /** STUN servers asked for the public address: a setting, so runs here can point it elsewhere. */
    @Volatile var stunServers = listOf("stun.l.google.com" to 19302, "stun.cloudflare.com" to 3478)

    /**
     * Sends STUN binding requests from this socket, so the answers give the public ip:port of
     * this socket's own NAT mapping. Up to three rounds 400 ms apart, within timeoutMs.
     */
    fun stun(socket: DatagramSocket, timeoutMs: Long = 1500L): List<String> {
        // Host names are resolved on every call; a server that cannot be resolved to an IPv4
        // address is dropped.
        val servers = stunServers
            .mapNotNull { (h, p) -> runCatching {
                val a = InetAddress.getAllByName(h).filterIsInstance<Inet4Address>().first()
                InetSocketAddress(a, p)   // IPv4 only
            }.getOrNull() }
        if (servers.isEmpty()) return emptyList()
        val rng = SecureRandom()
        val txns = mutableListOf<ByteArray>()
        // Distinct ip:port strings in arrival order.
        val found = linkedSetOf<String>()
        // The caller's timeout is saved because the loop sets its own short timeout on the shared
        // socket.
        val old = socket.soTimeout
        try {
            val deadline = System.currentTimeMillis() + timeoutMs
            var sent = 0L; var rounds = 0
            // The loop stops at the deadline or once as many distinct addresses as servers have
            // arrived.
            while (System.currentTimeMillis() < deadline && found.size < servers.size) {
                // up to 3 rounds, 400 ms apart
                if (rounds < 3 && System.currentTimeMillis() - sent >= 400) {
                    // Rounds start at 0, 400 and 800 ms; with the default 1500 ms there is room
                    // for all three.
                    sent = System.currentTimeMillis(); rounds++
                    for (s in servers) {
                        // 20-byte header: type 0x0001 in bytes 0–1, message length 0 in bytes 2–3,
                        // then the cookie and a 12-byte transaction id.
                        val req = ByteArray(20); req[1] = 1          // binding req = 0x0001
                        COOKIE.copyInto(req, 4)
                        val tid = ByteArray(12); rng.nextBytes(tid); tid.copyInto(req, 8)
                        // Ids from all rounds are kept, so a late answer to an earlier round is
                        // still accepted.
                        txns += tid
                        runCatching { socket.send(DatagramPacket(req, 20, s)) }
                    }
                }
                // A short receive timeout lets the loop come back to send the next round and check
                // the deadline.
                socket.soTimeout = 150
                val buf = ByteArray(512); val pkt = DatagramPacket(buf, buf.size)
                // A timeout just restarts the loop; other errors end it, and the addresses found
                // so far are returned.
                try { socket.receive(pkt) } catch (e: SocketTimeoutException) { continue }
                parseStun(buf, pkt.length, txns)?.let { found += it }
            }
        } catch (e: Exception) {
        } finally { runCatching { socket.soTimeout = old } }
        return found.toList()
    }

    /** XOR-MAPPED-ADDRESS (0x0020) or plain MAPPED-ADDRESS (0x0001) of a binding success answer. */
    private fun parseStun(p: ByteArray, n: Int, asked: List<ByteArray>): String? {
        // Type bytes 0x01 0x01 mean a binding success response.
        if (n < 20 || p[0].toInt() != 0x01 || p[1].toInt() != 0x01) return null // binding success only
        for (i in 0..3) if (p[4 + i] != COOKIE[i]) return null                  // magic cookie
        // The answer must echo one of the transaction ids this call sent.
        if (asked.none { tid -> (0..11).all { p[8 + it] == tid[it] } }) return null
        // Attributes start after the 20-byte header, each with a 2-byte type, a 2-byte length and
        // then the value.
        var i = 20
        while (i + 4 <= n) {
            val type = ((p[i].toInt() and 0xff) shl 8) or (p[i + 1].toInt() and 0xff)
            val len = ((p[i + 2].toInt() and 0xff) shl 8) or (p[i + 3].toInt() and 0xff)
            // An attribute that runs past the received length rejects the whole packet.
            if (i + 4 + len > n) return null
            // Value byte 1 is the address family; 1 means IPv4, so IPv6 attributes are skipped.
            if ((type == 0x0020 || type == 0x0001) && len >= 8 && p[i + 5].toInt() == 1) {
                // For the plain attribute o is 0, so both XORs below leave the bytes unchanged.
                val o = if (type == 0x0020) 1 else 0
                // XOR port uses the top 16 bits of the cookie: bytes 0x6B 0x4F give 0x6B4F xor
                // 0x2112 = 0x4A5D = 19037.
                val port = (((p[i + 6].toInt() and 0xff) shl 8) or (p[i + 7].toInt() and 0xff)) xor (0x2112 * o)
                // Each address byte is XORed with the matching cookie byte, so 0xE1 xor 0x21 gives
                // 0xC0 = 192.
                val ip = (0..3).map { (p[i + 8 + it].toInt() xor (COOKIE[it] * o).toInt()) and 0xff }
                return "${ip.joinToString(".")}:$port"
            }
            // Values are padded to 4 bytes, so a length of 5 advances 4 + 5 + 3 = 12 bytes.
            i += 4 + len + ((4 - len % 4) % 4)
        }
        return null
    }

    /**
     * Up to three IPv4 addresses of this device's active, non-loopback interfaces, as ip:port.
     * 169.254.x, 192.0.0.x and 0.x addresses are skipped.
     */
    fun localAddresses(port: Int): List<String> = runCatching {
        // Any failure while listing interfaces gives an empty list.
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .sortedBy { ni ->
                // private LAN classes first
                val addr = ni.inetAddresses.asSequence()
                    .filterIsInstance<Inet4Address>().firstOrNull()?.hostAddress.orEmpty()
                // Interfaces are ranked by their first IPv4 address; the sort is stable, so equal
                // ranks keep system order.
                when {
                    addr.startsWith("192.168.") -> 0
                    addr.startsWith("10.") -> 1
                    addr.startsWith("172.") -> 2
                    else -> 3
                }
            }
            .flatMap { it.inetAddresses.asSequence() }
            .filterIsInstance<Inet4Address>()
            .mapNotNull { it.hostAddress }
            .filter { !it.startsWith("169.254.") && !it.startsWith("192.0.0.") && !it.startsWith("0.") }
            .map { "$it:$port" }
            .take(3)
            .toList()
    }.getOrDefault(emptyList())

    /**
     * Addresses to try for a peer: its listed ip:port entries, then the ip the server saw
     * combined with each listed port; at most 8, without duplicates.
     */
    fun candidates(peer: Peer): List<String> {
        val obs = Regex("[0-9.]{7,15}").matches(peer.seen)
        val priv = linkedSetOf<String>()
        // only plain ip:port strings are passed on
        peer.addrs.filter { Regex("[0-9.]{7,15}:\\d{1,5}").matches(it) }.forEach { priv += it }
        if (obs) peer.addrs.forEach { priv += "${peer.seen}:${it.substringAfterLast(':')}" }
        return priv.take(8)
    }

    // === session handoff file (online/session.txt) === //

    /** One-shot handoff data written to session.txt for the engine. "host" is the network role. */
    data class Session(
        val host: Boolean, val port: Int, val code: String,
        val me: String, val peer: String, val addrs: List<String>,
        val delay: Int, val relay: Boolean, val relayUrl: String,
        val token: String = "", val inputMode: String = "any",
        val broadcastSpec: Boolean = false, val ranked: Boolean = false,
        val server: String = "", val opponentId: String = ""
    )

    /**
     * The same path is used by both writers and by readSession.
     */
    fun sessionFile(paths: GamePaths) = File(paths.root, "online/session.txt")

    fun writeSession(paths: GamePaths, s: Session) {
        /**
         * Creates the online folder if it does not exist yet.
         */
        val f = sessionFile(paths).apply { parentFile?.mkdirs() }
        // Names are cleaned so they cannot break the key=value lines.
        val tmp = StringBuilder("v=1\n")
        tmp.append("role=").append(if (s.host) "host" else "guest").append('\n')
        /**
         * Epoch seconds; readSession rejects the file once this value is too old.
         */
        tmp.append("at=").append(System.currentTimeMillis() / 1000).append('\n')
        tmp.append("port=").append(s.port).append('\n')
        tmp.append("code=").append(s.code).append('\n')
        tmp.append("me=").append(cleanName(s.me)).append('\n')
        tmp.append("peer=").append(cleanName(s.peer)).append('\n')
        tmp.append("delay=").append(s.delay.coerceIn(0, 4)).append('\n')
        /**
         * Spectator broadcast needs the relay, so it forces relay on and makes the URL get
         * written.
         */
        tmp.append("relay=").append(if (s.relay || s.broadcastSpec) "1" else "0").append('\n')
        if (s.relay || s.broadcastSpec) tmp.append("relay_url=").append(s.relayUrl).append('\n')
        if (s.broadcastSpec) tmp.append("broadcast_spec=1\n")
        if (s.ranked) tmp.append("ranked=1\n")
        if (s.server.isNotEmpty()) tmp.append("server=").append(s.server).append('\n')
        if (s.opponentId.isNotEmpty()) tmp.append("opponent_id=").append(s.opponentId).append('\n')
        if (s.token.isNotEmpty()) tmp.append("token=").append(s.token).append('\n')
        if (s.inputMode.isNotEmpty()) tmp.append("input_mode=").append(s.inputMode).append('\n')
        /**
         * One addr line per candidate; readSession groups repeated keys into a list.
         */
        s.addrs.forEach { tmp.append("addr=").append(it).append('\n') }
        // Write to a temp file and rename, so a half-written session is never read.
        val tmpFile = File(f.parentFile, "session.tmp")
        tmpFile.writeText(tmp.toString())
        /**
         * If the rename fails, the old file is deleted and the rename is tried once more.
         */
        if (!tmpFile.renameTo(f)) { f.delete(); tmpFile.renameTo(f) }
    }

    /** One-shot session for a spectator: no peer addresses, just code, names and the relay URL. */
    fun writeSpectatorSession(paths: GamePaths, code: String, me: String, matchLabel: String, relayUrl: String) {
        val f = sessionFile(paths).apply { parentFile?.mkdirs() }
        // The match label is limited to 40 characters but not cleaned like the player name.
        val text = "v=1\nrole=spectator\n" +
            "at=${System.currentTimeMillis() / 1000}\n" +
            "port=0\n" +
            "code=$code\n" +
            "me=${cleanName(me)}\n" +
            "peer=${matchLabel.take(40)}\n" +
            "delay=0\nrelay=1\n" +
            "relay_url=$relayUrl\n"
        val tmpFile = File(f.parentFile, "session.tmp")
        tmpFile.writeText(text)
        // Same rename step as writeSession, so readers see the old file or the new one, never a
        // partial one.
        if (!tmpFile.renameTo(f)) { f.delete(); tmpFile.renameTo(f) }
    }

    /** Keys and values of the session file; empty if it is missing or its "at" is not
     *  within -60..180 seconds of now. */
    fun readSession(paths: GamePaths): Map<String, List<String>> {
        val f = sessionFile(paths)
        // A missing or unreadable file gives no pairs, which then fails the "at" check below.
        val pairs = runCatching {
            f.readLines().mapNotNull { line ->
                val i = line.indexOf('=')
                // Only the first '=' splits, so values may contain '='; lines without a key are
                // dropped.
                if (i > 0) line.substring(0, i) to line.substring(i + 1) else null
            }
        }.getOrDefault(listOf()).groupBy({ it.first }, { it.second })
        // A missing or non-numeric "at" makes the whole file count as absent.
        val at = pairs["at"]?.firstOrNull()?.toLongOrNull() ?: return emptyMap()
        // A file written 100 s ago is returned and one written 200 s ago is not; up to 60 s in the
        // future is also accepted.
        return if (System.currentTimeMillis() / 1000 - at !in -60..SESSION_MAX_AGE_S) emptyMap() else pairs
    }

    /** Error code reported by the server or by post(). */
    class Failure(val why: String) : Exception(why)
}
