/*
 * Joins a local network match by sending Join datagrams to a found host and waiting for its
 * answer. It waits for any earlier job, opens the lobby socket, then loops. Each pass resends to
 * every parseable candidate on a fixed interval and waits briefly for a reply carrying this room
 * and nonce. An Accept builds a session and launches the match. A Reject, the deadline passing or
 * an IOException writes a Failed state straight into lobby._state and closes the socket.
 */
package com.calrelix.hiddenleaf.data

import com.calrelix.hiddenleaf.R
import java.io.IOException
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive

suspend fun joinLan(
    scope: CoroutineScope,
    before: Job?,
    lobby: OnlineLobby,
    host: Lan.Found,
    p: OnlinePrefs.State,
    fp: String,
    start: () -> Unit,
) {
    try {
        // Waits for the earlier job, if any, to finish before lobby state is changed or a socket
        // is opened.
        before?.join()
        lobby._state.value = LobbyState.Working(R.string.lan_step_join)
        val socket = lobby.openSocket()
        // The short receive timeout keeps the loop from blocking in receive, so it can resend,
        // check the deadline and notice cancellation.
        socket.soTimeout = 200
        // A fresh nonce per attempt ties replies to this join, and replies carrying any other
        // nonce are ignored.
        val nonce = Lan.newNonce()
        val datagram = Lan.encode(
            Lan.Join(
                1,
                "un5",
                host.beacon.room,
                p.name,
                fp,
                socket.localPort,
                Online.localAddresses(socket.localPort),
                nonce,
            )
        )
        // Each candidate is host:port text split at the last colon; entries whose host does not
        // resolve or whose port is not a number are dropped. If none survive, the loop only waits
        // until the deadline.
        val targets = host.candidates().mapNotNull { text ->
            runCatching {
                InetSocketAddress(
                    InetAddress.getByName(text.substringBeforeLast(':')),
                    text.substringAfterLast(':').toInt(),
                )
            }.getOrNull()
        }
        // Starting at zero makes the first pass send at once, because now minus zero always
        // exceeds the interval.
        var nextSend = 0L
        val giveUp = System.currentTimeMillis() + Lan.JOIN_TIMEOUT_MS
        // Java discards any bytes of a datagram beyond the buffer size.
        val buffer = ByteArray(1_500)
        // If the scope is cancelled, the loop ends without touching the lobby state or the socket.
        while (scope.isActive) {
            val now = System.currentTimeMillis()
            if (now > giveUp) {
                ActivityLog.info("online", "local match ${host.beacon.room}: no answer from ${targets.joinToString()}")
                lobby._state.value = LobbyState.Failed(R.string.lan_err_no_answer)
                lobby.closeSocket()
                return
            }
            // A failed send to one target is swallowed so the remaining targets still get the
            // datagram.
            if (now - nextSend >= Lan.JOIN_EVERY_MS) {
                targets.forEach { target ->
                    runCatching { socket.send(DatagramPacket(datagram, datagram.size, target)) }
                }
                nextSend = now
            }
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (ignored: SocketTimeoutException) {
                continue
            }
            // Only packet.length bytes are decoded because the buffer is reused. Other message
            // types, rooms or nonces are ignored and waiting continues.
            when (val reply = Lan.decode(buffer, packet.length)) {
                is Lan.Accept ->
                    if (reply.room == host.beacon.room && reply.nonce == nonce) {
                        val from = "${packet.address.hostAddress}:${packet.port}"
                        ActivityLog.info("online", "joined local match ${reply.room} of ${reply.name} at $from")
                        val result = Lan.session(
                            host = false,
                            port = socket.localPort,
                            room = reply.room,
                            me = p.name,
                            peer = reply.name.ifEmpty { host.beacon.name },
                            // The address we actually heard them on first, then every probe
                            // candidate.
                            addrs = listOf(from) + host.candidates(),
                            delay = reply.delay,
                        )
                        // Returns without closing the socket.
                        lobby.launchMatch(result, start)
                        return
                    }

                is Lan.Reject ->
                    if (reply.room == host.beacon.room && reply.nonce == nonce) {
                        ActivityLog.info("online", "local match ${reply.room} refused: ${reply.why}")
                        lobby._state.value = LobbyState.Failed(Lan.explain(reply.why))
                        lobby.closeSocket()
                        return
                    }

                else -> Unit
            }
        }
    } catch (e: IOException) {
        // An IOException raised after cancellation is dropped without setting a failure state.
        if (!scope.isActive) return
        ActivityLog.info("online", "local join failed: ${e.message}")
        lobby._state.value = LobbyState.Failed(R.string.lan_err_network)
        lobby.closeSocket()
    }
}
