/*
 * Holds the touch-control settings and round-trips them through an org.json JSONObject. json()
 * writes each field under its key, and fromJson reads the fields back, filling in defaults for
 * missing keys.
 */
package com.calrelix.hiddenleaf.touch

import org.json.JSONObject

data class ProTouch(
    val on: Boolean = false,
    val slideAll: Boolean = true,
    val padSize: Int = 125,   // stored as "dpadSize", 80..160
    val dead: Int = 18,       // 0..50
    val hit: Int = 120,       // 100..160
) {
    fun json(): JSONObject = JSONObject()
        .put("on", on)
        .put("slideAll", slideAll)
        .put("dpadSize", padSize)
        .put("dead", dead)
        .put("hit", hit)

    companion object {
        const val PRO_DPAD_HIT = 1.5f

        fun fromJson(o: JSONObject): ProTouch = ProTouch(
            on = o.optBoolean("on", false),
            slideAll = o.optBoolean("slideAll", true),
            padSize = o.optInt("dpadSize", 125).coerceIn(80, 160),
            dead = o.optInt("dead", 18).coerceIn(0, 50),
            hit = o.optInt("hit", 120).coerceIn(100, 160),
        )
    }
}
