/*
 * Overlays an online match on the game layout and keeps it in step with the native session. attach
 * adds a status label and an entry cover, then polls OnlineBridge.status every 500 ms on the main
 * thread and passes the parsed map to show. show moves the cover and rewrites the label. It starts
 * the relay pump when the session asks for one, and in ranked mode it submits decided fights or a
 * walkover on background threads that finish by updating the end card. Fields such as
 * lastReportedFight, activeFight, endShown and rankedResolved are shared across these paths and
 * decide which fight still gets reported. forfeitAndLeave and leave end the session, stop the
 * loops by clearing running and release the Wi-Fi lock.
 */
package com.calrelix.hiddenleaf.engine

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.data.GamePaths
import com.calrelix.hiddenleaf.data.Online
import com.calrelix.hiddenleaf.data.OnlineAdvanced
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Drives an online match on top of the game screen: the status label, the entry cover,
 * the end card, the optional relay pump and, in ranked mode, the result reports.
 */
class OnlineGame private constructor(
    private val activity: Activity,
    private val peer: String,
    private val relayUrl: String?, // non-null = allowlisted relay armed (connects lazily)
    /** Whether the session was set up for touch input. */
    val touchOnly: Boolean = false,
    /** Ranked matchmaking mode — match result triggers rating submission. */
    private val ranked: Boolean = false,
    private val server: String = "",
    private val roomCode: String = "",
    private val opponentId: String = "",
    private val isHost: Boolean = false,
) {
    /**
     * Layout passed to attach; showEnd and showRankedToast return without doing anything while it
     * is null, so they only work after attach.
     */
    private var root: ViewGroup? = null
    private var text: TextView? = null
    /**
     * Cleared by leave, by forfeitAndLeave's completion, or by the relay pump when the native
     * library is missing; the status poll and both relay loops stop the next time they read it.
     */
    @Volatile private var running = true
    /**
     * Holds the socket only while the pump is connected and is null between connections, so leave
     * and forfeitAndLeave close whichever socket is current.
     */
    @Volatile private var relay: RelaySocket? = null
    /**
     * Set once by show so the pump starts at most once per instance, even though want_relay stays
     * "1" across many ticks.
     */
    @Volatile private var relayStarted = false
    /**
     * Stays null if acquisition failed; it is released from several places, each wrapped in
     * runCatching, and is never set back to null.
     */
    private var wifiLock: WifiManager.WifiLock? = null

    fun attach(layout: ViewGroup) {
        // Hold the Wi-Fi radio awake in low-latency mode for the whole match.
        runCatching {
            // The !! throws when the service is absent; runCatching turns that, or any lock
            // failure, into a warning, and the match goes on without the lock.
            val wm = activity.applicationContext
                .getSystemService(WifiManager::class.java)!!
            val lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "hiddenleaf:online")
            // Not reference-counted, so one release frees the lock no matter how many of the later
            // release calls run.
            lock.setReferenceCounted(false)
            lock.acquire()
            wifiLock = lock
            Log.i("un5", "online: Wi-Fi held awake")
        }.onFailure { Log.w("un5", "online: no Wi-Fi lock: ${it.message}") }
        // Small status pill pinned top-left; show rewrites its text, visibility and alpha on every
        // tick.
        val tv = TextView(activity).apply {
            setTextColor(CREAM)
            background = GradientDrawable().apply {
                setColor(0xD91B1C24.toInt())
                cornerRadius = dp(10f)
                setStroke(dp(1.5f).toInt(), ORANGE)
            }
            textSize = 12f
            typeface = font(R.font.kanit_semibold, Typeface.DEFAULT_BOLD)
            setPadding(dp(10f).toInt(), dp(3f).toInt(), dp(10f).toInt(), dp(3f).toInt())
        }
        layout.addView(
            tv,
            FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
                leftMargin = dp(6f).toInt()
                topMargin = dp(4f).toInt()
            },
        )
        root = layout
        text = tv
        // Added after the label, so the FrameLayout draws the cover above it until updateCover
        // fades it out.
        addCover(layout)
        // Self-reposting tick on the UI thread: it returns without reposting once running is
        // false, which ends the poll for good.
        tv.post(object : Runnable {
            override fun run() {
                if (!running) return
                show(tv, OnlineBridge.parse(OnlineBridge.status()))
                tv.postDelayed(this, 500)
            }
        })
    }

    // ── In-game cover: lies over the whole playfield while both devices enter.
    private var cover: View? = null
    private var coverLine: TextView? = null
    private var coverBar: View? = null
    private var coverTrack: FrameLayout? = null

    /**
     * Builds a full-screen card over the playfield and keeps the line, bar and track so
     * updateCover can change them directly.
     */
    private fun addCover(layout: ViewGroup) {
        val res = activity.resources
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFF2A160A.toInt(), 0xFF120A05.toInt(), 0xFF2A160A.toInt()))
            // Clickable so taps land on the cover instead of the playfield beneath it.
            isClickable = true
        }
        card.addView(TextView(activity).apply {
            gravity = Gravity.CENTER; text = "Naruto Online"
            typeface = font(R.font.shojumaru_regular, Typeface.DEFAULT_BOLD)
            textSize = 34f; setTextColor(GOLD); setShadowLayer(4f, 3f, 3f, 0xFF000000.toInt())
        })
        card.addView(TextView(activity).apply {
            gravity = Gravity.CENTER
            text = res.getString(R.string.ingame_cover_vs, peer)
            typeface = font(R.font.kanit_semibold, Typeface.DEFAULT_BOLD)
            textSize = 18f; setTextColor(CREAM); setPadding(0, dp(4f).toInt(), 0, dp(14f).toInt())
        })
        val track = FrameLayout(activity).apply {
            background = GradientDrawable().apply { setColor(0xFF4A2A12.toInt()); cornerRadius = dp(6f); setStroke(dp(2f).toInt(), 0xFF000000.toInt()) }
        }
        val bar = View(activity).apply {
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(ORANGE_DEEP, ORANGE)).apply { cornerRadius = dp(6f) }
        }
        // The bar starts at zero width; updateCover sets its width as a share of the track width.
        track.addView(bar, FrameLayout.LayoutParams(0, MATCH_PARENT))
        card.addView(track, LinearLayout.LayoutParams(dp(320f).toInt(), dp(14f).toInt()))
        val line = TextView(activity).apply {
            gravity = Gravity.CENTER
            text = res.getString(R.string.ingame_cover_linking, peer)
            typeface = font(R.font.kanit_semibold, Typeface.DEFAULT_BOLD)
            textSize = 14f; setTextColor(CREAM); setPadding(0, dp(10f).toInt(), 0, 0)
        }
        card.addView(line)
        layout.addView(card, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        cover = card; coverLine = line; coverBar = bar; coverTrack = track
    }

    /** Advance the cover toward lifting with the real phase/field. */
    private fun updateCover(phase: String, field: Int) {
        // Once the cover is lifted this field is null, so every later tick returns here.
        val c = cover ?: return
        // The lift threshold 4768 sits above ENTRY_END (4760), so for fields 4760 to 4767 the bar
        // stays full while the line shows the waiting-for-peer text.
        if (phase == "over" || phase == "failed" || field >= 4768) {
            // Cleared before the fade starts so a tick during the 400 ms animation cannot start a
            // second one.
            cover = null
            c.animate().alpha(0f).setDuration(400).withEndAction {
                (c.parent as? ViewGroup)?.removeView(c)
            }.start()
            return
        }
        val res = activity.resources
        // Order matters: "spectating" wins first, then any phase other than "playing" shows the
        // linking text; while playing, field 4762 gives online_waiting_peer and field 100 gives
        // ingame_cover_entering.
        coverLine?.text = when {
            phase == "spectating" -> "Conectando ao vivo: $peer..."
            phase != "playing" -> res.getString(R.string.ingame_cover_linking, peer)
            field >= ENTRY_END -> res.getString(R.string.online_waiting_peer, peer)
            else               -> res.getString(R.string.ingame_cover_entering)
        }
        // Track width is 0 before the first layout pass, so early ticks leave the bar empty.
        val tw = coverTrack?.width ?: 0
        val b = coverBar
        if (b != null) {
            // Example: a 960 px track with field 2380 gives 960 * (2380 / 4760) = 480 px; negative
            // fields clamp to 0 and fields past ENTRY_END to the full width.
            val w = (tw * (field.coerceIn(0, ENTRY_END) / ENTRY_END.toFloat())).toInt()
            // Assigning layoutParams back requests a relayout; changing the width on the shared
            // object alone would not redraw the bar.
            val lp = b.layoutParams; lp.width = w; b.layoutParams = lp
        }
    }

    /**
     * Phase from the previous tick and the time it began; show uses them to dim the label after 6
     * s of play.
     */
    private var lastPhase = ""
    private var shownSince = 0L

    /**
     * Only ranked ticks in "playing" or "over" update this, so outside ranked mode it stays 0.
     */
    private var activeFight = 0 // highest fight number seen so far

    // ── Ranking state ─────────────────────────────────────────────────
    private var rankedBanner: TextView? = null
    /**
     * Set by the report thread on a resolved or disputed answer, and by forfeitAndLeave; it blocks
     * a second forfeit and the "finalizing" card.
     */
    @Volatile private var rankedResolved = false
    /**
     * Once true, the status label stays hidden; both updateEnd and show set it before they call
     * showEnd.
     */
    private var endShown = false
    private var endMsgView: TextView? = null
    private var endBackBtn: TextView? = null
    /**
     * Written on the UI thread and read by the report thread, which then flags its retries as a
     * disconnect and skips the 2.5 s wait before leaving.
     */
    @Volatile private var peerLeftFlag = false
    /**
     * Raised before a submission starts, so a submission that fails is not retried by later ticks.
     */
    private var lastReportedFight = 0 // the fight whose result the client already submitted
    /**
     * Set once a "playing" tick reports field 4840 or more, and never cleared.
     */
    @Volatile private var matchLive = false // the match got past the entry while playing

    /** Pins the end card (title, message and back button) over the playfield. */
    private fun showEnd(message: String, backEnabled: Boolean = true) {
        // Each call adds a new scrim; updateEnd is the path that reuses the existing card.
        val layout = root ?: return
        val res = activity.resources
        val scrim = FrameLayout(activity).apply {
            setBackgroundColor(0xB3000000.toInt()) // dim the backdrop behind the card
            isClickable = true                     // swallow touches meant for the playfield
        }
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFF2A2420.toInt(), 0xFF1B1C24.toInt())).apply {
                cornerRadius = dp(18f); setStroke(dp(3f).toInt(), ORANGE) // orange rim
            }
            setPadding(dp(28f).toInt(), dp(18f).toInt(), dp(28f).toInt(), dp(20f).toInt())
            elevation = dp(12f)
        }
        val title = TextView(activity).apply {
            text = res.getString(R.string.online_game_end_title)
            setTextColor(Color.WHITE)
            textSize = 22f
            typeface = font(R.font.shojumaru_regular, Typeface.DEFAULT_BOLD)
            gravity = Gravity.CENTER
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(ORANGE_DEEP, ORANGE, ORANGE_DEEP)).apply { cornerRadius = dp(10f) } // ribbon
            setPadding(dp(22f).toInt(), dp(6f).toInt(), dp(22f).toInt(), dp(8f).toInt())
            setShadowLayer(dp(2f), 0f, dp(1.5f), 0xAA000000.toInt())
        }
        card.addView(title, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        val msg = TextView(activity).apply {
            text = message
            setTextColor(CREAM); textSize = 16f
            typeface = font(R.font.kanit_medium, Typeface.DEFAULT)
            gravity = Gravity.CENTER
        }
        card.addView(msg, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(16f).toInt() })
        val btn = TextView(activity).apply {
            // A disabled button shows a fixed in-progress text at reduced alpha until updateEnd
            // enables it.
            text = if (backEnabled) res.getString(R.string.online_game_back)
                   else "Registrando..."
            setTextColor(Color.WHITE); textSize = 17f
            typeface = font(R.font.kanit_bold, Typeface.DEFAULT_BOLD)
            gravity = Gravity.CENTER
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(ORANGE, ORANGE_DEEP)).apply {
                cornerRadius = dp(26f); setStroke(dp(2f).toInt(), 0xFFFFC08A.toInt())
            }
            setPadding(dp(30f).toInt(), dp(10f).toInt(), dp(30f).toInt(), dp(12f).toInt())
            isFocusable = true
            isEnabled = backEnabled
            alpha = if (backEnabled) 1f else 0.45f
            setOnClickListener {
                // Disable first so repeated taps are ignored.
                isEnabled = false
                (activity as? GameActivity)?.quitToApp()
            }
            // Focus is requested after the view is attached, so a key press can trigger the button
            // without touching the screen.
            if (backEnabled) post { requestFocus() }
        }
        card.addView(btn, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { topMargin = dp(20f).toInt() })
        scrim.addView(card, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        layout.addView(scrim, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        endMsgView = msg; endBackBtn = btn
        // The status label would otherwise stay visible under the scrim.
        text?.visibility = View.GONE
    }

    /** Atualiza o card de fim já montado (mensagem e botão); senão monta o card. */
    private fun updateEnd(message: String, backEnabled: Boolean = true) {
        // The first call builds the card; later calls only change the message and the button, so
        // this path keeps a single card.
        if (!endShown || endMsgView == null) {
            endShown = true
            showEnd(message, backEnabled)
            return
        }
        val res = activity.resources
        endMsgView?.text = message
        endBackBtn?.apply {
            text = if (backEnabled) res.getString(R.string.online_game_back) else "Registrando..."
            isEnabled = backEnabled
            alpha = if (backEnabled) 1f else 0.45f
            if (backEnabled) post { requestFocus() }
        }
    }

    /** Banner flutuante no topo da arena com o resultado ranqueado; some após 5,5 s. */
    private fun showRankedToast(msg: String, win: Boolean) {
        // Called from the report thread, so root is read there and all view work is posted to the
        // UI thread.
        val layout = root ?: return
        activity.runOnUiThread {
            // Any earlier banner is removed first, so only the newest result stays on screen.
            rankedBanner?.let { (it.parent as? ViewGroup)?.removeView(it) }
            val tv = TextView(activity).apply {
                text = msg
                setTextColor(Color.WHITE); textSize = 14f
                typeface = font(R.font.kanit_bold, Typeface.DEFAULT_BOLD)
                background = GradientDrawable().apply {
                    setColor(if (win) 0xE61B5E20.toInt() else 0xE67F1D1D.toInt())
                    cornerRadius = dp(12f); setStroke(dp(2f).toInt(), GOLD)
                }
                setPadding(dp(16f).toInt(), dp(8f).toInt(), dp(16f).toInt(), dp(8f).toInt())
            }
            layout.addView(tv,
                FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                    topMargin = dp(12f).toInt()
                })
            rankedBanner = tv
            // After 5.5 s the banner fades for 400 ms and then detaches itself.
            tv.postDelayed({
                tv.animate().alpha(0f).setDuration(400).withEndAction {
                    (tv.parent as? ViewGroup)?.removeView(tv)
                }.start()
            }, 5500)
        }
    }

    /** Reporta o resultado de uma luta em segundo plano, repetindo enquanto o servidor
     *  aguarda o outro lado (até 6 novas tentativas), e mostra o veredito no card de fim. */
    private fun submitRankedResult(fightNum: Int, winnerClaim: String,
                                   autoDisconnect: Boolean = true,
                                   peerDisconnectedNow: Boolean = false) {
        // Returns without doing anything outside ranked mode or when the server, opponent or room
        // is missing.
        if (!ranked || server.isEmpty() || opponentId.isEmpty() || roomCode.isEmpty()) return
        val side = if (isHost) "p1" else "p2"
        // Example: room "AB12" and fight 3 give "AB12_f3", so each fight in a room is reported
        // under its own key.
        val roomFight = "${roomCode}_f${fightNum}"
        val favChar = OnlineAdvanced.savedFavChar(activity)
        val t = Thread({
            fun send(disc: Boolean): JSONObject? =
                OnlineAdvanced.reportRankedBlocking(activity, server, roomFight,
                    opponentId, side, winnerClaim, favChar, disc)
            var resp = send(peerDisconnectedNow || peerLeftFlag)
            var attempts = 0
            // Retries while the answer is missing or says waiting: at most 6 retries 1.5 s apart,
            // so at most 7 sends and 9 s of sleeping.
            while (attempts < 6 && (resp == null || resp.optBoolean("waiting", false))) {
                attempts++
                Thread.sleep(1500)
                // From the fifth retry on, the report is flagged as a disconnect even if the peer
                // never left; retries 5 and 6 always send disc = true.
                val disc = peerDisconnectedNow || peerLeftFlag || attempts >= 5
                resp = send(disc)
            }
            val msg = if (resp != null && resp.optBoolean("resolved", false)) {
                // Final verdict from the server — show it to the player
                rankedResolved = true
                // Reads the fields for this device's side; a missing field counts as 0.
                val delta = resp.optInt(if (side == "p1") "p1_delta" else "p2_delta", 0)
                val newPts = resp.optInt(if (side == "p1") "p1_points" else "p2_points", 0)
                // A delta of exactly 0 falls into the winning branch.
                val won = delta >= 0
                val dStr = if (delta >= 0) "+$delta" else "$delta"
                val m = when {
                    won && winnerClaim == "ragequit" ->
                        "\uD83C\uDFC6 VITÓRIA POR W.O.! $dStr RP (${newPts} RP)"
                    won -> "\uD83C\uDFC6 VITÓRIA RANQUEADA! $dStr RP (${newPts} RP)"
                    else -> "\uD83D\uDC80 DERROTA RANQUEADA! $dStr RP (${newPts} RP)"
                }
                Log.i("un5", "ranked: resolved $roomFight -> $m")
                showRankedToast(m, won)
                "$m\n\nPartida ranqueada concluída. Volte ao lobby para buscar um novo adversário!"
            } else if (resp != null && resp.optBoolean("disputed", false)) {
                // O servidor detectou divergência e não alterou a pontuação.
                rankedResolved = true
                Log.w("un5", "ranked: disputed $roomFight ($winnerClaim as $side), resp=$resp")
                "Partida encerrada com divergência (desync).\nNenhum ponto foi alterado."
            } else {
                Log.i("un5", "ranked: submitted $roomFight ($winnerClaim as $side), resp=$resp")
                "Partida ranqueada concluída!\nResultado enviado ao servidor. Volte ao lobby para buscar um novo adversário."
            }
            // Leave the room only when the caller asked for it.
            if (autoDisconnect) {
                // Waits 2.5 s before leaving only while the peer is still believed to be
                // connected.
                if (!peerLeftFlag) Thread.sleep(2500)
                OnlineBridge.leave()
            }
            activity.runOnUiThread {
                // Both steps are on the UI thread; updateEnd builds the card if no tick has shown
                // one yet.
                runCatching { wifiLock?.release() }
                updateEnd(msg, backEnabled = true) // card fixo atualiza só a msg, sem remontar
            }
        }, "ranked-report")
        // Daemon thread, so a pending report does not keep the process alive.
        t.isDaemon = true
        t.start()
    }

    private fun show(t: TextView, s: Map<String, String>) {
        // A late relay lease starts its pump without rebuilding this view.
        if (relayUrl != null && !relayStarted && s["want_relay"] == "1") {
            relayStarted = true
            startRelay(relayUrl)
        }

        val phase = s["phase"] ?: "starting"
        val field = s["field"]?.toIntOrNull() ?: 0
        updateCover(phase, field)
        // Never reset, so a later peer departure with nothing reported is treated as a fight in
        // progress.
        if (phase == "playing" && field >= 4840) matchLive = true

        // Track the active fight and report each decided fight once.
        var winFight = 0; var winner = 0
        // Missing keys in the native result count as 0, which yields no claim.
        if (ranked && (phase == "playing" || phase == "over")) {
            val r = TouchBridge.matchResult()
            val curFight = r["fight"] ?: 0
            if (curFight > activeFight) activeFight = curFight
            winFight = r["win_fight"] ?: 0
            winner = r["winner"] ?: 0
            // Example: lastReportedFight 1, win_fight 2 and winner 2 submit the claim "p2" once;
            // lastReportedFight then becomes 2 and blocks repeats on later ticks.
            if (phase == "playing" && winFight > lastReportedFight
                && (winner == 1 || winner == 2)
            ) {
                lastReportedFight = winFight
                val claim = if (winner == 1) "p1" else "p2"
                submitRankedResult(winFight, claim, autoDisconnect = true)
            }
        }

        // shownSince restarts on every phase change, so dimming restarts when play resumes.
        if (phase != lastPhase) { lastPhase = phase; shownSince = System.currentTimeMillis() }
        val res = activity.resources
        // Reasons under "over" must match the native strings exactly; an unknown reason falls back
        // to online_game_lost, and an unknown phase gives an empty label, which hides the pill.
        val label = when (phase) {
            "playing" -> {
                val rtt = s["rtt"]?.toIntOrNull() ?: -1
                val me = if (s["p1"] == "1") "P1" else "P2"
                val via = if (s["relay"] == "1") res.getString(R.string.online_game_via_relay) else ""
                val desyncs = s["desyncs"]?.toIntOrNull() ?: 0
                val desync = if (desyncs > 0) " · ⚠ Desync" else ""
                val ms = if (rtt >= 0) "$rtt ms" else "?"
                // Example: delay 3 is shown as 60 ms; a missing or non-numeric delay shows "?".
                val inputDelay = s["delay"]?.toIntOrNull()?.let { "${it * 20} ms" } ?: "?"
                res.getString(R.string.online_game_playing, me, peer, ms, inputDelay) + via + desync
            }
            "linking" -> res.getString(R.string.online_game_linking, peer)
            "spectating" -> "👁 Espectador ao vivo · $peer"
            "failed" -> res.getString(R.string.online_game_failed)
            "over" -> when (s["reason"]) {
                "the player left" -> res.getString(R.string.online_game_over)
                "the other player left" -> res.getString(R.string.online_game_peer_left, peer)
                "the other game did not start in time" -> res.getString(
                    R.string.online_game_no_meet, peer
                )
                "the two games are no longer the same" ->
                    res.getString(R.string.online_game_desync_end)
                else -> res.getString(R.string.online_game_lost, peer)
            }
            "starting" -> res.getString(R.string.online_game_linking, peer)
            else -> ""
        }
        t.text = label
        // Hide the bar for blank states and when the end card is up.
        t.visibility = if (label.isEmpty() || endShown) View.GONE else View.VISIBLE
        // Runs on every end tick; the non-counted lock makes later releases harmless.
        if (phase == "over" || phase == "failed") runCatching { wifiLock?.release() }

        val r = s["reason"]
        // These three reasons count as the peer leaving; the local player leaving is not one of
        // them.
        val left = r == "the other player left" ||
                r == "the other game stopped answering" ||
                r == "the other game could not be reached"
        // Example: fight 1 is reported and the peer drops during fight 2 with no winner; hasClaim
        // is false and activeFight 2 exceeds reported 1, so the last branch claims a walkover for
        // fight 2.
        if (ranked && phase == "over" && left) {
            peerLeftFlag = true
            val reported = lastReportedFight
            // winFight and winner come from this tick's matchResult read and stay 0 outside ranked
            // mode.
            val hasClaim = winFight > reported && (winner == 1 || winner == 2)
            if (hasClaim) {
                lastReportedFight = winFight
                updateEnd("⏳ Registrando resultado ranqueado...", backEnabled = false)
                submitRankedResult(winFight, if (winner == 1) "p1" else "p2",
                    autoDisconnect = false, peerDisconnectedNow = true)
            } else if (activeFight <= reported && (!matchLive || lastReportedFight != 0)) {
                // Shows the waiting card only when a result was already sent but the server has
                // not settled it and no card exists yet.
                if (lastReportedFight > 0 && !rankedResolved && !endShown) {
                    updateEnd("⏳ Finalizando pontuação ranqueada...", backEnabled = false)
                }
            } else {
                // The peer left during a fight with no result yet: claim a W.O.
                val fight = maxOf(activeFight, 1)
                // Raised before sending so later "over" ticks take the middle branch instead of
                // claiming again; activeFight 0 still reports as fight 1.
                lastReportedFight = fight
                updateEnd("⏳ $peer desconectou. Registrando vitória por W.O. ...", backEnabled = false)
                submitRankedResult(fight, "ragequit", autoDisconnect = false, peerDisconnectedNow = true)
            }
        }

        // Ends from the local player leaving show no card here; the ranked branch above may
        // already have set endShown and built one.
        if ((phase == "over" || phase == "failed") && !endShown && r != "the player left") {
            endShown = true
            showEnd(label, backEnabled = true)
        }
        // Dim the status after 6 s of play.
        val dim = phase == "playing" && System.currentTimeMillis() - shownSince > 6_000L
        // Leaving the "playing" phase restores full opacity on the next tick.
        t.alpha = if (dim) 0.55f else 1f
    }

    /** Pumps packets between the native session and the relay socket, reconnecting
     *  until the match is over or six connection attempts in a row fail. */
    private fun startRelay(url: String) {
        // Daemon thread: the outer loop reconnects after a drop, the inner loop retries a failed
        // connect.
        Thread({
            while (running) {
                var attempts = 0
                var socket: RelaySocket? = null
                // Backoff grows 1 s, 2 s … 6 s after each failure, so six failures in a row take
                // 21 s before the pump gives up.
                while (running && attempts < 6) {
                    socket = RelaySocket.connect(url) { pkt ->
                        runCatching { OnlineBridge.nativeRelayIn(pkt) } // JNI failures are ignored
                    }
                    if (socket != null) break
                    attempts++
                    Thread.sleep(1000L * attempts)
                }
                // No socket after six tries ends the pump thread for good.
                val live = socket ?: break
                relay = live
                Log.i("un5", "online relay: connected")
                while (running && live.open) {
                    // A missing native library clears running, which stops this loop and also the
                    // status poll in attach.
                    val out = try { OnlineBridge.nativeRelayOut(250) } catch (_: UnsatisfiedLinkError) { running = false; null }
                    if (out != null) live.send(out)
                }
                live.close(); relay = null
                // Reconnect unless the match has ended.
                val phase = OnlineBridge.parse(OnlineBridge.status())["phase"]
                if (phase == "over" || phase == "failed") break
            }
        }, "online-relay-pump").apply { isDaemon = true; start() }
    }

    /** Leaves the match, reporting a ranked forfeit first when a fight is in play,
     *  then runs `onDone` on the main thread (at the latest after 2.5 s). */
    fun forfeitAndLeave(onDone: () -> Unit) {
        // Forfeits only when ranked, unresolved, with full room context, and either a fight is
        // past the last reported one or the match went live with nothing reported.
        if (ranked && !rankedResolved && server.length > 0 && opponentId.length > 0 && roomCode.length > 0 &&
            (activeFight > lastReportedFight || (matchLive && lastReportedFight == 0))) {
            val fight = maxOf(activeFight, 1)
            // Both fields are raised before sending, so show's later ticks neither claim a
            // walkover nor wait on this fight.
            lastReportedFight = fight
            rankedResolved = true
            val side = if (isHost) "p1" else "p2"
            val roomFight = "${roomCode}_f${fight}"
            val favChar = OnlineAdvanced.savedFavChar(activity)
            OnlineBridge.leave()
            // Finish once, whichever comes first: the report or the timeout.
            val left = AtomicBoolean(false)
            val done: () -> Unit = {
                if (left.compareAndSet(false, true)) {
                    running = false; runCatching { relay?.close() }; runCatching { wifiLock?.release() }
                    activity.runOnUiThread(onDone)
                }
            }
            Handler(Looper.getMainLooper()).postDelayed({ done() }, 2_500L)
            Thread({
                val resp = OnlineAdvanced.reportRankedBlocking(activity, server, roomFight, opponentId, side, "forfeit", favChar)
                Log.i("un5", "ranked: forfeit submitted $roomFight as $side, resp=$resp")
                done()
            }, "ranked-forfeit").apply { isDaemon = true; start() }
        } else { leave(); onDone() }
    }

    /**
     * Posts its cleanup through the status label, so before attach, when text is null, the delayed
     * cleanup never runs.
     */
    fun leave() {
        OnlineBridge.leave()
        // running stays true for another 300 ms after the leave call, so polling and the pump keep
        // going briefly. The Wi-Fi lock goes with them, whether or not a tick saw "over".
        text?.postDelayed({
            running = false; relay?.close(); runCatching { wifiLock?.release() }
        }, 300)
    }

    /**
     * Converts dp to pixels with the display density; 10 dp at density 2 gives 20 px.
     */
    private fun dp(v: Float): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, activity.resources.displayMetrics,
    )

    /**
     * A font that is missing or fails to load falls back to the given system typeface.
     */
    private fun font(id: Int, fallback: Typeface): Typeface =
        runCatching { ResourcesCompat.getFont(activity, id) }.getOrNull() ?: fallback

    companion object {
        // UI colours.
        private const val ORANGE = 0xFFFF7A1A.toInt()
        private const val ORANGE_DEEP = 0xFFE2560B.toInt()
        private const val CREAM = 0xFFEDE6DE.toInt()
        private const val GOLD = 0xFFFFE6A0.toInt()

        /** Field value at which the cover's progress bar is full. */
        private const val ENTRY_END = 4760

        /** Builds an [OnlineGame] from the saved online session if one is armed, else `null`. */
        fun from(activity: Activity, paths: GamePaths): OnlineGame? {
            // Each session key maps to a list of values; only the first value of each is read
            // below.
            val s: Map<String, List<String>> = Online.readSession(paths)
            if (s.isEmpty()) return null
            // Only format version 1 is accepted; a missing, non-numeric or other version disables
            // online play.
            if (s["v"]?.firstOrNull()?.toIntOrNull() != 1) return null
            // The relay URL is kept only when the relay flag is "1" and Online.isAllowedServer
            // accepts it; otherwise it is null and the pump never starts.
            val relay = s["relay_url"]?.firstOrNull()?.takeIf {
                s["relay"]?.firstOrNull() == "1" && Online.isAllowedServer(it)
            }
            // A missing or empty peer name is shown as "?".
            val peer = s["peer"]?.firstOrNull().orEmpty().ifEmpty { "?" }
            val touchOnly = s["input_mode"]?.firstOrNull() == "touch"
            val ranked = s["ranked"]?.firstOrNull() == "1"
            // Ranked-only context.
            val server = s["server"]?.firstOrNull().orEmpty()
            val roomCode = s["code"]?.firstOrNull().orEmpty()
            val opponentId = s["opponent_id"]?.firstOrNull().orEmpty()
            // Any role other than "host" reports as side "p2".
            val isHost = s["role"]?.firstOrNull() == "host"
            Log.i("un5", "online: match against $peer, relay ${if (relay != null) "lazy" else "off"}" +
                ", touchOnly=$touchOnly, ranked=$ranked, opp=$opponentId")
            return OnlineGame(activity, peer, relay, touchOnly, ranked, server, roomCode, opponentId, isHost)
        }
    }
}
