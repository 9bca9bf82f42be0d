package com.calrelix.hiddenleaf.data

import android.content.Context
import android.net.wifi.WifiManager
import com.calrelix.hiddenleaf.R
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.SecureRandom
import java.util.Collections

/**
 * LAN play: discovery and dial-back over UDP. A host sends [Beacon]s on
 * [PORT], a joiner answers with a [Join], and the host replies with an
 * [Accept] or a [Reject]. The paired match itself runs as an
 * [Online.Session] built by [session].
 */
object Lan {
	const val PORT = 47655
	const val MAGIC = "HLLAN"

	// Beacon cadence.
	const val BEACON_EVERY_MS = 1_000L

	// Hard cap on a search window.
	const val SEARCH_MAX_MS = 300_000L

	// Hard cap on hosting.
	const val HOST_MAX_MS = 600_000L

	// No activity from the host for this long means it is gone.
	const val HOST_GONE_MS = 4_000L

	// Accept cadence, how long accepts keep being re-sent, and the joiner's
	// join cadence and give-up.
	const val ACCEPT_EVERY_MS = 150L
	/**
	 * About 16 accepts at ACCEPT_EVERY_MS.
	 */
	const val ACCEPT_LINGER_MS = 2_500L
	const val JOIN_EVERY_MS = 400L
	/**
	 * About 15 joins at JOIN_EVERY_MS before giving up.
	 */
	const val JOIN_TIMEOUT_MS = 6_000L

	// Unicast sweep cadence.
	const val SWEEP_EVERY_MS = 3_000L

	// Anything bigger than this is not a LAN frame.
	private const val MAX_BYTES = 1400

	data class Beacon(
		val v: Int,
		val game: String,
		val room: String,
		val name: String,
		val fp: String,
		val port: Int,
		/** Extra addresses the host offers beyond the one seen on the socket. */
		val addrs: List<String>
	) : Msg

	/** Joiner → host. */
	data class Join(
		val v: Int,
		val game: String,
		val room: String,
		val name: String,
		val fp: String,
		val port: Int,
		val addrs: List<String>,
		val nonce: String
	) : Msg

	/** Host → joiner. */
	data class Accept(
		val room: String,
		val name: String,
		val delay: Int,
		val nonce: String
	) : Msg

	data class Reject(val room: String, val why: String, val nonce: String) : Msg

	/** One discovered host: its beacon, the sender address and when it was seen. */
	data class Found(val beacon: Beacon, val from: String, val seen: Long) {
		/** Everything worth dialing: the sender's own address first, then
		 *  the addresses the beacon offers. */
		fun candidates(): List<String> {
			// The sender is used only when it is a bare dotted IPv4, and it comes first so
			// distinct() keeps it ahead of the offered addresses.
			val ips = (if (IP.matches(from)) listOf("$from:${beacon.port}")
				else emptyList()) + beacon.addrs
			return ips.distinct().take(8)
		}

		/** True when the beacon matches the protocol version, game and
		 *  fingerprint. */
		fun compatible(fp: String): Boolean =
			beacon.v == 1 && beacon.game == "un5" && beacon.fp == fp
	}

	sealed interface Msg

	private val IP = Regex("""\d{1,3}(\.\d{1,3}){3}""")
	private val ADDR = Regex("""\d{1,3}(\.\d{1,3}){3}:\d{1,5}""")
	private val ROOM = Regex("""[0-9A-F]{6}""")
	private val NONCE = Regex("""[0-9a-f]{1,16}""")
	private val random = SecureRandom()

	/** Six random uppercase hex characters. */
	fun newRoom(): String = "%06X".format(random.nextInt(1 shl 24))

	/** Per-attempt ticket that [Accept]/[Reject] echo. */
	fun newNonce(): String = "%016x".format(random.nextLong())

	/** The session code of a LAN room. */
	fun code(room: String): String = "LAN$room"

	/** Material for the paired match; addrs are kept only as ip:port
	 *  literals, deduplicated and capped at eight. */
	fun session(
		host: Boolean,
		port: Int,
		room: String,
		me: String,
		peer: String,
		addrs: List<String>,
		delay: Int
	): Online.Session = Online.Session(
		host = host,
		port = port,
		code = code(room),
		me = me,
		peer = peer,
		addrs = addrs.filter { ADDR.matches(it) }.distinct().take(8),
		delay = delay,
		relay = false,
		relayUrl = ""
	)

	// ── wire: a magic line, then key=value lines ──

	fun encode(m: Msg): ByteArray {
		val out = StringBuilder().append("$MAGIC\n")
		fun put(k: String, v: Any) { out.append("$k=$v\n") }
		when (m) {
			is Beacon -> {
				put("t", "beacon")
				put("v", m.v)
				put("game", m.game)
				put("room", m.room)
				put("name", Online.cleanName(m.name))
				put("fp", cleanFp(m.fp))
				put("port", m.port)
				// At most four addresses go out; the receiver keeps only those matching ADDR,
				// again up to four.
				m.addrs.take(4).forEach { put("addr", it) }
			}
			is Join -> {
				put("t", "join")
				put("v", m.v)
				put("game", m.game)
				put("room", m.room)
				put("name", Online.cleanName(m.name))
				put("fp", cleanFp(m.fp))
				put("port", m.port)
				put("nonce", m.nonce)
				m.addrs.take(4).forEach { put("addr", it) }
			}
			is Accept -> {
				put("t", "accept")
				put("room", m.room)
				put("name", Online.cleanName(m.name))
				// Delay is clamped to 0..4 here and again when decoded.
				put("delay", m.delay.coerceIn(0, 4))
				put("nonce", m.nonce)
			}
			is Reject -> {
				put("t", "reject")
				put("room", m.room)
				// Letters only, up to 16, matching what decode keeps and what explain() looks up.
				put("why", m.why.filter { it.isLetter() }.take(16))
				put("nonce", m.nonce)
			}
		}
		// Any remaining non-ASCII character is encoded as '?'.
		return out.toString().toByteArray(Charsets.US_ASCII)
	}

	fun decode(b: ByteArray, n: Int = b.size): Msg? {
		// Frames no longer than the magic, or longer than MAX_BYTES, are dropped before any
		// parsing.
		if (n <= MAGIC.length || n > MAX_BYTES) return null
		val lines = String(b, 0, n, Charsets.US_ASCII).split('\n')
		// The first line must equal the magic exactly, so a trailing '\r' fails it.
		if (lines.first() != MAGIC) return null
		// Keys split at the first '=', so values may contain '='; lines with no key are dropped.
		// Repeated keys keep every value in order, which is how several addr lines arrive.
		val f = lines.drop(1)
			.mapNotNull { l -> l.indexOf('=').takeIf { it > 0 }
				?.let { l.substring(0, it) to l.substring(it + 1) } }
			.groupBy({ it.first }, { it.second })
		fun one(k: String): String? = f[k]?.firstOrNull()
		// Every message type must carry a six-digit uppercase hex room, or the frame is dropped.
		val room = one("room")?.takeIf { it.matches(ROOM) } ?: return null
		val name = Online.cleanName(one("name") ?: "")
		// the nonce is unused on beacons and required on join/accept/reject
		val nonce = one("nonce")?.takeIf { it.matches(NONCE) }
		// A missing type drops the frame, and an unknown type yields null.
		return when (one("t") ?: return null) {
			"beacon", "join" -> {
				val v = one("v")?.toIntOrNull() ?: return null
				val game = (one("game") ?: return null).take(16)
				val port = one("port")?.toIntOrNull()?.takeIf { it in 1..65535 }
					?: return null
				val addrs = f["addr"].orEmpty()
					.filter { it.matches(ADDR) }.take(4)
				val fp = cleanFp(one("fp") ?: "")
				if (one("t") == "beacon")
					Beacon(v, game, room, name, fp, port, addrs)
				else Join(v, game, room, name, fp, port, addrs, nonce ?: return null)
			}
			"accept" -> Accept(room, name, (one("delay")?.toIntOrNull() ?: 0)
				.coerceIn(0, 4), nonce ?: return null)
			"reject" -> Reject(room,
				(one("why") ?: "").filter { it.isLetter() }.take(16),
				nonce ?: return null)
			else -> null
		}
	}

	/**
	 * Applied on both encode and decode, so compatible() compares cleaned fingerprints.
	 */
	private fun cleanFp(fp: String): String =
		fp.replace(Regex("""[^0-9A-Za-z._:+-]"""), "_").take(96)

	/** A rejection reason → its message. */
	fun explain(why: String): Int = when (why) {
		"full" -> R.string.online_err_full
		"game", "version", "different" -> R.string.online_err_different
		else -> R.string.lan_err_refused
	}

	// ── sockets (best effort: failures just leave fewer targets) ──

	/** Where a UDP copy goes: the limited broadcast plus the IPv4 broadcast
	 *  address of each interface that is up and not loopback. */
	fun broadcastTargets(): List<InetAddress> {
		// A set, so a broadcast address shared by two interfaces is targeted once.
		val out = mutableSetOf<InetAddress>()
		// Kept apart so a failing interface scan still leaves the limited broadcast.
		runCatching { out += InetAddress.getByName("255.255.255.255") }
		runCatching {
			for (j in Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!j.isUp || j.isLoopback) continue
				for (ia in j.interfaceAddresses) {
					if (ia.address is Inet4Address)
						ia.broadcast?.let { out += it }
				}
			}
		}
		return out.toList()
	}

	/** The unicast fallback: every other host address (1..254) in the /24
	 *  of each site-local IPv4 address on a swept interface. */
	fun sweepTargets(): List<InetAddress> {
		val out = mutableListOf<InetAddress>()
		runCatching {
			for (j in Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!j.isUp || j.isLoopback) continue
				if (!SWEEP_IFACE.containsMatchIn(j.name)) continue
				for (ia in j.interfaceAddresses) {
					val ip = ia.address as? Inet4Address ?: continue
					// Only site-local addresses with a prefix of 16 or longer are swept, and the
					// sweep always covers the address's /24 whatever that prefix is.
					if (!ip.isSiteLocalAddress || ia.networkPrefixLength < 16)
						continue
					val a = ip.address
					// our /24: the host octets 1..254, skipping ourselves
					for (x in 1..254) {
						// Bytes are signed, so the last octet is masked to 0..255 before
						// comparing; unmasked, an octet above 127 would never match and our own
						// address would be swept.
						if (x == a[3].toInt() and 0xff) continue
						out += InetAddress.getByAddress(
							byteArrayOf(a[0], a[1], a[2], x.toByte()))
					}
				}
			}
		}
		return out
	}

	// Interface name prefixes the sweep covers.
	private val SWEEP_IFACE = Regex("""^(wlan|swlan|eth|ap|rndis|usb)""")

	/** Acquires a non-reference-counted multicast lock; null when the
	 *  platform gives none. */
	fun multicastLock(context: Context): WifiManager.MulticastLock? =
		runCatching {
			val wm = context.applicationContext
				.getSystemService(Context.WIFI_SERVICE) as? WifiManager
			wm?.createMulticastLock("hiddenleaf-lan")
				?.also { it.setReferenceCounted(false) }
				?.also { it.acquire() }
		}.getOrNull()
}
