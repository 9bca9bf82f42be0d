package com.calrelix.hiddenleaf.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Remembers that the rendezvous server hit its daily request quota, and that it stays hit
 * until the quota resets at 00:00 UTC. The moment is persisted so it survives restarts.
 */
object OnlineQuota {
    private const val HOUR_MS = 60 * 60 * 1000L
    /**
     * Epoch ms 0 is 00:00 UTC, so dividing by DAY_MS gives UTC day starts: a hit at 1.5 × DAY_MS
     * resets at 2 × DAY_MS; with 90 minutes left hoursLeft gives 2.
     */
    private const val DAY_MS = 24 * HOUR_MS
    private const val KEY = "quota_at"

    private val _since = MutableStateFlow(0L)
    /** When the quota was first hit (epoch ms); 0 when there is no active exhaustion. */
    val since: StateFlow<Long> = _since.asStateFlow()

    /**
     * Null until attach(); before then set() changes only the in-memory value.
     */
    @Volatile private var prefs: SharedPreferences? = null

    /** Restores a quota hit recorded by a previous run of the process. Idempotent. */
    fun attach(context: Context) {
        if (prefs != null) return
        // The application context keeps this singleton from holding an activity.
        val p = context.applicationContext.getSharedPreferences("online", Context.MODE_PRIVATE)
        prefs = p
        val stored = p.getLong(KEY, 0L)
        // Keep the later of the stored and the in-memory hit.
        val at = maxOf(stored, _since.value)
        set(if (active(at, System.currentTimeMillis())) at else 0L)
    }

    /** The rendezvous server answered with its quota-exhausted code. */
    fun exhausted(nowMs: Long = System.currentTimeMillis()) {
        // Repeated quota answers keep the first hit, so the reset stays tied to that day; only an
        // expired hit is replaced.
        if (!active(_since.value, nowMs)) set(nowMs)
    }

    /** Any poll or query succeeded: clears a recorded quota hit. */
    fun working() {
        if (_since.value != 0L) set(0L)
    }

    private fun set(at: Long) {
        _since.value = at
        prefs?.edit()?.putLong(KEY, at)?.apply()
    }

    /** The moment the quota refills: 00:00 UTC of the day AFTER the one it was hit on. */
    fun resetAt(atMs: Long): Long = (atMs / DAY_MS + 1) * DAY_MS

    /** Whether [atMs] is still in force at [nowMs]. */
    fun active(atMs: Long, nowMs: Long): Boolean = atMs > 0L && nowMs < resetAt(atMs)

    /** Whole hours from [nowMs] until the reset at [atMs], rounded up and clamped to 1..24. */
    fun hoursLeft(atMs: Long, nowMs: Long): Int =
        (((resetAt(atMs) - nowMs + HOUR_MS - 1) / HOUR_MS).toInt()).coerceIn(1, 24)

    /** Whether a failed rendezvous response is the quota answer: a JSON body must carry
     *  `"error":"quota"`; any other body counts when the status is 429 or it contains `1027`. */
    fun isQuotaAnswer(code: Int, body: String): Boolean {
        val t = body.trimStart()
        // A JSON body counts only with the quota error, even at status 429; the match runs on the
        // untrimmed body.
        return if (t.startsWith("{")) Regex("\"error\"\\s*:\\s*\"quota\"").containsMatchIn(body) else code == 429 || body.contains("1027")
    }
}
