package com.calrelix.hiddenleaf.engine

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * WebSocket link to the server's match relay (/v1/ws): binary frames in both directions. Every
 * frame that arrives goes to onPacket on OkHttp's reader thread.
 */
class RelaySocket private constructor() {
    private lateinit var ws: WebSocket

    /** False once either side closed the link or it failed. */
    @Volatile var open = true
        private set

    fun send(data: ByteArray) {
        if (open && !ws.send(data.toByteString())) open = false
    }

    fun close() {
        open = false
        ws.close(1000, null)
    }

    companion object {
        private val client = OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(15, TimeUnit.SECONDS)
            .build()

        /** Connects to url (http(s) or ws(s)); blocks until the link is open. Null on failure. */
        fun connect(url: String, onPacket: (ByteArray) -> Unit): RelaySocket? {
            val socket = RelaySocket()
            val opened = CountDownLatch(1)
            var ok = false
            socket.ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    ok = true; opened.countDown()
                }
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    onPacket(bytes.toByteArray())
                }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    socket.open = false
                    webSocket.close(1000, null)
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    socket.open = false
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    socket.open = false
                    opened.countDown()
                }
            })
            if (!opened.await(10, TimeUnit.SECONDS) || !ok) {
                socket.ws.cancel()
                return null
            }
            return socket
        }
    }
}
