/*
 * Runs Training Mode matchmaking alongside the game screen. attach adds a small searching badge
 * and a full-screen cover, starts a UI-thread poll that grows the cover's bar from OnlineBridge
 * status, and then launches a daemon worker thread. The worker binds a UDP socket, gathers its
 * endpoints and calls Online.quick until it either joins a returned host as guest or registers its
 * own room and polls for a guest. Either outcome reaches showFound, which posts the accept/cancel
 * banner to the UI thread. running, socket and room are shared between the UI thread and the
 * worker, and stop is the only place that ends the search.
 */
package com.calrelix.hiddenleaf.engine

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.data.GamePaths
import com.calrelix.hiddenleaf.data.Online
import com.calrelix.hiddenleaf.data.OnlineAdvanced
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.security.SecureRandom

/**
 * Matchmaking queue for Training Mode.
 *
 * Searches for a partner on its own socket while a loading cover is shown, then
 * offers a banner to accept or cancel the match:
 *  - If the quick-match returns a host, this side joins it as guest.
 *  - Otherwise this side hosts a room and polls for a guest.
 *
 * Accepting writes the session file and restarts the game for the online match.
 */
class TrainingQueueOverlay(
    private val activity: Activity,
    private val paths: GamePaths,
    private val req: TrainingQueue.Request
) {
    /**
     * Set by attach. showFound reads it to find where to add the banner, so nothing is shown if
     * attach never ran.
     */
    private var root: ViewGroup? = null
    private var banner: View? = null
    /**
     * The fields marked volatile are written by stop on the UI thread and read by the worker, so
     * the worker sees the changes promptly.
     */
    @Volatile private var socket: DatagramSocket? = null
    @Volatile private var room: Online.Room? = null
    /**
     * Starts true and is only ever set to false, in stop, so an instance cannot resume searching
     * once stopped.
     */
    @Volatile private var running = true
    /**
     * Twelve random bytes rendered as 24 lowercase hex characters, fixed for this overlay so every
     * quick retry sends the same value.
     */
    private val who = ByteArray(12).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    // Loading cover shown while searching.
    private var cover: View? = null
    private var coverBar: View? = null
    private var coverTrack: FrameLayout? = null
    private var badge: TextView? = null

    /**
     * Returns the fallback when getFont throws or yields null.
     */
    private fun font(id: Int, fallback: Typeface): Typeface =
        runCatching { ResourcesCompat.getFont(activity, id) }.getOrNull() ?: fallback


    /**
     * Converts dp to pixels with the screen density, e.g. dp(10f) is 20 px at density 2.0.
     */
    private fun dp(v: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, activity.resources.displayMetrics)

    /**
     * Touches views, so it runs on the UI thread. root is stored before the worker starts.
     */
    fun attach(layout: ViewGroup) {
        root = layout
        val tv = TextView(activity).apply {
            text = activity.getString(R.string.online_training_searching)
            setTextColor(0xFFEDE6DE.toInt()); textSize = 12f
            typeface = font(R.font.kanit_semibold, Typeface.DEFAULT_BOLD)
            background = GradientDrawable().apply {
                setColor(0xD91B1C24.toInt()); cornerRadius = dp(10f)
                setStroke(dp(1.5f).toInt(), 0xFFFF7A1A.toInt())
            }
            setPadding(dp(10f).toInt(), dp(4f).toInt(), dp(10f).toInt(), dp(4f).toInt())
        }
        val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.START).apply {
            leftMargin = dp(8f).toInt(); topMargin = dp(6f).toInt()
        }
        layout.addView(tv, lp)
        badge = tv
        // Loading cover while we search; its bar fills from the status "field" value.
        addLoadingCover(layout)
        // Reposts itself every 200 ms while the status phase is "training" and the cover is still
        // shown. Any other phase dismisses the cover and ends the loop, and stop ends it through
        // running.
        tv.post(object : Runnable {
            override fun run() {
                if (!running) return
                val st = OnlineBridge.parse(OnlineBridge.status())
                if (st["phase"] == "training") {
                    // A missing or non-numeric field counts as 0.
                    updateCover(st["field"]?.toIntOrNull() ?: 0)
                    // cover becomes null once dismissCover runs, including when updateCover
                    // reaches TRAINING_END, which stops the reposting.
                    if (cover != null) tv.postDelayed(this, 200)
                } else {
                    dismissCover()
                }
            }
        })
        startWorker()
    }

    /** "Modo Treino" loading screen with a fill bar, shown over the layout while matchmaking. */
    private fun addLoadingCover(layout: ViewGroup) {
        val cov = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFF2A160A.toInt(), 0xFF120A05.toInt(), 0xFF2A160A.toInt()))
            // A clickable view consumes touches, so taps do not reach the layout underneath while
            // searching.
            isClickable = true
        }

        cov.addView(TextView(activity).apply {
            gravity = Gravity.CENTER; text = "Modo Treino"
            typeface = font(R.font.shojumaru_regular, Typeface.DEFAULT_BOLD)
            textSize = 32f; setTextColor(0xFFFFE6A0.toInt()); setShadowLayer(4f, 3f, 3f, 0xFF000000.toInt())
        })
        cov.addView(TextView(activity).apply {
            gravity = Gravity.CENTER; text = activity.getString(R.string.online_training_searching)
            typeface = font(R.font.kanit_semibold, Typeface.DEFAULT_BOLD)
            textSize = 15f; setTextColor(0xFFEDE6DE.toInt())
            setPadding(0, dp(4f).toInt(), 0, dp(14f).toInt())
        })
        val track = FrameLayout(activity).apply {
            background = GradientDrawable().apply {
                setColor(0xFF4A2A12.toInt()); cornerRadius = dp(6f)
                setStroke(dp(2f).toInt(), 0xFF000000.toInt()) }
        }
        val bar = View(activity).apply {
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xFFE2560B.toInt(), 0xFFFF7A1A.toInt())).apply { cornerRadius = dp(6f) }
        }
        // The bar starts at zero width; updateCover sets its width on each tick.
        track.addView(bar, FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT))
        cov.addView(track, LinearLayout.LayoutParams(dp(300f).toInt(), dp(14f).toInt()))
        layout.addView(cov, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
        cover = cov; coverBar = bar; coverTrack = track
    }

    /**
     * Scales the bar to the track width, e.g. field 2330 on a 600 px track gives 2330/4660 = 0.5,
     * so 300 px. Before the track is laid out its width is 0, so the bar stays empty until a later
     * tick. Negative values clamp to 0.
     */
    private fun updateCover(field: Int) {
        if (field >= TRAINING_END) { dismissCover(); return }
        val w = coverTrack?.width ?: 0
        coverBar?.let {
            val lp = it.layoutParams
            lp.width = (w * (field.coerceIn(0, TRAINING_END) / TRAINING_END.toFloat())).toInt()
            it.layoutParams = lp
        }
    }

    private fun dismissCover() {
        // cover is cleared before the fade starts, so repeat calls return here and the view is
        // removed only once, after the 350 ms fade.
        val c = cover ?: return
        cover = null
        c.animate().alpha(0f).setDuration(350).withEndAction { (c.parent as? ViewGroup)?.removeView(c) }.start()
    }

    private fun startWorker() = Thread({
        try {
            // The socket is created unbound so reuseAddress can be set before binding to an
            // ephemeral port. That port becomes the session's local port.
            val sock = DatagramSocket(null as SocketAddress?).apply { reuseAddress = true; bind(InetSocketAddress(0)) }
            socket = sock
            // A stop() that ran before the socket was stored closed nothing, so it is closed here.
            if (!running) { sock.close(); return@Thread }
            // Endpoints are the STUN result plus local addresses with duplicates removed. They are
            // computed once and resent on every quick call.
            val ep = (Online.stun(sock) + Online.localAddresses(sock.localPort)).distinct()
            val wallet = OnlineAdvanced.identity(activity).first
            // A request is ranked when its fp ends with "#ranked".
            val ranked = req.fp.endsWith("#ranked")
            while (running) {
                val qr = try {
                    Online.quick(req.server, req.name, req.fp, ep,
                        Online.Opts(req.delay, req.relay), who, req.inputMode, wallet)
                } catch (_: Exception) { Thread.sleep(4000); continue }
                // A returned host means this side joins as guest (first argument false). Delay
                // comes from the host's options, and relay is used only if both sides allow it.
                if (qr.host != null) {
                    showFound(Online.Session(false, sock.localPort, qr.code, req.name, qr.host.name,
                        Online.candidates(qr.host), qr.opts.delay, qr.opts.relay && req.relay,
                        Online.relayUrl(req.server, qr.code, qr.key), qr.token, qr.inputMode,
                        ranked = ranked, server = req.server, opponentId = qr.host.playerId))
                    return@Thread
                }
                // With no host, this side keeps the returned room and waits for a guest to arrive.
                val r = Online.Room(qr.code, qr.key, qr.token, qr.inputMode)
                room = r
                // Likewise a stop() that ran before the room was stored sent no leave for it.
                if (!running) { Online.leave(req.server, r); return@Thread }
                var lastRefresh = System.currentTimeMillis()
                while (running) {
                    Thread.sleep(3000L)
                    val guest = try { Online.pollGuest(req.server, r) }
                    catch (e: Online.Failure) { if (e.why == "no room") break; null }
                    if (guest != null) {
                        // Cleared before showFound so a later stop sends no leave for a room that
                        // already has a guest.
                        room = null
                        showFound(Online.Session(true, sock.localPort, r.code, req.name, guest.name,
                            Online.candidates(guest), req.delay, req.relay,
                            Online.relayUrl(req.server, r.code, r.key), r.token, r.inputMode,
                            ranked = ranked, server = req.server, opponentId = guest.playerId))
                        return@Thread
                    }
                    // More than 20 s after the last refresh, Online.stun runs again on the same
                    // socket with 500L. Its result is not stored, so ep keeps its first value.
                    if (System.currentTimeMillis() - lastRefresh > 20_000) {
                        lastRefresh = System.currentTimeMillis()
                        Online.stun(sock, 500L)
                    }
                }
            }
        } catch (e: Exception) { Log.w("un5", "training queue stopped: ${e.message}") }
    }, "training-queue").apply { isDaemon = true; start() }

    /**
     * Called from the worker thread, so all view work is posted to the UI thread. Nothing is shown
     * if attach never set root, or once stop() has ended the search.
     */
    private fun showFound(session: Online.Session) = activity.runOnUiThread {
        // The worker may find a match just before stop; this check drops that late result.
        if (!running) return@runOnUiThread
        val layout = root ?: return@runOnUiThread
        dismissCover()
        badge?.visibility = View.GONE
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xF02A1A10.toInt(), 0xF01B1C24.toInt())).apply {
                cornerRadius = dp(14f); setStroke(dp(2f).toInt(), 0xFFFF7A1A.toInt()) }
            setPadding(dp(16f).toInt(), dp(10f).toInt(), dp(12f).toInt(), dp(10f).toInt())
            elevation = dp(10f)
        }
        card.addView(TextView(activity).apply {
            text = activity.getString(R.string.online_training_found, session.peer)
            setTextColor(0xFFFFE6A0.toInt()); textSize = 15f
            typeface = font(R.font.kanit_bold, Typeface.DEFAULT_BOLD)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { rightMargin = dp(14f).toInt() })
        card.addView(TextView(activity).apply {
            text = activity.getString(R.string.online_training_accept)
            setTextColor(0xFFFFFFFF.toInt()); textSize = 14f
            typeface = font(R.font.kanit_bold, Typeface.DEFAULT_BOLD)
            background = GradientDrawable().apply { setColor(0xFFFF7A1A.toInt()); cornerRadius = dp(10f) }
            setPadding(dp(14f).toInt(), dp(6f).toInt(), dp(14f).toInt(), dp(6f).toInt())
            // stop runs first, which ends the search, closes the socket and clears TrainingQueue.
            // The session file is then written, and the restart happens only when the activity is
            // a GameActivity.
            setOnClickListener {
                stop()
                Online.writeSession(paths, session)
                (activity as? GameActivity)?.restartForOnlineMatch()
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { rightMargin = dp(8f).toInt() })
        card.addView(TextView(activity).apply {
            text = activity.getString(R.string.cancel)
            setTextColor(0xFFEDE6DE.toInt()); textSize = 13f
            typeface = font(R.font.kanit_medium, Typeface.DEFAULT)
            setPadding(dp(10f).toInt(), dp(6f).toInt(), dp(10f).toInt(), dp(6f).toInt())
            // Removes the banner and then stops the search. A new search needs a new overlay,
            // because running stays false.
            setOnClickListener {
                (card.parent as? ViewGroup)?.removeView(card)
                banner = null
                stop()
            }
        })
        layout.addView(card, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
            .apply { topMargin = dp(10f).toInt() })
        banner = card
    }

    /**
     * Called from the banner's click handlers. room is nulled after the first call, so a second
     * call sends no further leave. Errors from closing the socket are ignored.
     */
    fun stop() {
        running = false
        TrainingQueue.clear()
        runCatching { socket?.close() }
        socket = null
        // leave runs on its own thread so the network call does not block the caller.
        room?.let { Thread { Online.leave(req.server, it) }.start() }
        room = null
    }

    companion object {
        // Status "field" value at which the loading cover is complete.
        private const val TRAINING_END = 4660
    }
}
