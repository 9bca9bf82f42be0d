package com.calrelix.hiddenleaf.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calrelix.hiddenleaf.R
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The working part: opens the socket, asks the service, waits for an opponent,
// and starts the game. The screen only shows what is happening, all decisions are here.
class OnlineLobby(app: Application) : AndroidViewModel(app) {

    val prefs = OnlinePrefs(app)
    private val paths = GamePaths(app)

    internal val _state = MutableStateFlow<LobbyState>(LobbyState.Idle)
    val state: StateFlow<LobbyState> = _state.asStateFlow()

    private var job: Job? = null
    private var socket: DatagramSocket? = null
    // the room this player opened, so that it closes when the battle is canceled
    private var room: Online.Room? = null
    private var roomServer: String = ""
    // the "check server" button next to the name of the service
    private val _test = MutableStateFlow<ServerTest>(ServerTest.Idle)
    val test: StateFlow<ServerTest> = _test.asStateFlow()

    // a random id of this lobby, sent with each quick match request
    private val who: String = ByteArray(12).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    // number of players waiting, as the service reports it
    private val _waiting = MutableStateFlow(0)
    val waiting: StateFlow<Int> = _waiting.asStateFlow()

    init {
        OnlineQuota.attach(app)
    }

    // local hosts found, updated while the search runs
    private val _lanHosts = MutableStateFlow<List<Lan.Found>>(emptyList())
    val lanHosts: StateFlow<List<Lan.Found>> = _lanHosts.asStateFlow()
    // listening socket while we are searching, so that it can be closed from outside
    @Volatile private var scanSocket: DatagramSocket? = null

    fun checkService(fp: String) {
        if (!autoCheck) return
        val prefs = prefs.state.value
        val server = Online.cleanServer(prefs.server)
        val inputMode = Online.effectiveInputMode(prefs.inputMode)
        viewModelScope.launch(Dispatchers.IO) {
            // Any failure shows as 0 players waiting.
            val n = try { Online.status(server, fp, inputMode) } catch (_: Online.Failure) { 0 }
            _waiting.value = n
        }
    }

    // online matches are for the base game only: with mods on, the lobby shows an error
    private fun baseGameOnly(): Boolean {
        if (!Online.modsOn(paths)) return true

        _state.value = LobbyState.Failed(R.string.online_mods_only)
        return false
    }

    fun update(s: OnlinePrefs.State) {
        prefs.set(s)
        // the answer to the server check no longer applies to another address
        if (_test.value !is ServerTest.Running) _test.value = ServerTest.Idle
    }

    // Asks the service for its hello and shows whether it speaks our version.
    fun testServer() {
        val server = Online.cleanServer(prefs.state.value.server)
        _test.value = ServerTest.Running
        viewModelScope.launch {
            _test.value = try {
                val h = Online.hello(server)
                if (h.ok) ServerTest.Done(h) else ServerTest.Failed(R.string.online_err_version)
            } catch (e: Online.Failure) {
                ServerTest.Failed(Online.explain(e.why))
            }
        }
    }

    /**
     * The same as createForLobby, without handing the code to the caller.
     */
    fun create(fp: String, start: () -> Unit) = createForLobby(fp, null, start)

    // Creates a room. The code is handed to the caller as soon as it becomes known,
    // before we wait for the opponent.
    fun createForLobby(fp: String, onCode: ((String) -> Unit)?, start: () -> Unit) {
        // Only one job runs at a time; a second call while one is active is ignored.
        if (job?.isActive == true) return
        if (!baseGameOnly()) return
        val prefs = prefs.state.value
        val server = Online.cleanServer(prefs.server)

        job = viewModelScope.launch(Dispatchers.IO) {
            try {
                _state.value = LobbyState.Working(R.string.online_step_address)
                val sock = openSocket()
                // Address for a friend on the Internet and address for a neighbor in the same Wi-Fi.
                val mine = (Online.stun(sock) + Online.localAddresses(sock.localPort)).distinct()
                ActivityLog.info("online", "room: own addresses ${mine.joinToString()}")

                _state.value = LobbyState.Working(R.string.online_step_room)
                val inputMode = Online.effectiveInputMode(prefs.inputMode)
                val ownPlayerId = OnlineAdvanced.identity(getApplication()).first
                val r = Online.host(server, prefs.name, fp, mine,
                    Online.Opts(prefs.delay, prefs.relay), inputMode, ownPlayerId)
                room = r
                roomServer = server
                _state.value = LobbyState.Waiting(r.code)
                // The state shows the code before the caller hears of it.
                onCode?.invoke(r.code)
                ActivityLog.info("online", "room ${r.code} open (input=$inputMode)")

                // until = Long.MAX_VALUE keeps the room open until the job is cancelled;
                // broadcastSpec also forces the relay on in the session.
                waitForGuest(server, r, sock, prefs, start,
                    maxBackoff = 30_000L, until = Long.MAX_VALUE, broadcastSpec = true)
            } catch (e: Online.Failure) {
                ActivityLog.info("online", "room failed: ${e.why}")
                _state.value = LobbyState.Failed(Online.explain(e.why))
                // Closes the socket and, if a room was already opened, tells the service it is
                // left.
                closeRoom()
            } catch (_: IOException) {
                _state.value = LobbyState.Failed(R.string.online_err_network)
                closeRoom()
            }
        }
    }

    // The open wait itself, shared by a battle with a code and a quick match.
    // maxBackoff is the longest pause between two polls of the service,
    // until is when to stop. Returns true once the match started, false when time is up.
    private suspend fun waitForGuest(
        server: String, room: Online.Room, socket: DatagramSocket,
        prefs: OnlinePrefs.State, start: () -> Unit, maxBackoff: Long, until: Long,
        broadcastSpec: Boolean = false, ranked: Boolean = false,
    ): Boolean {
        // The pause starts at 2 s, doubles on each network failure and goes back to 2 s after any
        // successful poll: 2, 4, 8, 16, 30, 30 s with maxBackoff 30 s, and 2, 4, 4 s with 4 s.
        var backoff = 2_000L
        var holeRefresh = System.currentTimeMillis()
        // The time is checked before the pause, so the loop can end up to one backoff after until.
        while (System.currentTimeMillis() < until) {
            delay(backoff)
            val guest = try {
                Online.pollGuest(server, room).also { backoff = 2_000L }
            } catch (e: Online.Failure) {
                // Only "network" failures are retried with a longer pause; every other failure
                // goes to the caller, which for a quick match may be "no room".
                if (e.why != "network") throw e
                backoff = (backoff * 2).coerceAtMost(maxBackoff); null
            }
            if (guest != null) {
                ActivityLog.info("online", "room ${room.code}: ${guest.name} joined from ${guest.seen}, " +
                    "addresses ${guest.addrs.joinToString()}")
                launchMatch(Online.Session(
                    host = true, port = socket.localPort, code = room.code,
                    me = prefs.name, peer = guest.name,
                    addrs = Online.candidates(guest), delay = prefs.delay,
                    relay = prefs.relay || broadcastSpec,
                    relayUrl = Online.relayUrl(server, room.code, room.key),
                    token = room.token, inputMode = room.inputMode,
                    broadcastSpec = broadcastSpec, ranked = ranked,
                    server = server, opponentId = guest.playerId,
                ), start)
                // Cleared once the match is launched, so closeRoom and onCleared do not tell the
                // service to leave a room that is now in play.
                this.room = null
                return true
            }
            // a STUN request every 20 seconds keeps the mapping in the router open
            if (System.currentTimeMillis() - holeRefresh > 20_000L) {
                holeRefresh = System.currentTimeMillis()
                Online.stun(socket, timeoutMs = 600L)
            }
        }
        return false
    }

    // Quick match: the service either puts us as a guest into a room that is waiting,
    // or opens a room for us to wait in.
    // ranked == true is the ranked queue.
    fun quick(fp: String, ranked: Boolean = false,
              inputModeOverride: String? = null, start: () -> Unit) {
        if (job?.isActive == true) return
        if (!baseGameOnly()) return
        val prefs = prefs.state.value
        val server = Online.cleanServer(prefs.server)
        // ranked players queue apart from the regular quick match
        val channel = if (ranked) "$fp#ranked" else fp

        job = viewModelScope.launch(Dispatchers.IO) {
            try {
                _state.value = LobbyState.Working(R.string.online_step_address)
                val sock = openSocket()
                val mine = (Online.stun(sock) + Online.localAddresses(sock.localPort)).distinct()
                ActivityLog.info("online", "quick match (ranked=$ranked, " +
                    "mode=${inputModeOverride ?: prefs.inputMode}): own addresses ${mine.joinToString()}")

                val started = System.currentTimeMillis()
                _state.value = LobbyState.Searching(started)
                // started is never reset, so the 10 minutes cover every new search made after a
                // room was let go.
                while (isActive) {
                    if (System.currentTimeMillis() - started > QUICK_MAX_MS) {
                        ActivityLog.info("online", "quick match: nobody in 10 minutes")
                        _state.value = LobbyState.Failed(R.string.online_err_quick_timeout)
                        closeRoom()
                        return@launch
                    }
                    // The input mode is worked out again in each round.
                    val inputMode = inputModeOverride ?: Online.effectiveInputMode(prefs.inputMode)
                    val ownPlayerId = OnlineAdvanced.identity(getApplication()).first
                    val q = Online.quick(server, prefs.name, channel, mine,
                        Online.Opts(prefs.delay, prefs.relay), who, inputMode, ownPlayerId)
                    val guest = q.host
                    if (guest != null) {
                        // we found a room, we are a guest
                        ActivityLog.info("online", "quick match: in room ${q.code} of ${guest.name} " +
                            "(${guest.seen}), addresses ${guest.addrs.joinToString()}")
                        launchMatch(Online.Session(
                            host = false, port = sock.localPort, code = q.code,
                            me = prefs.name, peer = guest.name,
                            addrs = Online.candidates(guest), delay = q.opts.delay,
                            relay = q.opts.relay && prefs.relay,
                            relayUrl = Online.relayUrl(server, q.code, q.key),
                            token = q.token, inputMode = q.inputMode,
                            ranked = ranked,
                            server = server, opponentId = guest.playerId,
                        ), start)
                        return@launch
                    }
                    // nobody waiting, we open a room and wait in it
                    val r = Online.Room(q.code, q.key, q.token, q.inputMode)
                    room = r
                    roomServer = server
                    ActivityLog.info("online", "quick match: waiting in room ${r.code}")
                    try {
                        // Here the wait for a guest lasts until the 10-minute limit; when it
                        // returns false, the check at the top of the loop ends the search.
                        if (waitForGuest(server, r, sock, prefs, start,
                            maxBackoff = 4_000L, until = started + QUICK_MAX_MS,
                            ranked = ranked)) return@launch
                    } catch (e: Online.Failure) {
                        // the service let the room go: search again
                        if (e.why != "no room") throw e
                        ActivityLog.info("online", "quick match: room ${r.code} let go " +
                            "by the service, searching again")
                        room = null
                    }
                }
            } catch (e: Online.Failure) {
                ActivityLog.info("online", "quick match failed: ${e.why}")
                _state.value = LobbyState.Failed(Online.explain(e.why))
                closeRoom()
            } catch (_: IOException) {
                _state.value = LobbyState.Failed(R.string.online_err_network)
                closeRoom()
            }
        }
    }

    companion object {
        // how long a quick match searches for an opponent
        const val QUICK_MAX_MS = 10 * 60_000L
        // when off, checkService asks the service nothing
        @Volatile var autoCheck = true
    }

    fun join(code: String, fp: String, start: () -> Unit) {
        if (job?.isActive == true) return
        if (!baseGameOnly()) return
        val prefs = prefs.state.value
        val server = Online.cleanServer(prefs.server)
        // "12 34-56" becomes "123456"; any number of digits other than six fails before any
        // network use.
        val digits = code.filter { it.isDigit() }
        if (digits.length != 6) {
            _state.value = LobbyState.Failed(R.string.online_err_code)
            return
        }

        job = viewModelScope.launch(Dispatchers.IO) {
            try {
                _state.value = LobbyState.Working(R.string.online_step_address)
                val sock = openSocket()
                val mine = (Online.stun(sock) + Online.localAddresses(sock.localPort)).distinct()

                _state.value = LobbyState.Working(R.string.online_step_join)
                val inputMode = Online.effectiveInputMode(prefs.inputMode)
                val ownPlayerId = OnlineAdvanced.identity(getApplication()).first
                val j = Online.join(server, digits, prefs.name, fp, mine, inputMode, ownPlayerId)
                ActivityLog.info("online", "joined room $digits of ${j.host.name} " +
                    "(${j.host.seen}), addresses ${j.host.addrs.joinToString()}")
                launchMatch(Online.Session(
                    host = false, port = sock.localPort, code = digits,
                    me = prefs.name, peer = j.host.name,
                    addrs = Online.candidates(j.host), delay = j.opts.delay,
                    relay = j.opts.relay && prefs.relay,
                    relayUrl = Online.relayUrl(server, digits, j.key),
                    token = j.token, inputMode = j.inputMode,
                    server = server, opponentId = j.host.playerId,
                ), start)
            } catch (e: Online.Failure) {
                ActivityLog.info("online", "join failed: ${e.why}")
                _state.value = LobbyState.Failed(Online.explain(e.why))
                // A guest has no room of its own, so only the socket is closed.
                closeSocket()
            } catch (_: IOException) {
                _state.value = LobbyState.Failed(R.string.online_err_network)
                closeSocket()
            }
        }
    }

    // Local match: the address is found on the local network, not through the service.

    // Opens a room, sends the beacon and waits for the one who found it to answer.
    // The beacon goes out to broadcast and is repeated - it is UDP and one packet
    // simply disappears. The room also dies if nobody comes in, so as not to hang forever.
    fun hostLan(fp: String, start: () -> Unit) {
        if (job?.isActive == true) return
        if (!baseGameOnly()) return
        val prefs = prefs.state.value

        job = viewModelScope.launch(Dispatchers.IO) {
            try {
                // broadcast allowed; a short receive timeout keeps the loop sending
                val sock = openSocket().apply {
                    broadcast = true
                    soTimeout = 100
                }
                val addrs = Online.localAddresses(sock.localPort)
                if (addrs.isEmpty()) { // Wi-Fi is off or the cable is not plugged in
                    _state.value = LobbyState.Failed(R.string.lan_err_no_network)
                    closeSocket()
                    return@launch
                }
                val code = Lan.newRoom()
                // Version 1 and "un5" must match what the host checks in a join.
                val beacon = Lan.encode(Lan.Beacon(1, "un5", code, prefs.name, fp,
                    sock.localPort, addrs))
                // our addresses without the port, for the host's screen
                val shown = addrs.map { it.substringBeforeLast(':') }
                _state.value = LobbyState.LanHosting(shown)
                ActivityLog.info("online", "local match $code open on port " +
                    "${sock.localPort}, addresses ${addrs.joinToString()}")

                var reply: ByteArray? = null   // the message to answer with
                var peer: SocketAddress? = null // who we answer
                var replyAt = 0L               // when we answered last time
                var found: Lan.Join? = null    // the guest who joined

                var foundAt = 0L               // when he joined
                var peerAddr = ""              // its actual address
                val buf = ByteArray(1500)

                val deadline = System.currentTimeMillis() + Lan.HOST_MAX_MS
                // 0 sends the first beacon at once and marks the first round for the refresh check
                // below.
                var nextBeacon = 0L
                var nextSweep = 0L
                var targets = Lan.broadcastTargets()
                while (isActive) {
                    val now = System.currentTimeMillis()
                    // the accept is repeated every 150 ms, in case a packet got lost
                    if (reply != null && peer != null && now - replyAt >= Lan.ACCEPT_EVERY_MS) {
                        runCatching { sock.send(DatagramPacket(reply, reply!!.size, peer)) }
                        replyAt = now
                    }
                    // after two and a half seconds of repeating the accept the match starts
                    val got = found
                    // The accept is repeated every 150 ms for 2.5 s, so about 16 copies go out
                    // before the match starts and the guest has many chances to receive one.
                    if (got != null && now - foundAt >= Lan.ACCEPT_LINGER_MS) {
                        ActivityLog.info("online", "local match $code: ${got.name} joined " +
                            "from $peerAddr, addresses ${got.addrs.joinToString()}")
                        // the address the join actually came from goes first,
                        // then the ones the guest listed
                        launchMatch(Lan.session(true, sock.localPort, code, prefs.name,
                            got.name, listOf(peerAddr) + got.addrs, prefs.delay), start)
                        return@launch
                    }
                    if (now > deadline) {
                        _state.value = LobbyState.Failed(R.string.lan_err_host_timeout)
                        closeSocket()
                        return@launch
                    }
                    // the beacon goes out again every second: UDP packets get lost
                    if (found == null && now - nextBeacon >= Lan.BEACON_EVERY_MS) {
                        // once per ten seconds we ask the OS for the
                        // network addresses again, a new network may have come up
                        if (nextBeacon != 0L && now / 1000 % 10L == 0L) {
                            // Refresh the targets only when the current wall-clock second ends in
                            // 0, and never on the first round, because the targets were just
                            // fetched before the loop.
                            targets = Lan.broadcastTargets()
                        }
                        for (target in targets) {
                            // a failed send is one lost broadcast, not the whole game
                            runCatching { sock.send(DatagramPacket(beacon, beacon.size, target, Lan.PORT)) }
                        }
                        nextBeacon = now
                    }
                    // every three seconds the beacon also goes to each address of sweepTargets()
                    if (found == null && now - nextSweep >= Lan.SWEEP_EVERY_MS) {
                        for (target in Lan.sweepTargets()) {
                            runCatching { sock.send(DatagramPacket(beacon, beacon.size, target, Lan.PORT)) }
                        }
                        nextSweep = now
                    }

                    val pkt = DatagramPacket(buf, buf.size)
                    val msg = try {
                        sock.receive(pkt)
                        Lan.decode(buf, pkt.length)
                    } catch (_: SocketTimeoutException) {
                        continue
                    }
                    // A message that is not a Join, or that fails to decode, is skipped.
                    val join = msg as? Lan.Join ?: continue
                    if (join.room != code) continue  // a join for another room

                    // the host takes ONE guest; for the second the room is full,
                    // and he is told so
                    val answer = when {
                        // A wrong version, game or fp is answered with "different" even when the
                        // room is already full, because this check comes first.
                        join.v != 1 || join.game != "un5" || join.fp != fp ->
                            Lan.Reject(code, "different", join.nonce)
                        // The guest resends its join every round until an accept arrives, so a
                        // join with the taken guest's nonce is a repeat and gets another accept,
                        // not "full".
                        found != null && join.nonce != found!!.nonce ->
                            Lan.Reject(code, "full", join.nonce)
                        else -> {
                            // the first guest is taken with the address his packet came from;
                            // a repeated join from him is accepted again
                            if (found == null) {
                                found = join
                                // The source address of the packet can differ from the addresses
                                // the guest lists, for example behind a router, so it is kept and
                                // put first.
                                peerAddr = "${pkt.address.hostAddress}:${pkt.port}"
                                foundAt = System.currentTimeMillis()
                                _state.value = LobbyState.Starting(join.name, Lan.code(code))
                            }
                            Lan.Accept(code, prefs.name, prefs.delay, join.nonce)
                        }
                    }
                    if (answer is Lan.Reject) ActivityLog.info("online", "local match " +
                        "$code: refused ${join.name} (${answer.why}, their fp ${join.fp})")
                    val enc = Lan.encode(answer)
                    // only the first Accept is repeated on the timer
                    if (answer is Lan.Accept && reply == null) {
                        reply = enc
                        peer = pkt.socketAddress
                        replyAt = System.currentTimeMillis()
                    }
                    // Every join also gets an immediate answer, apart from the timed repeats.
                    runCatching { sock.send(DatagramPacket(enc, enc.size, pkt.socketAddress)) }
                }
            } catch (e: IOException) {
                // cancel() closes this socket, which makes receive throw; a cancelled job reports
                // no error.
                if (!isActive) return@launch
                ActivityLog.info("online", "local match failed: ${e.message}")
                _state.value = LobbyState.Failed(R.string.lan_err_network)
                closeSocket()
            }
        }
    }

    // Listens for beacons and shows the hosts found - the guest chooses the battle himself.
    //
    // The multicast lock lets broadcast packets through on Wi-Fi while the search runs.
    fun searchLan() {
        if (job?.isActive == true) return
        if (!baseGameOnly()) return
        _lanHosts.value = emptyList()

        job = viewModelScope.launch(Dispatchers.IO) {
            val lock = Lan.multicastLock(getApplication())
            var sock: DatagramSocket? = null
            try {
                // Port 0 here only asks whether any local address exists at all.
                if (Online.localAddresses(0).isEmpty()) {
                    _state.value = LobbyState.Failed(R.string.lan_err_no_network)
                    return@launch
                }
                _state.value = LobbyState.LanSearching
                // Unbound at first, so reuseAddress and broadcast are set before binding to 47655,
                // the port hosts send beacons to.
                // Kept in sock before binding, so a failed bind still has it closed below.
                val s = DatagramSocket(null).also { sock = it }.apply {
                    reuseAddress = true
                    broadcast = true
                    // The timeout lets the deadline and the stale-host purge run even when no
                    // beacon arrives.
                    soTimeout = 300
                    bind(InetSocketAddress(Lan.PORT))
                }
                scanSocket = s

                val found = mutableMapOf<String, Lan.Found>()
                val deadline = System.currentTimeMillis() + Lan.SEARCH_MAX_MS

                val buf = ByteArray(1500)
                while (isActive) {
                    val now = System.currentTimeMillis()
                    if (now > deadline) {
                        _state.value = LobbyState.Failed(R.string.lan_err_search_timeout)
                        break
                    }
                    val pkt = DatagramPacket(buf, buf.size)
                    val beacon = try {
                        s.receive(pkt)
                        Lan.decode(buf, pkt.length) as? Lan.Beacon
                    } catch (_: SocketTimeoutException) { null }

                    if (beacon != null) {
                        // Hosts are keyed by room, so a repeated beacon only refreshes the time it
                        // was last heard.
                        val fresh = beacon.room !in found
                        found[beacon.room] = Lan.Found(beacon,
                            pkt.address.hostAddress ?: "", now)
                        if (fresh) ActivityLog.info("online", "local match ${beacon.room} " +
                            "of ${beacon.name} at ${pkt.address.hostAddress}, fp ${beacon.fp}")
                    }

                    // a host not heard for four seconds is dropped from the list
                    found.values.removeAll { now - it.seen > Lan.HOST_GONE_MS }
                    val list = found.values.sortedWith(LanFoundByNameComparator())
                    if (list != _lanHosts.value) _lanHosts.value = list
                }
            } catch (e: IOException) {
                // The search can also be closed by closeScan().
                // This is not a connection error in that case.
                if (isActive) {
                    ActivityLog.info("online", "local search failed: ${e.message}")
                    _state.value = LobbyState.Failed(R.string.lan_err_listen)
                }
            } finally {
                // This also runs on cancel and on the deadline break.
                runCatching { sock?.close() }
                scanSocket = null
                runCatching { lock?.release() }
                _lanHosts.value = emptyList()
            }
        }
    }

    // Joins the chosen host: the join goes out until an accept or a reject for this
    // room and this nonce comes back, or the wait runs out.
    fun joinLan(host: Lan.Found, fp: String, start: () -> Unit) {
        val prefs = prefs.state.value
        // joinLan does not return early for a running job: it cancels it and takes its place.
        val scan = job   // the running search, waited for inside the new job
        scan?.cancel()
        // Closing the scan socket ends a receive that is blocked on it, so the search job can
        // finish quickly.
        closeScan()
        job = viewModelScope.launch(Dispatchers.IO) {
            // JoinLan.kt does the handshake: it waits for the search to end, so that its finally
            // block (socket close, lock release, clearing the host list) has run first, then sends
            // the join until this room's accept or reject for its nonce comes back.
            joinLan(this, scan, this@OnlineLobby, host, prefs, fp, start)
        }
    }

    // Leaving the screen stops local hosting, searching and joining;
    // online rooms and searches keep going.
    fun leaveScreen() {
        when (_state.value) {
            is LobbyState.LanHosting, LobbyState.LanSearching -> cancel()
            else -> if ((_state.value as? LobbyState.Working)?.step == R.string.lan_step_join)
                cancel()
        }
    }

    // closing the search socket also ends a receive that is waiting on it
    private fun closeScan() {
        runCatching { scanSocket?.close() }
        scanSocket = null
    }

    internal suspend fun launchMatch(session: Online.Session, start: () -> Unit) {
        // The lobby socket is closed before the session is written, so the port the session
        // carries is no longer held by the lobby.
        closeSocket()
        Online.writeSession(paths, session)
        _state.value = LobbyState.Starting(session.peer, session.code)
        // start is called on the main thread.
        withContext(Dispatchers.Main) { launchMatchStart(start) }
        // four seconds after the start the lobby goes back to idle
        delay(4_000)
        _state.value = LobbyState.Idle
    }

    fun cancel() {
        job?.cancel(); job = null
        closeScan()
        closeRoom()
        _state.value = LobbyState.Idle
    }

    // only an error is dismissed back to idle
    fun dismiss() { if (_state.value is LobbyState.Failed) _state.value = LobbyState.Idle }

    internal fun openSocket(): DatagramSocket {
        // Only one lobby socket exists at a time; port 0 lets the system choose a free port.
        closeSocket()
        // The socket is created unbound so that reuseAddress is set before bind.
        return DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(0)) }
            .also { socket = it }
    }
    internal fun closeSocket() {
        runCatching { socket?.close() }
        socket = null
    }

    // closes the socket and tells the service that the room is left
    private fun closeRoom() {
        closeSocket()
        val r = room ?: return
        // room is cleared before the leave is sent, so a second closeRoom sends nothing.
        room = null
        val server = roomServer
        // NonCancellable lets the leave finish even if viewModelScope is cancelled while it runs.
        viewModelScope.launch(Dispatchers.IO + NonCancellable) {
            closeRoom(server, r)
        }
    }

    override fun onCleared() {
        job?.cancel()
        closeSocket()
        closeScan()
        // viewModelScope is already cancelled by the time onCleared runs, so a plain thread sends
        // the leave.
        room?.let { r -> Thread { Online.leave(roomServer, r) }.start() }
    }
}

// the server check next to the name: not a connection to a battle,
// just an answer to the question "who are you and do we speak the same language"
sealed class ServerTest {
    data object Idle : ServerTest()
    data object Running : ServerTest()
    data class Done(val hello: Online.Hello) : ServerTest()
    data class Failed(val msg: Int) : ServerTest()
}
