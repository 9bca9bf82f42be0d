/*
 * Checks the relay end to end against a local GameServer: a room is hosted and joined, then a
 * RelaySocket connection with a wrong key must come back null, while the host's and guest's keys
 * each open one. A frame sent on either socket must arrive whole at the other's callback, which
 * feeds a blocking queue that the test polls for up to five seconds.
 */
package com.calrelix.hiddenleaf.engine

import com.calrelix.hiddenleaf.data.Online
import com.calrelix.hiddenleaf.stub.GameServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelaySocketTest {
    @Test
    fun relayPassesFramesBothWaysBetweenTheTwoSidesOfARoom() {
        val server = GameServer().start()
        try {
            val url = server.url
            val room = Online.host(url, "Host", "fp", emptyList(), Online.Opts(0, true))
            val joined = Online.join(url, room.code, "Guest", "fp", emptyList())
            // A wrong key is turned away.
            assertNull(RelaySocket.connect(Online.relayUrl(url, room.code, "nope")) {})

            // Callbacks fill these queues, and the test thread waits on them with a timed poll, so
            // a frame that never arrives fails as null rather than hanging the test.
            val toHost = LinkedBlockingQueue<ByteArray>(); val toGuest = LinkedBlockingQueue<ByteArray>()
            val host = RelaySocket.connect(Online.relayUrl(url, room.code, room.key)) { toHost += it }!!
            val guest = RelaySocket.connect(Online.relayUrl(url, room.code, joined.key)) { toGuest += it }!!
            host.send(byteArrayOf(1, 2, 3))
            assertArrayEquals(byteArrayOf(1, 2, 3), toGuest.poll(5, TimeUnit.SECONDS))
            // 70,000 bytes is more than 65,535, and the values wrap every 256, so a cut or
            // reordered payload fails the array comparison.
            val big = ByteArray(70_000) { it.toByte() }
            guest.send(big)
            assertArrayEquals(big, toHost.poll(5, TimeUnit.SECONDS))
            host.close(); guest.close()
        } finally { server.close() }
    }
}
