package com.calrelix.hiddenleaf.data

import org.json.JSONObject

/**
 * Two /v1/hello calls: the first warms the connection, the second round-trip
 * is timed.
 */
suspend fun onlineHello(server: String): Online.Hello {
    val body = JSONObject().put("v", Online.NET_VERSION).put("game", Online.GAME)
    // Its response is discarded.
    Online.post(server, "/v1/hello", body)              // warm-up
    val t = System.nanoTime()
    val resp = Online.post(server, "/v1/hello", body)   // timed round-trip
    // Integer division truncates: 1,999,999 ns reports as 1 ms.
    val ms = (System.nanoTime() - t) / 1_000_000
    return Online.Hello(resp.optBoolean("ok"), ms, resp.optString("colo"), resp.optString("country"))
}
