/*
 * Draws an on-screen game controller and turns multi-finger touches into one packed button and
 * stick state, delivered through TouchListener.onPad. Layout runs from the normalized config
 * through rebuild(), which creates absolute El elements for the current scene. Touches go through
 * onTouchEvent to menuGesture, editTouch or the down/move/up trio. Those update dpadBits, lx/ly,
 * the pressed set and the macro Players, and every change funnels into recompute(), which sends
 * only when the packed value changed. A main-looper Handler drives macro step pumps, menu pulse
 * timers, deferred tap releases and a 100 ms scene poll against TouchBridge. The editor writes
 * element changes back into config through store().
 */
package com.calrelix.hiddenleaf.touch

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import androidx.core.content.res.ResourcesCompat
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.engine.TouchBridge
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * On-screen touch pad: draws the current scene's controls, tracks every finger,
 * plays macros, follows the engine's scene and hosts a small layout editor.
 *
 * Coordinates are normalized (0..1) in the config; everything here multiplies
 * by the live view size so the layout follows rotation/resolution.
 */
class NinjaPadView(
    context: Context,
    initial: TouchConfig,
    editing: Boolean = false,
) : View(context), TouchSurface {

    /**
     * Pixels per dp. Every fixed size below (slop, margins, stroke widths, toolbar metrics) is
     * multiplied by it, so the pad looks the same at any screen density.
     */
    private val dp = resources.displayMetrics.density

    // ----- state ----------------------------------------------------------------
    override var listener: TouchListener? = null

    /**
     * Every assignment rebuilds the elements, including the ones made by store() and tool().
     * rebuild() re-finds the selection by key, so an edit does not lose the selected element.
     */
    override var config: TouchConfig = initial
        set(v) { field = v; rebuild() }

    /**
     * Switching mode drops the selection and every held input, so no button stays pressed across
     * the switch. Assigning the current value does nothing.
     */
    override var editing: Boolean = editing
        set(v) {
            if (field == v) return
            field = v
            selected = null
            releaseAll()
            rebuild()
        }

    /** While set the pad draws nothing; the next touch-down brings it back. */
    override var hiddenForPad: Boolean = false
        set(v) { if (field != v) { field = v; if (v) releaseAll(); invalidate() } }

    /** While set the pad neither draws nor takes touches (unless editing). */
    override var suppressed: Boolean = false
        set(v) { if (field != v) { field = v; if (v) releaseAll(); invalidate() } }

    /** Forces a scene and pauses the automatic scene switching. */
    override var previewScene: PadScene? = null
        set(v) { field = v; if (v != null) setScene(v) }

    /**
     * The layout currently shown. It changes only through setScene(), which the scene poll,
     * previewScene, the SCENE button and toolbar tool 6 all call.
     */
    private var scene = PadScene.FIGHT
    private var paintScene: PadScene? = null         // set only while painting a sample
    private var selected: El? = null

    private val els = ArrayList<El>()                // current scene's controls (absolute)

    /**
     * One Track per pointer id. A null el means the finger is on empty space and may still slide
     * onto a control later. downX/downY are used by the editor to turn finger travel into an
     * element offset. originX/originY is the reference point that dpadDir and stick() measure
     * from.
     */
    private class Track(
        var el: El?,
        val downX: Float, val downY: Float,
        var originX: Float, var originY: Float,      // stick/dpad center (may move to finger)
        var moved: Boolean = false,
    )
    /**
     * Keyed by MotionEvent pointer id. An entry is added in down(), removed in up() and cleared by
     * releaseAll().
     */
    private val tracks = HashMap<Int, Track>()

    // state sent through the listener
    private var dpadBits = 0
    /**
     * Left-stick axes in 0..255, with 128 as center. onPad always receives 128,128 for the second
     * stick pair.
     */
    private var lx = 128
    private var ly = 128
    /**
     * Shared by recompute() and recomputeMenu(), so a menu pulse and a pad state that pack to the
     * same value are not sent twice in a row.
     */
    private var lastSent = -1L

    /** Buttons currently held by a finger. */
    private val pressed = HashSet<El>()
    /** When a button went down (monotonic ms) — taps shorter than MIN_HOLD_MS
     *  are stretched to that length. */
    private val pressedAt = HashMap<El, Long>()

    /**
     * Plays one macro on the main handler, exposing one step's button mask at a time for frames ×
     * MacroSim.FRAME_MS. recompute() ORs that mask into the output. Lifecycle: start() on finger
     * down, release() on finger up, cancel() for a forced stop.
     */
    inner class Player(
        val steps: List<MacroStep>,
        val repeat: Boolean,
        /** Keeps the last step held until the press is released. */
        val holdLast: Boolean = false,
    ) {
        /** Whether any step presses a direction (bits 0xF0). */
        private val hasDirs = steps.any { (it.buttons and Ps2.DIRECTIONS) != 0 }
        /** Drives the D-pad axes while it plays, not once it holds its last step. */
        val ownsDirs: Boolean get() = hasDirs && !holdingLast
        // Set by start() and cleared by release(). onDraw uses it to light the macro's button.
        var held = false      // a finger is on it
        var running = false
            private set
        internal var holdingLast = false
        internal var index = 0
        // Buttons of the step now playing. It is zero after finish(), so a stopped player adds
        // nothing in recompute().
        var mask = 0

        /** Step pump, posted on the main-thread handler. */
        private val step = object : Runnable {
            override fun run() {
                // Guards against a pump that runs after finish() has already stopped the player.
                if (!running) return
                // Past the last step there are three outcomes. With holdLast, the last mask stays
                // and nothing is re-posted until release. With repeat, playback wraps to step 0
                // only while a finger still holds it. Otherwise it finishes. Example: two steps,
                // repeat on, still held → index resets to 0 and step 0 plays again.
                if (index >= steps.size) {
                    if (holdLast) {
                        holdingLast = true
                        // If the finger lifted before the last step ended, the hold is taken off
                        // at once.
                        if (!held) finish()
                        return
                    }
                    // The isEmpty check keeps an empty repeating list from indexing steps[0].
                    if (!repeat || !held || steps.isEmpty()) { finish(); return }
                    index = 0
                }
                val st = steps[index++]
                mask = st.buttons
                recompute()
                // max(frames, 1) makes a zero or negative frame count still last one frame.
                // Example: frames 0 → FRAME_MS, frames 3 → 3 × FRAME_MS.
                handler.postDelayed(this, max(st.frames, 1) * MacroSim.FRAME_MS)
            }
        }

        // A second press on a player that is still running only marks it held again; it does not
        // restart the sequence.
        fun start() {
            held = true
            if (running) return
            running = true; holdingLast = false; index = 0
            // post() rather than run(), so the first mask is applied on the next main-loop turn
            // and not inside the touch handler.
            handler.post(step)
        }
        // A plain macro keeps playing to the end of its list after release. A repeating one stops
        // at its next wrap because held is now false.
        fun release() {
            held = false
            if (holdingLast) finish()   // the press released — take the hold off
        }
        // The pending step is removed first so it cannot re-apply a mask after finish() has
        // cleared it.
        fun cancel() { handler.removeCallbacks(step); finish() }
        // Clears the mask and recomputes at once, so the macro's buttons leave the output
        // immediately rather than at the next poll.
        internal fun finish() { running = false; holdingLast = false; mask = 0; recompute() }
    }
    /**
     * Keyed by element key and created on first press. A Player keeps the steps, repeat and
     * holdLast it was built with until releaseAll() clears the map.
     */
    private val players = HashMap<String, Player>()

    /**
     * Every timer here uses this one handler: Player pumps, menu pulses and repeats, the scene
     * poll and the deferred MIN_HOLD_MS releases. onDetachedFromWindow removes all of them at
     * once.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val scenePoll = object : Runnable {
        override fun run() {
            // Ends the loop once the view is detached. onAttachedToWindow posts it again.
            if (!isAttachedToWindow) return
            // The live editing flag, not the constructor argument of the same name.
            if (!this@NinjaPadView.editing && previewScene == null && config.autoMode) {
                // A returned value of 0 never causes a switch (see the check below).
                val s = TouchBridge.scene()
                val now = SystemClock.uptimeMillis()
                // The stability clock restarts whenever the polled value changes, so a brief
                // flicker to another scene resets the wait.
                if (s != candidateScene) { candidateScene = s; candidateSince = now }
                // Hysteresis: a new engine scene must stay stable for SCENE_HOLD_MS
                // before the pad switches; scene 1 after a higher scene waits
                // SCENE_LEAVE_MS instead.
                val minStable = when {
                    s == 1 && lastEngineScene > 1 -> SCENE_LEAVE_MS
                    else -> SCENE_HOLD_MS
                }
                // Three conditions must all hold: a nonzero value, a value different from the
                // current scene, and stability for minStable. Example: lastEngineScene 3 and the
                // poll reads 1 from t = 0, so minStable is 2500 ms and the switch lands on the
                // first poll at or after t = 2500.
                if (s != 0 && s != lastEngineScene && now - candidateSince >= minStable) {
                    // Scene 4 -> 3 arms the campaign-pad button guard (see down()).
                    if (lastEngineScene == 4 && s == 3) talkEndedAt = now
                    lastEngineScene = s
                    Log.i("un5", "touch: scene $s")
                    releaseAll()                                  // drop anything held on the old scene's pad
                    // 1 and 4 map to MENU, 3 maps to CAMPAIGN, and every other nonzero value maps
                    // to FIGHT.
                    val target = when (s) {
                        1, 4 -> PadScene.MENU
                        3 -> PadScene.CAMPAIGN
                        else -> PadScene.FIGHT
                    }
                    setScene(target)
                }
            }
            // The poll repeats every 100 ms even while paused by editing, preview or autoMode off,
            // so automatic switching resumes as soon as those conditions clear.
            handler.postDelayed(this, 100)
        }
    }

    /**
     * Starts at 0, so the first stable nonzero value always switches. It waits SCENE_HOLD_MS,
     * because the SCENE_LEAVE_MS rule needs a previous value above 1.
     */
    private var lastEngineScene = 0
    private var candidateScene = 0
    private var candidateSince = 0L
    companion object {
        private const val MENU_HOLD_MS = 550L         // menu hold gesture
        private const val MENU_PRESS_MS = 90L         // length of a menu pulse
        private const val MENU_REPEAT_FIRST_MS = 380L // first repeat of a held menu direction
        private const val MENU_REPEAT_MS = 150L       // following repeats
        private const val MIN_HOLD_MS = 80L           // shortest press sent for a button tap
        private const val SCENE_HOLD_MS = 500L        // a scene change must be stable this long
        private const val SCENE_LEAVE_MS = 2500L      // scene 1 after a higher scene: stable this long
        private const val TALK_END_GUARD_MS = 700L    // campaign buttons ignored this long after scene 4 -> 3

        private val ORANGE = Color.rgb(255, 122, 26)
        private val AMBER = Color.rgb(255, 177, 59)
        private val SASUKE_LIGHT = Color.rgb(169, 182, 255)
        private val PURPLE = Color.rgb(124, 92, 196)
        private val CHAKRA = Color.rgb(111, 200, 255)
        private val LEE = Color.rgb(47, 162, 74)
        private val RED = Color.rgb(215, 38, 61)
        private val WOOD = Color.rgb(185, 131, 82)
        private val STEEL = Color.rgb(185, 194, 208)
        private val TEAL = Color.rgb(64, 204, 170)
        private val PINK = Color.rgb(232, 112, 186)

        private val SLIDE_FACE = setOf(CtlKind.BUTTON)
        /**
         * SYSTEM, DPAD and STICK are in neither set, so a sliding finger never picks them up.
         */
        private val SLIDE_ALL = setOf(CtlKind.BUTTON, CtlKind.MACRO, CtlKind.SHOULDER)
    }

    // ----- menu gestures (MENU scene) ---------------------------------------------
    private var gActive = false; private var gDownX = 0f; private var gDownY = 0f
    /**
     * The largest finger count seen in the current gesture. It only grows until the next
     * ACTION_DOWN, so lifting one of two fingers still ends as a two-finger tap.
     */
    private var gFingers = 0
    private var gDir = 0            // direction being repeated (0 = none)
    private var gDone = false       // the down's one-shot (scroll or hold) consumed
    private var gPulse = 0          // a tap's transient press (0 = none held)

    private var talkEndedAt = 0L      // when the engine last went from scene 4 to 3

    /**
     * Ends a pulse by clearing gPulse and sending the empty state. pulse() posts it MENU_PRESS_MS
     * after each press.
     */
    private val gRelease = Runnable { gPulse = 0; recomputeMenu() }

    // held direction: re-press it on a beat for continuous scrolling
    private val gRepeat = object : Runnable {
        // Stops itself once gDir is cleared by up, cancel or releaseAll(). Example: a drag to the
        // right pulses on the move, again 380 ms later, then every 150 ms while the finger stays
        // down.
        override fun run() {
            if (gDir == 0) return
            pulse(gDir)
            handler.postDelayed(this, MENU_REPEAT_MS)
        }
    }
    private val gHold = Runnable {                       // one-shot hold; two fingers send a different button
        // Fires MENU_HOLD_MS after the down, or after the latest extra finger. It does nothing if
        // a swipe or drag already used the gesture, and it sets gDone so that lifting afterwards
        // does not also send a tap.
        if (!gDone && gDir == 0) { gDone = true; pulse(if (gFingers >= 2) Ps2.SQUARE else Ps2.CIRCLE) }
    }

    // ----- paints ----------------------------------------------------------------
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * fill, stroke and text are shared, mutable paints. Each draw helper sets the color, width or
     * shader it needs right before drawing and resets any shader to null afterwards, so the next
     * helper does not inherit it.
     */
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    /**
     * Falls back to the default bold typeface if loading the font throws or yields null.
     */
    private val kanit = try {
        ResourcesCompat.getFont(context, R.font.kanit_semibold)
    } catch (_: Throwable) { null } ?: Typeface.DEFAULT_BOLD
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; typeface = kanit
    }
    /**
     * Dashed orange outline drawn around the selected element in the editor.
     */
    private val dash = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = ORANGE
        pathEffect = DashPathEffect(floatArrayOf(10f, 8f), 0f)
    }

    // scratch, reused per frame
    private val path = Path()
    /**
     * Scratch rectangle shared by the badge, icon and toolbar drawing; its contents are valid only
     * inside one helper call.
     */
    private val rect = RectF()

    // Effective scene for paint: a sample being painted overrides the live scene.
    private val sceneNow: PadScene get() = paintScene ?: scene

    // ----- layout ----------------------------------------------------------------
    private var insetL = 0f; private var insetT = 0f; private var insetR = 0f; private var insetB = 0f
    /**
     * Safe area is the view minus the display-cutout insets, kept at least 1 px so the divisions
     * in store() never divide by zero.
     */
    private val safeW get() = (width - insetL - insetR).coerceAtLeast(1f)
    private val safeH get() = (height - insetT - insetB).coerceAtLeast(1f)

    /**
     * Only cutout insets are read; system-bar insets are not subtracted. Rebuilding re-places
     * every element inside the new safe area.
     */
    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        val ci = insets.displayCutout
        insetL = (ci?.safeInsetLeft ?: 0).toFloat(); insetT = (ci?.safeInsetTop ?: 0).toFloat()
        insetR = (ci?.safeInsetRight ?: 0).toFloat(); insetB = (ci?.safeInsetBottom ?: 0).toFloat()
        rebuild()
        return super.onApplyWindowInsets(insets)
    }

    /**
     * releaseAll() runs before rebuild() so no finger or macro on the old layout stays pressed
     * once its elements are replaced.
     */
    private fun setScene(s: PadScene) {
        if (scene == s) return
        scene = s; selected = null; releaseAll(); rebuild()
    }

    /**
     * Base size in dp as width to height. Example: a PILL of size 60 gives 60 × 27.6, and a
     * SHOULDER of 80 gives 80 × 40.
     */
    private fun baseSize(kind: CtlKind, size: Float): Pair<Float, Float> = when (kind) {
        CtlKind.SHOULDER -> size to size * 0.5f
        CtlKind.PILL -> size to size * 0.46f
        else -> size to size
    }

    /**
     * Turns the normalized placements into absolute elements for the current scene. Before the
     * first layout, els stays empty and the method returns; onSizeChanged calls it again once the
     * view has a size.
     */
    private fun rebuild() {
        // Keep selection across rebuilds (transform edits re-place the element).
        val keepKey = selected?.key
        els.clear()
        if (width <= 0 || height <= 0) return
        val globalScale = config.scale
        // In the MENU scene with menuTouch on, only MENU, START and SCENE are placed, because the
        // rest of the screen is a gesture surface.
        val menu = scene == PadScene.MENU && config.menuTouch
        // With the pro settings on, the fight pad's D-pad is scaled by padSize.
        val padMul = if (config.pro.on && scene == PadScene.FIGHT) config.pro.padSize / 100f else 1f

        // Pixel size is the base size × dp × global scale × element scale. The center is clamped
        // so the element plus an 8 dp / 6 dp margin stays inside the safe area. Capping each half
        // extent at half the safe size keeps the clamp range from inverting. Example: dp 2, size
        // 58, both scales 1 → w = 116, halfW = 58 + 16 = 74; with no insets and pl.x 0, x becomes
        // 74.
        fun place(key: String, ctl: Ctl?, macro: Macro?, kind: CtlKind, size: Float, pl: Placement) {
            val (bw, bh) = baseSize(kind, size)
            val w = bw * dp * globalScale * pl.scale
            val h = bh * dp * globalScale * pl.scale
            val halfW = (w / 2 + 8 * dp).coerceAtMost(safeW / 2)
            val halfH = (h / 2 + 6 * dp).coerceAtMost(safeH / 2)
            val x = (insetL + pl.x * safeW).coerceIn(insetL + halfW, width - insetR - halfW)
            val y = (insetT + pl.y * safeH).coerceIn(insetT + halfH, height - insetB - halfH)
            // The El holds a copy of the placement values. The editor mutates that copy and writes
            // it back with store().
            els.add(El(key, ctl, macro, kind, x, y, w, h, pl.scale, pl.visible, pl.opacity))
        }

        for (ctl in Ctl.entries) {
            if (ctl == Ctl.OPTIONS) continue                // absorbed into MENU
            if (menu && ctl != Ctl.MENU && ctl != Ctl.START && ctl != Ctl.SCENE) continue
            // A control with no placement for this scene is not shown in this scene.
            val pl = config.placeOf(scene, ctl) ?: continue
            val size = if (ctl.kind == CtlKind.DPAD) ctl.size * padMul else ctl.size
            // Key format "SCENE.CTL". Reset tool 5 matches this prefix, and selection restore
            // matches the whole key.
            place("${scene.name}.${ctl.name}", ctl, null, ctl.kind, size, pl)
        }
        // The menu scene shows no macros; unplaced macros get a default spot.
        if (scene != PadScene.MENU) config.macros.forEachIndexed { i, m ->
            val pl = m.place ?: PadDefaults.macroPlace(i)
            // Macro keys are "M:id". store() and tool 5 find the macro by rebuilding this string.
            // Every macro uses a 58 dp base size.
            place("M:${m.id}", null, m, CtlKind.MACRO, 58f, pl)
        }
        // Elements are new objects after every rebuild, so the selection is found again by key. A
        // key missing from the new scene leaves nothing selected.
        if (keepKey != null) selected = els.firstOrNull { it.key == keepKey }
        invalidate()
    }

    /**
     * Rotation or resize re-places every element from its normalized placement.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { super.onSizeChanged(w, h, oldw, oldh); rebuild() }

    // ----- sending ---------------------------------------------------------------
    private fun releaseAll() {
        // Clears every source of output: menu timers, finger tracks, held controls, D-pad and
        // stick, and the macro players (cancelled, then forgotten). recompute() then sends the
        // neutral state once, if it differs from the last one sent.
        handler.removeCallbacks(gRepeat)
        handler.removeCallbacks(gHold)
        gActive = false; gDir = 0; gPulse = 0
        tracks.clear(); pressed.clear()
        dpadBits = 0; lx = 128; ly = 128
        players.values.forEach { it.cancel() }
        players.clear()
        recompute()
        invalidate()
    }

    /**
     * Builds the whole output state. The base is D-pad bits plus stick, unless a macro owns the
     * directions. Bits of held controls and every player's mask are then ORed in. The result is
     * packed and sent only when the packed value changed.
     */
    internal fun recompute() {
        // While a macro drives the directions, D-pad and stick input are left out.
        val ownsDirs = players.values.any { it.running && it.ownsDirs }
        var buttons = if (ownsDirs) 0 else dpadBits
        val sx = if (ownsDirs) 128 else lx
        val sy = if (ownsDirs) 128 else ly
        // MACRO and SYSTEM elements are in pressed only for highlighting; macros reach the output
        // through their player's mask instead.
        for (el in pressed) if (el.ctl != null && el.kind != CtlKind.MACRO && el.kind != CtlKind.SYSTEM) {
            buttons = buttons or el.ctl.bit
        }
        for (p in players.values) {
            buttons = buttons or p.mask
        }
        // Buttons go from bit 16 up, stick x in bits 8–15, stick y in bits 0–7. Example: buttons
        // 32, sticks centered → (32 shl 16) or (128 shl 8) or 128 = 2,130,048.
        val packed = (buttons.toLong() shl 16) or (sx.toLong() shl 8) or sy.toLong()
        // Only send when the packed state changed.
        if (packed != lastSent) {
            lastSent = packed
            listener?.onPad(buttons, sx, sy, 128, 128)
        }
        // Redraws even when nothing was sent, because highlights can change without the output
        // changing.
        invalidate()
    }

    private fun buzz() {
        if (config.haptics) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    // ----- input -----------------------------------------------------------------
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Returning false lets the touch pass to views underneath while the pad is suppressed or
        // switched off, except in the editor.
        if (suppressed && !editing) return false
        if (config.mode == TouchMode.OFF && !editing) return false
        if (hiddenForPad && !editing) {
            // Hidden: a touch-down brings the pad back, but does nothing else.
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) hiddenForPad = false
            // The revealing finger gets no Track, so its later moves and its up find nothing in
            // tracks and press nothing.
            return true
        }
        if (editing) return editTouch(ev)

        // MENU scene with menu touch on: the screen is one gesture surface, except
        // where a SYSTEM or PILL element is hit.
        if (scene == PadScene.MENU && config.menuTouch) {
            // menuGesture returns false for touches on SYSTEM or PILL elements, and for events
            // when no gesture is active, so those fall through to the normal handling below.
            if (menuGesture(ev)) return true
        }

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = ev.actionIndex
                down(ev.getPointerId(i), ev.getX(i), ev.getY(i))
            }
            MotionEvent.ACTION_MOVE -> {
                // A MOVE event carries every pointer, so every track updates, not only the one
                // that caused the event.
                for (i in 0 until ev.pointerCount) move(ev.getPointerId(i), ev.getX(i), ev.getY(i))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val i = ev.actionIndex
                up(ev.getPointerId(i), ev.getX(i), ev.getY(i))
            }
            // A cancelled stream drops every held input rather than guessing which fingers remain.
            MotionEvent.ACTION_CANCEL -> releaseAll()
        }
        return true
    }

    /**
     * Hidden elements stay in els. Outside the editor they are neither drawn nor hit; inside it
     * they are drawn faint and stay selectable.
     */
    private fun shown(e: El): Boolean = editing || e.visible

    /** Sends the current menu pulse with centered sticks (deduplicated like recompute). */
    private fun recomputeMenu() {
        // gPulse is sent as the entire button state; D-pad, held controls and macros are not
        // merged in. Deduplication shares lastSent with recompute().
        val packed = gPulse.toLong() shl 16 or (128L shl 8) or 128L
        if (packed == lastSent) return
        lastSent = packed
        listener?.onPad(gPulse, 128, 128, 128, 128)
    }
    private fun pulse(bits: Int) {
        // Removing the pending release first lets a new pulse replace the previous one, instead of
        // being cut short by the earlier timer. Each pulse therefore lasts a full MENU_PRESS_MS.
        handler.removeCallbacks(gRelease)
        gPulse = bits
        buzz()
        recomputeMenu()
        handler.postDelayed(gRelease, MENU_PRESS_MS)
    }

    /**
     * MENU scene gestures:
     *   tap            → a pulse chosen by finger count and TouchBridge.menuTap
     *   drag           → a direction pulse, repeated while held
     *   two-finger swipe → one horizontal pulse
     *   hold (0.55 s)  → a hold pulse, different with two fingers
     */
    private fun menuGesture(ev: MotionEvent): Boolean {
        // Movement threshold: 18 dp before a single finger counts as a drag; two-finger swipes
        // need 1.5× that.
        val slop = 18 * dp

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A touch on a SYSTEM or PILL element belongs to the pad.
                if (find(ev.x, ev.y, 1.2f, setOf(CtlKind.SYSTEM, CtlKind.PILL)) != null) return false
                gActive = true; gDownX = ev.x; gDownY = ev.y
                gFingers = 1; gDir = 0; gDone = false
                // Starts the hold timer. Moving, swiping or lifting before it fires removes it.
                handler.postDelayed(gHold, MENU_HOLD_MS)
                return true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                if (!gActive) return false
                // pointerCount includes the new finger, so a second finger makes gFingers 2.
                gFingers = maxOf(gFingers, ev.pointerCount)
                // The gesture origin resets to the centroid of all fingers, so adding a finger
                // does not read as movement. The hold timer then restarts for the new finger
                // count.
                gDownX = (0 until ev.pointerCount).map { ev.getX(it) }.average().toFloat()
                gDownY = (0 until ev.pointerCount).map { ev.getY(it) }.average().toFloat()
                handler.removeCallbacks(gHold)
                handler.postDelayed(gHold, MENU_HOLD_MS)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!gActive) return false
                // All movement is measured on the centroid of every finger on screen.
                val cx = (0 until ev.pointerCount).map { ev.getX(it) }.average().toFloat()
                val cy = (0 until ev.pointerCount).map { ev.getY(it) }.average().toFloat()
                val dx = cx - gDownX; val dy = cy - gDownY
                if (gFingers >= 2) {
                    // two-finger horizontal swipe: one pulse per gesture
                    if (!gDone && abs(dx) > slop * 1.5f && abs(dx) > abs(dy)) {
                        gDone = true; handler.removeCallbacks(gHold)
                        pulse(if (dx < 0) Ps2.L1 else Ps2.R1)
                    }
                    return true
                }
                if (hypot(dx, dy) <= slop) return true          // still in the tap/hold slop
                // The dominant axis picks the direction, using the same values as dpadDir: left
                // 128, right 32, up 16, down 64. When abs(dx) equals abs(dy), vertical wins.
                val dir = if (abs(dx) > abs(dy)) (if (dx < 0) Ps2.LEFT else Ps2.RIGHT)
                          else (if (dy < 0) Ps2.UP else Ps2.DOWN)
                handler.removeCallbacks(gHold)
                // The origin moves to the current centroid, so a continuous drag sends one pulse
                // per further 18 dp of travel. Example: a 60 dp drag down pulses 64 three times.
                gDone = true; gDownX = cx; gDownY = cy
                pulse(dir)
                // Continuing in the same direction keeps the running repeat timer; a new direction
                // restarts it with the longer first delay.
                if (dir != gDir) {
                    gDir = dir                               // direction change starts a fresh repeat
                    handler.removeCallbacks(gRepeat)
                    handler.postDelayed(gRepeat, MENU_REPEAT_FIRST_MS)
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!gActive) return false
                gActive = false
                handler.removeCallbacks(gHold)
                handler.removeCallbacks(gRepeat)
                gDir = 0
                // Only a lifted finger makes a tap; a canceled gesture sends nothing.
                if (!gDone && ev.actionMasked == MotionEvent.ACTION_UP) {
                    // Three or more fingers send 8 and two send 4096. One finger asks
                    // TouchBridge.menuTap with the lift point as 0..1 fractions of the view: 1
                    // gives 16, 3 gives 64, anything else gives 16384. coerceAtLeast(1) avoids
                    // dividing by a zero size.
                    val btn = if (gFingers >= 3) Ps2.START
                              else if (gFingers == 2) Ps2.TRIANGLE
                              else when (TouchBridge.menuTap(
                                  ev.x / width.coerceAtLeast(1),
                                  ev.y / height.coerceAtLeast(1))) {
                                  1 -> Ps2.UP
                                  3 -> Ps2.DOWN
                                  else -> Ps2.CROSS
                              }
                    pulse(btn)
                }
                return true
            }
        }
        // Other actions, such as one finger of several lifting, are consumed without effect; the
        // gesture continues until the last finger leaves.
        return true
    }

    /**
     * Among shown elements whose hit area contains the point, the one with the nearest center
     * wins, so overlapping areas resolve to the closest control. The default slack is read from
     * config on every call.
     */
    private fun find(x: Float, y: Float, slack: Float = touchSlack(), kinds: Set<CtlKind>? = null): El? =
        els.filter {
            shown(it) && (kinds == null || it.kind in kinds) &&
                it.hit(x, y, if (it.kind == CtlKind.DPAD) dpadSlack(slack) else slack)
        }.minByOrNull { hypot(x - it.cx, y - it.cy) }

    /** The pro touch settings, or null while they are switched off. */
    private val pro: ProTouch? get() = config.pro.takeIf { it.on }

    /** Hit-test slack from the pro settings (percent → factor), off = stock 1.12. */
    private fun touchSlack(): Float = pro?.let { it.hit / 100f } ?: 1.12f

    /** Kinds a finger can slide onto: faces only, or faces, macros and shoulders
     *  when the pro slideAll switch is on. */
    private fun slideKinds(): Set<CtlKind> = if (pro?.slideAll == true) SLIDE_ALL else SLIDE_FACE

    /** With the pro settings on, the fight pad's D-pad hit area is at least 1.5x. */
    private fun dpadSlack(slack: Float) =
        if (pro != null && scene == PadScene.FIGHT) slack.coerceAtLeast(ProTouch.PRO_DPAD_HIT) else slack

    private fun down(id: Int, x: Float, y: Float) {
        var el = find(x, y)
        // The origin is the element's center, so the D-pad and a fixed stick measure the finger
        // from the control's middle, not from where it landed.
        val t = Track(el, x, y, el?.cx ?: x, el?.cy ?: y)
        // Floating stick: tap anywhere in the left zone starts a stick there.
        if (el == null) {
            // Only when the touch hits nothing. The first visible stick is moved to the touch
            // point, provided the touch is in the left 45% of the width and below the top 30% of
            // the height.
            val stick = els.firstOrNull { it.kind == CtlKind.STICK && it.visible }
            if (stick != null && config.sticksFloat && x < width * 0.45f && y > height * 0.3f) {
                t.el = stick; t.originX = x; t.originY = y; el = stick
            }
        }
        // Right after the engine goes from scene 4 to 3, buttons on the campaign
        // pad are ignored for TALK_END_GUARD_MS.
        if (el != null && el.kind == CtlKind.BUTTON && scene == PadScene.CAMPAIGN
                && SystemClock.uptimeMillis() - talkEndedAt < TALK_END_GUARD_MS) {
            // The finger is still tracked, as an empty-space touch.
            t.el = null; el = null
        }
        tracks[id] = t
        if (el != null) {
            when (el.kind) {
                // The direction applies on the down itself. Because the origin is the center,
                // touching the right arm already sends right.
                CtlKind.DPAD -> { dpadBits = dpadDir(el, t, x, y); buzz(); recompute() }
                CtlKind.STICK -> stick(el, t, x, y)
                else -> press(el)
            }
        }
    }

    private fun press(el: El) {
        if (el.kind == CtlKind.MACRO) {
            val m = el.macro
            // Steps come from the macro, or else from the control's own steps. If neither exists,
            // nothing is pressed.
            val steps = m?.steps ?: el.ctl?.steps ?: return
            val holdLast = el.ctl?.holdLast ?: false
            // Only one macro runs at a time: stop every other running one.
            for ((key, other) in players) {
                if (key != el.key && other.running) other.cancel()
            }
            // getOrPut reuses an existing player, so repeat and holdLast are fixed when the key is
            // first pressed.
            val p = players.getOrPut(el.key) { Player(steps, el.macro?.repeat ?: false, holdLast) }
            p.start()
        } else pressedAt[el] = SystemClock.uptimeMillis()
        // Macros are added too, but only for the highlight; recompute() skips their bit.
        pressed.add(el)
        buzz()
        recompute()
    }

    private fun letGo(t: Track, el: El) {
        if (el.kind == CtlKind.MACRO) {
            // The player keeps its own running state; release() only ends a repeat loop or a held
            // last step.
            players[el.key]?.release()
            // only drop the press highlight if no other finger still owns it
            if (tracks.values.none { it !== t && it.el === el }) pressed.remove(el)
            invalidate()
        } else {
            // Stretch short taps to MIN_HOLD_MS.
            val held = SystemClock.uptimeMillis() - (pressedAt[el] ?: 0L)
            val wait = MIN_HOLD_MS - held
            if (wait > 0) handler.postDelayed({
                // a re-tap during the wait owns the press now — don't drop it
                if (tracks.values.any { it.el === el }) return@postDelayed
                // remove() returns false if releaseAll() already cleared the set; no send is
                // needed then.
                if (pressed.remove(el)) recompute()
            }, wait)
            else if (tracks.values.none { it !== t && it.el === el }) pressed.remove(el)
            // Runs even when removal is deferred, so the output stays in step with the other
            // changes.
            recompute()
        }
    }

    private fun move(id: Int, x: Float, y: Float) {
        val t = tracks[id] ?: return
        val el = t.el
        val kinds = slideKinds()
        if (el == null) {
            // empty-space slide: drag onto a control to press it; GUARD, JUTSU and
            // OUGI are never pressed by sliding.
            val hit = find(x, y, 1.0f, kinds)
            if (hit != null && hit.ctl != Ctl.GUARD && hit.ctl != Ctl.JUTSU && hit.ctl != Ctl.OUGI) {
                t.el = hit; press(hit)
            }
            return
        }
        when (el.kind) {
            // Sends only when the 8-way direction changes, not on every pixel of movement.
            CtlKind.DPAD -> { val d = dpadDir(el, t, x, y); if (d != dpadBits) { dpadBits = d; recompute() } }
            CtlKind.STICK -> stick(el, t, x, y)
            else -> {
                // A slidable control is released once the finger leaves it (with at
                // least 1.25x slack); whatever slidable control is under the finger
                // then takes over.
                if (el.kind in kinds && !el.hit(x, y, max(1.25f, touchSlack() + 0.13f))) {
                    // letGo() runs while t.el still points here; it ignores t itself when checking
                    // whether other fingers hold the element.
                    letGo(t, el)
                    val hit = find(x, y, 1.0f, kinds)
                    val next = if (hit != null && hit.ctl != Ctl.GUARD && hit.ctl != Ctl.JUTSU
                            && hit.ctl != Ctl.OUGI) hit else null
                    t.el = next
                    if (next != null) press(next)
                }
            }
        }
    }

    private fun up(id: Int, x: Float, y: Float) {
        val t = tracks.remove(id) ?: return
        // A finger that never held a control ends without output.
        val el = t.el ?: return
        when (el.kind) {
            // Lifting the D-pad finger clears every direction bit.
            CtlKind.DPAD -> { dpadBits = 0; recompute() }
            CtlKind.STICK -> { lx = 128; ly = 128; recompute() }
            else -> {
                // A SYSTEM control acts only on release, and only while the finger is still within
                // 1.3× its area, so sliding off cancels it.
                if (el.kind == CtlKind.SYSTEM) {
                    pressed.remove(el)
                    invalidate()
                    if (el.hit(x, y, 1.3f)) when (el.ctl) {
                        Ctl.MENU -> listener?.onMenu()
                        // Cycles through the scenes in declaration order, wrapping from the last
                        // back to the first. Every other SYSTEM control calls onOptions.
                        Ctl.SCENE -> { val all = PadScene.entries; setScene(all[(scene.ordinal + 1) % all.size]) }
                        else -> listener?.onOptions()
                    }
                } else letGo(t, el)
            }
        }
    }

    /** 8-way snap of the finger's offset from the track origin. The dead zone is
     *  the pro setting (percent of the radius), or 12% of the width when off. */
    private fun dpadDir(el: El, t: Track, x: Float, y: Float): Int {
        // Dead zone example: w 200 → half 100; pro dead 20 → 20 px; with pro off, 24 px. Cardinal
        // sectors span 60° and diagonals 30°. Each diagonal value is the OR of its two cardinals:
        // 48 = 16|32, 144 = 16|128, 192 = 128|64, 96 = 64|32. Example: dx 10, dy −10 → 45° → 48.
        val pro = pro
        val half = el.w / 2
        val dx = x - t.originX
        val dy = y - t.originY
        val dead = if (pro != null) half * pro.dead / 100f else el.w * 0.12f
        if (hypot(dx, dy) < dead) return 0
        // screen y flips: up is negative dy
        val a = Math.toDegrees(Math.atan2((-dy).toDouble(), dx.toDouble()))
        val deg = if (a < 0) a + 360 else a // 0=right .. 90=up
        return when {
            deg < 30 || deg >= 330 -> Ps2.RIGHT    // right
            deg < 60 -> Ps2.UP or Ps2.RIGHT        // up-right
            deg < 120 -> Ps2.UP                    // up
            deg < 150 -> Ps2.UP or Ps2.LEFT        // up-left
            deg < 210 -> Ps2.LEFT                  // left
            deg < 240 -> Ps2.LEFT or Ps2.DOWN      // down-left
            deg < 300 -> Ps2.DOWN                  // down
            else -> Ps2.DOWN or Ps2.RIGHT          // down-right
        }
    }

    private fun stick(el: El, t: Track, x: Float, y: Float) {
        // Full deflection is reached 40% of the element width away from the origin, and the offset
        // is clamped to the unit circle.
        val radius = el.w * 0.4f
        val pro = pro
        var dx = (x - t.originX) / radius
        var dy = (y - t.originY) / radius
        val mag = hypot(dx, dy)
        if (mag > 1f) { dx /= mag; dy /= mag }
        // Example: dead 0.2 and magnitude 0.6 → scale ((0.6 − 0.2) / 0.8) / 0.6, so the vector
        // ends at magnitude 0.5. The m <= 0 check avoids dividing by zero.
        if (pro != null) {
            // Rescale the magnitude past the pro dead zone to 0..1.
            val dead = pro.dead / 100f
            val m = minOf(mag, 1f)
            val dm = if (m <= dead || m <= 0f) 0f else ((m - dead) / (1f - dead)) / m
            dx *= dm; dy *= dm
        }
        // Maps −1..1 to 1..255 with 128 at rest. Unlike dpadDir, y is not flipped, so dragging
        // down raises ly.
        lx = (128 + (dx * 127)).roundToInt().coerceIn(0, 255)
        ly = (128 + (dy * 127)).roundToInt().coerceIn(0, 255)
        recompute()
    }

    // ----- editor ----------------------------------------------------------------
    private var dragging: Track? = null
    /**
     * Filled in by drawToolbar on each frame. Until the first toolbar draw they are empty, and
     * RectF.contains returns false for empty rects, so they hit nothing.
     */
    private val toolRects = Array(8) { RectF() }

    private fun editTouch(ev: MotionEvent): Boolean {
        // The editor follows only the first pointer of the event.
        val x = ev.x; val y = ev.y
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Toolbar buttons take priority over any element lying under them.
                val ti = toolRects.indexOfFirst { it.contains(x, y) }
                if (ti >= 0) { tool(ti); return true }
                // The editor ignores visibility, so hidden elements can still be selected, using a
                // fixed 1.1 slack.
                val el = els.filter { it.hit(x, y, 1.1f) }.minByOrNull { hypot(x - it.cx, y - it.cy) }
                selected = el
                dragging = el?.let { Track(it, x, y, it.cx, it.cy) }
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val t = dragging ?: return true
                val el = t.el ?: return true
                val hx = el.w / 2 + 8 * dp
                val hy = el.h / 2 + 6 * dp
                // Uses the same margins as place(). max() keeps the upper bound at or above the
                // lower one when an element is wider than the safe area.
                el.cx = (t.originX + x - t.downX).coerceIn(insetL + hx, max(insetL + hx, width - insetR - hx))
                el.cy = (t.originY + y - t.downY).coerceIn(insetT + hy, max(insetT + hy, height - insetB - hy))
                t.moved = true
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val t = dragging; dragging = null
                // Only a real drag is saved; a tap merely selects.
                if (t?.moved == true) t.el?.let { store(it) }
                return true
            }
        }
        return true
    }

    private fun tool(i: Int) {
        val sel = selected
        when (i) {
            // Tool indices follow drawToolbar's order: −, +, α−, α+, hide/show, reset, scene,
            // done. With no selection, tools 0–3 change the global scale (0.5..2, factor 1.1) or
            // opacity (10..100, step 10); with a selection, the element's own (scale 0.4..2.5).
            // Example: 1.0 → + → 1.1 → + → 1.21.
            0 -> if (sel == null) { config = config.copy(scale = (config.scale * (1 / 1.1f)).coerceIn(0.5f, 2f)); listener?.onConfigChanged(config) } else { sel.scale = (sel.scale * (1 / 1.1f)).coerceIn(0.4f, 2.5f); store(sel) }
            1 -> if (sel == null) { config = config.copy(scale = (config.scale * 1.1f).coerceIn(0.5f, 2f)); listener?.onConfigChanged(config) } else { sel.scale = (sel.scale * 1.1f).coerceIn(0.4f, 2.5f); store(sel) }
            2 -> if (sel == null) { config = config.copy(opacity = (config.opacity - 10).coerceIn(10, 100)); listener?.onConfigChanged(config) } else { sel.opacity = (sel.opacity - 10).coerceIn(10, 100); store(sel) }
            3 -> if (sel == null) { config = config.copy(opacity = (config.opacity + 10).coerceIn(10, 100)); listener?.onConfigChanged(config) } else { sel.opacity = (sel.opacity + 10).coerceIn(10, 100); store(sel) }
            // Hiding needs a selection; with none the tool does nothing.
            4 -> if (sel != null) { sel.visible = !sel.visible; store(sel) }
            5 -> {
                // The prefix removes only this scene's placements; other scenes keep theirs.
                val prefix = "${scene.name}."
                // no selection: reset this scene's placements, the global opacity and
                // scale, and (outside the menu scene) every macro's place
                config = if (sel == null) config.copy(
                    places = config.places.filterKeys { !it.startsWith(prefix) },
                    macros = if (scene == PadScene.MENU) config.macros
                        else config.macros.map { it.copy(place = null) },
                    opacity = 75, scale = 1f,
                )
                else if (sel.ctl != null) config.copy(places = config.places - sel.key)
                else config.copy(macros = config.macros.map { if ("M:${it.id}" == sel.key) it.copy(place = null) else it })
                // The selection is dropped because the reset element has moved back to its unset
                // position.
                selected = null
                listener?.onConfigChanged(config)
            }
            // Cycles the displayed scene without touching the config.
            6 -> { val all = PadScene.entries; setScene(all[(scene.ordinal + 1) % all.size]) }
            // Clears the selection before handing control back to the listener.
            7 -> { selected = null; listener?.onEditDone() }
        }
        invalidate()
    }

    /**
     * The inverse of place(): the center becomes a 0..1 fraction of the safe area. Example: insetL
     * 40, safeW 1000, cx 540 → 0.5. Assigning config triggers rebuild(), which replaces els; the
     * selection is then looked up again by key.
     */
    private fun store(el: El) {
        val pl = Placement(
            ((el.cx - insetL) / safeW).coerceIn(0f, 1f),
            ((el.cy - insetT) / safeH).coerceIn(0f, 1f),
            el.scale, el.visible, el.opacity,
        )
        val key = el.key
        config = if (el.ctl != null) config.copy(places = config.places + (key to pl))
        else config.copy(macros = config.macros.map { if ("M:${it.id}" == key) it.copy(place = pl) else it })
        selected = els.firstOrNull { it.key == key }
        listener?.onConfigChanged(config)
    }

    // ----- drawing ---------------------------------------------------------------
    private fun withAlpha(c: Int, k: Float): Int =
        (((c ushr 24) * k).roundToInt().coerceIn(0, 255) shl 24) or (c and 0x00FFFFFF)

    /**
     * Adds 60 to each color channel, capped at 255, and keeps alpha. Example: ORANGE (255, 122,
     * 26) → (255, 182, 86).
     */
    private fun lighten(c: Int): Int {
        val a = c ushr 24
        val r = min(255, ((c shr 16) and 0xFF) + 60)
        val g = min(255, ((c shr 8) and 0xFF) + 60)
        val b = min(255, (c and 0xFF) + 60)
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }

    override fun onDraw(canvas: Canvas) {
        // Stays blank under the same conditions in which onTouchEvent ignores touches, except
        // while editing.
        if (!editing && (suppressed || hiddenForPad || config.mode == TouchMode.OFF)) return
        val master = config.opacity / 100f

        for (el in els) {
            if (!shown(el)) continue
            // Alpha factor: a hidden element in the editor gets a flat 0.3; otherwise global ×
            // element opacity. Example: 75 and 80 → 0.6.
            val k = if (!el.visible) 0.3f else master * (el.opacity / 100f)
            // A macro lights while its player is held, even after its finger has moved to another
            // control.
            val lit = el in pressed || players[el.key]?.held == true
            when (el.kind) {
                CtlKind.BUTTON -> drawButton(canvas, el, k, lit)
                CtlKind.SHOULDER, CtlKind.PILL -> drawPlate(canvas, el, k, lit)
                CtlKind.DPAD -> drawDpad(canvas, el, k)
                CtlKind.STICK -> drawStick(canvas, el, k)
                else -> drawButton(canvas, el, k, lit)
            }
            if (editing && el === selected) {
                dash.strokeWidth = 2.5f * dp
                // Round elements get a circular outline 6 dp outside the radius; others get a
                // rectangle with the same margin.
                if (el.round) canvas.drawCircle(el.cx, el.cy, el.w / 2 + 6 * dp, dash)
                else canvas.drawRect(el.cx - el.w / 2 - 6 * dp, el.cy - el.h / 2 - 6 * dp,
                    el.cx + el.w / 2 + 6 * dp, el.cy + el.h / 2 + 6 * dp, dash)
            }
        }
        if (editing) drawToolbar(canvas)
    }

    private fun colorOf(el: El): Int = when (el.ctl) {
        null -> AMBER
        Ctl.ATTACK -> ORANGE
        Ctl.JUMP -> SASUKE_LIGHT
        Ctl.CHAKRA -> CHAKRA
        Ctl.ITEM -> LEE
        Ctl.JUTSU -> AMBER
        Ctl.OUGI -> RED
        Ctl.GUARD -> WOOD
        Ctl.AWAKEN -> PURPLE
        Ctl.SPECIAL_UP -> TEAL
        Ctl.SPECIAL_DOWN -> PINK
        else -> STEEL
    }

    /**
     * Body and rim shaders are cached on the element and rebuilt only when k,
     * down, style or color change (always while editing).
     */
    private fun drawButton(c: Canvas, el: El, k: Float, down: Boolean) {
        val col = colorOf(el)
        // A pressed button shrinks to 94% radius.
        val r = el.w / 2 * (if (down) 0.94f else 1f)

        val glass = config.style == PadStyle.GLASS
        // The cache key does not include position. Outside the editor positions change only
        // through rebuild(), which creates new El objects with empty caches. While dragging in the
        // editor they do change, hence the rebuild there.
        if (editing || el.bodyShader == null || el.cacheK != k || el.cacheDown != down ||
            el.cacheGlass != glass || el.cacheCol != col
        ) {
            el.cacheK = k; el.cacheDown = down; el.cacheGlass = glass; el.cacheCol = col
            el.bodyShader = RadialGradient(
                el.cx - r * 0.3f, el.cy - r * 0.35f, r * 1.3f,
                if (down) withAlpha(col, 0.75f * k)
                else withAlpha(if (glass) 0x46FFFFFF else 0xC81E212C.toInt(), k),
                if (down) withAlpha(col, 0.45f * k)
                else withAlpha(if (glass) 0x19FFFFFF else 0xAA0A0C12.toInt(), k),
                Shader.TileMode.CLAMP,
            )
            el.rimShader = LinearGradient(
                el.cx, el.cy - r, el.cx, el.cy + r,
                withAlpha(lighten(col), k), withAlpha(col, 0.55f * k), Shader.TileMode.CLAMP,
            )
        }
        fill.shader = el.bodyShader
        c.drawCircle(el.cx, el.cy, r, fill)
        fill.shader = null
        stroke.shader = el.rimShader
        // The rim is at least 2 dp or 7% of the radius wide. The circle is inset by half the
        // stroke so the rim stays inside r.
        stroke.strokeWidth = max(2f * dp, r * 0.07f)
        c.drawCircle(el.cx, el.cy, r - stroke.strokeWidth / 2, stroke)
        stroke.shader = null

        val ink = if (down) 0xFF14120E.toInt() else col
        // In the MENU scene, BUTTON controls with a nonzero bit draw the skin symbol instead of
        // their icon and name.
        val showName = sceneNow == PadScene.MENU && el.ctl != null && el.ctl.bit != 0
            && el.kind == CtlKind.BUTTON
        val name = nameOf(el)
        // A name is drawn only when names are on, the radius is at least 26 dp, and the control is
        // not a symbol, SYSTEM control or macro.
        val drawName = config.showNames && r >= 26 * dp && !showName
            && el.kind != CtlKind.SYSTEM && el.macro == null
        val iconY = if (drawName) el.cy - r * 0.12f else el.cy
        val iconR = r * (if (drawName) 0.42f else 0.5f)

        if (showName) {
            // −1 is opaque white; a pressed button uses the dark ink instead.
            psSymbol(c, el.ctl!!.bit, el.cx, el.cy, r * 0.42f, withAlpha(if (down) ink else -1, k))
        } else if (el.kind == CtlKind.SYSTEM) {
            systemIcon(c, el.ctl, el.cx, el.cy, r * 0.5f, withAlpha(if (down) ink else -1, k))
            if (el.ctl == Ctl.SCENE) {
                text.textSize = r * 0.42f
                text.color = withAlpha(0xFFFFFFFF.toInt(), k)
                // The current scene's name is printed just below the SCENE button.
                c.drawText(sceneName(scene), el.cx, el.cy + r + text.textSize * 1.05f, text)
            }
        } else {
            icon(c, el, el.cx, iconY, iconR, withAlpha(if (down) ink else 0xFFFFFFFF.toInt(), k), withAlpha(ink, k))
        }

        if (drawName) {
            text.color = withAlpha(if (down) 0xFF14120E.toInt() else 0xFFECE6DE.toInt(), k)
            // Long names shrink: min(0.25r, 1.9r / length), where length counts as at least 5.
            // Example: r 60 and a 10-character name → min(15, 11.4) = 11.4.
            text.textSize = min(r * 0.25f, r * 1.9f / max(5, name.length))
            c.drawText(name, el.cx, el.cy + r * 0.62f, text)
        }

        // corner binding badge: the label of the bound button, or of every button
        // a macro's steps press.
        val badge: String? = when {
            // A MACRO-kind control joins the labels of each step that presses something. A face
            // button shows its own bit's label unless the symbol already shows it.
            el.kind == CtlKind.MACRO && el.ctl != null ->
                el.ctl.steps.filter { it.buttons != 0 }
                    .joinToString("") { Ps2.label(config.skin, it.buttons) }
            el.kind == CtlKind.BUTTON && el.ctl != null && !showName ->
                Ps2.label(config.skin, el.ctl.bit)
            else -> null
        }
        if (badge != null) {
            val bh = r * 0.27f
            val bx = el.cx + r * 0.7f
            val by = el.cy + r * 0.7f
            text.textSize = bh * (if (badge.length > 2) 0.85f else 1.15f)
            // At least twice its height wide, so a short label gives a round-ended pill.
            val bw = max(bh * 2f, text.measureText(badge) + bh * 0.8f)
            rect.set(bx - bw / 2, by - bh, bx + bw / 2, by + bh)
            fill.color = withAlpha(0xEB0C0D12.toInt(), k)
            c.drawRoundRect(rect, bh, bh, fill)
            stroke.color = withAlpha(col, k * 0.8f)
            stroke.strokeWidth = 1.2f * dp
            c.drawRoundRect(rect, bh, bh, stroke)
            text.color = withAlpha(0xFFFFFFFF.toInt(), k)
            val fm = text.fontMetrics
            // Subtracting half of ascent + descent (ascent is negative) puts the text's visual
            // middle on by; the same centering is used elsewhere in the file.
            c.drawText(badge, bx, by - (fm.ascent + fm.descent) / 2, text)
        }
    }

    /** Shoulder / pill — a wide chamfered plate. */
    private fun drawPlate(c: Canvas, el: El, k: Float, down: Boolean) {
        // The item cycling plates are tinted LEE outside the MENU scene; every other plate uses
        // STEEL.
        val base = if ((el.ctl == Ctl.ITEM_PREV || el.ctl == Ctl.ITEM_NEXT) && sceneNow != PadScene.MENU)
            LEE else STEEL
        val left = el.cx - el.w / 2
        val top = el.cy - el.h / 2
        val right = el.cx + el.w / 2
        val bot = el.cy + el.h / 2
        // A 35% chamfer cuts the top-left and bottom-right corners of the plate.
        val ch = el.h * 0.35f
        path.reset()
        path.moveTo(left + ch, top)
        path.lineTo(right, top)
        path.lineTo(right, bot - ch)
        path.lineTo(right - ch, bot)
        path.lineTo(left, bot)
        path.lineTo(left, top + ch)
        path.close()
        fill.color = if (down) withAlpha(base, 0.80f * k) else withAlpha(0xBE12141C.toInt(), k)
        c.drawPath(path, fill)
        stroke.color = withAlpha(base, 0.9f * k)
        stroke.strokeWidth = 1.6f * dp
        c.drawPath(path, stroke)

        // Skin-aware glyph; the item cycling plates show an arrow too.
        val glyph = when (el.ctl) {
            Ctl.ITEM_PREV -> "◀ ${Ps2.label(config.skin, Ps2.L1)}"
            Ctl.ITEM_NEXT -> "${Ps2.label(config.skin, Ps2.R1)} ▶"
            else -> Ps2.label(config.skin, el.ctl?.bit ?: 0)
        }
        text.color = withAlpha(if (down) 0xFF14120E.toInt() else 0xFFFFFFFF.toInt(), k)
        text.textSize = el.h * 0.42f
        val fm = text.fontMetrics
        // The extra caption appears only on item plates outside MENU with names on; the glyph then
        // moves up by 0.12h to make room.
        val lbl = if ((el.ctl == Ctl.ITEM_PREV || el.ctl == Ctl.ITEM_NEXT) && sceneNow != PadScene.MENU && config.showNames) context.getString(R.string.pad_item) else null
        if (lbl != null) {
            c.drawText(glyph, el.cx, el.cy - el.h * 0.06f - (fm.ascent + fm.descent) / 2 - el.h * 0.12f, text)
            text.textSize = el.h * 0.26f
            text.color = withAlpha(if (down) 0xFF14120E.toInt() else LEE, k)
            c.drawText(lbl, el.cx, el.cy + el.h * 0.34f, text)
        } else {
            c.drawText(glyph, el.cx, el.cy - (fm.ascent + fm.descent) / 2, text)
        }
    }

    /** Directional pad: a cross plate, triangle arrows (white, on an orange disc
     *  when pressed), and a small leaf at the center. */
    private fun drawDpad(c: Canvas, el: El, k: Float) {
        val cx = el.cx; val cy = el.cy
        val reach = el.w / 2                        // arrow tip distance
        val arm = reach * 0.36f                     // cross arm half-width
        // hit area stays a subtle disc under the art
        fill.color = withAlpha(0x3C000000, k)
        c.drawCircle(cx, cy, reach * 1.02f, fill)
        // the cross-shaped plate — rebuilt only when position or width change.
        var cross = el.dpadPath
        // The cross is built from absolute coordinates, so it is rebuilt when the center or width
        // changes; otherwise the cached path is reused.
        if (cross == null || el.dpadCx != cx || el.dpadCy != cy || el.dpadW != el.w) {
            val crossPath = Path()
            crossPath.addRoundRect(
                RectF(cx - arm, cy - reach, cx + arm, cy + reach), arm * 0.45f, arm * 0.45f, Path.Direction.CW)
            val h = Path()
            h.addRoundRect(RectF(cx - reach, cy - arm, cx + reach, cy + arm), arm * 0.45f, arm * 0.45f, Path.Direction.CW)
            // Joining both bars into one outline lets the stroke trace only the outer cross, not
            // the overlapping inner edges.
            crossPath.op(h, Path.Op.UNION)
            el.dpadPath = crossPath; el.dpadCx = cx; el.dpadCy = cy; el.dpadW = el.w
            cross = crossPath
        }
        fill.color = withAlpha(if (config.style == PadStyle.GLASS) 0x3CFFFFFF else 0xBE12141C.toInt(), k)
        c.drawPath(cross, fill)
        stroke.color = withAlpha(STEEL, 0.55f * k)
        stroke.strokeWidth = 1.4f * dp
        c.drawPath(cross, stroke)

        // Arrow bits as dpadDir sends them: up 16, down 64, left 128, right 32.
        fun arrow(dx: Float, dy: Float, dir: Int) {
            // Bits are read from the live dpadBits, so a diagonal lights two arrows. Example: 48
            // lights up and right.
            val on = dpadBits and dir != 0
            val px = cx + dx * reach * 0.68f
            val py = cy + dy * reach * 0.68f
            if (on) {
                fill.color = withAlpha(ORANGE, 0.85f * k)
                c.drawCircle(px, py, arm * 0.95f, fill)
            }
            val s = arm * 0.5f
            path.reset()
            // Tip points along (dx, dy); the two base corners sit 0.6 s behind it, offset
            // perpendicular by s.
            path.moveTo(px + dx * s, py + dy * s)                 // tip
            path.lineTo(px - dx * s * 0.6f + dy * s, py - dy * s * 0.6f + dx * s)
            path.lineTo(px - dx * s * 0.6f - dy * s, py - dy * s * 0.6f - dx * s)
            path.close()
            fill.color = withAlpha(if (on) 0xFF14120E.toInt() else 0xFFFFFFFF.toInt(), k)
            c.drawPath(path, fill)
        }
        arrow(0f, -1f, Ps2.UP)
        arrow(0f, 1f, Ps2.DOWN)
        arrow(-1f, 0f, Ps2.LEFT)
        arrow(1f, 0f, Ps2.RIGHT)
        leaf(c, cx, cy, arm * 1.1f, -40f, withAlpha(LEE, 0.8f * k))
    }

    private fun drawStick(c: Canvas, el: El, k: Float) {
        // Floating sticks keep their live center while held (origin tracks the finger).
        val t = tracks.values.firstOrNull { it.el === el }
        val cx = t?.originX ?: el.cx
        val cy = t?.originY ?: el.cy
        val r = el.w / 2
        fill.color = withAlpha(if (config.style == PadStyle.GLASS) 0x2DFFFFFF else 0x8C0E1018.toInt(), k)
        c.drawCircle(cx, cy, r, fill)
        stroke.color = withAlpha(SASUKE_LIGHT, 0.55f * k)
        stroke.strokeWidth = 1.8f * dp
        c.drawCircle(cx, cy, r - stroke.strokeWidth, stroke)
        // 8 direction ticks
        for (i in 0 until 8) {
            val a = i * PI / 4
            val x0 = (cos(a) * r * 0.8f).toFloat(); val y0 = (sin(a) * r * 0.8f).toFloat()
            val x1 = (cos(a) * r * 0.9f).toFloat(); val y1 = (sin(a) * r * 0.9f).toFloat()
            c.drawLine(cx + x0, cy + y0, cx + x1, cy + y1, stroke)
        }
        // knob follows the stick value being sent
        val kx = cx + (lx - 128) / 127f * r * 0.4f
        // The knob is offset from the same lx/ly that are sent, up to 0.4r. Example: lx 255 → knob
        // 0.4r right of center.
        val ky = cy + (ly - 128) / 127f * r * 0.4f
        fill.shader = RadialGradient(
            kx - r * 0.12f, ky - r * 0.14f, r * 0.5f,
            withAlpha(0xFF465078.toInt(), k), withAlpha(0xFF1C2034.toInt(), k), Shader.TileMode.CLAMP,
        )
        val knobR = r * 0.42f
        c.drawCircle(kx, ky, knobR, fill)
        fill.shader = null
        stroke.color = withAlpha(SASUKE_LIGHT, 0.9f * k)
        c.drawCircle(kx, ky, knobR, stroke)
        leaf(c, kx, ky, knobR, -40f, withAlpha(LEE, 0.9f * k))
    }

    /** Per-control glyph for face buttons; macros show the first letters of their name. */
    private fun icon(c: Canvas, el: El, x: Float, y: Float, r: Float, color: Int, accent: Int) {
        stroke.color = color
        // The stroke is at least 1.6 dp or 14% of the icon radius.
        stroke.strokeWidth = max(1.6f * dp, r * 0.14f)
        fill.color = color
        when (el.ctl) {
            Ctl.ATTACK -> kunai(c, x, y, r, color)
            Ctl.JUMP -> { // double chevron
                repeat(2) { i ->
                    val yy = y + r * (0.25f - i * 0.55f)
                    path.reset()
                    path.moveTo(x - r * 0.7f, yy + r * 0.35f)
                    path.lineTo(x, yy - r * 0.3f)
                    path.lineTo(x + r * 0.7f, yy + r * 0.35f)
                    c.drawPath(path, stroke)
                }
            }
            Ctl.CHAKRA -> { // swirl
                path.reset()
                var first = true
                var a = 0.0
                // About 74 points over 4.2π radians, with the radius growing from 0.08r to 0.98r,
                // give the swirl.
                while (a < PI * 4.2) {
                    val rr = r * (0.08f + 0.9f * (a / (PI * 4.2)).toFloat())
                    val px = x + (cos(a) * rr).toFloat(); val py = y + (sin(a) * rr).toFloat()
                    if (first) { path.moveTo(px, py); first = false } else path.lineTo(px, py)
                    a += 0.18
                }
                c.drawPath(path, stroke)
            }
            Ctl.ITEM -> shuriken(c, x, y, r, color)
            Ctl.JUTSU -> { // radiating rings
                c.drawCircle(x, y, r * 0.85f, stroke)
                rect.set(x - r * 0.55f, y - r * 0.55f, x + r * 0.55f, y + r * 0.55f)
                repeat(3) { i -> c.drawArc(rect, 120f * i, 80f, false, stroke) }
                c.drawCircle(x, y, r * 0.14f, fill)
            }
            Ctl.OUGI -> { // spiral star
                path.reset()
                // 16 vertices alternating between r and 0.45r give an eight-pointed star, starting
                // at the top (−π/2).
                for (i in 0 until 16) {
                    val a = i * PI / 8 - PI / 2
                    val rr = if (i % 2 == 0) r else r * 0.45f
                    val px = x + (cos(a) * rr).toFloat(); val py = y + (sin(a) * rr).toFloat()
                    if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
                }
                path.close()
                c.drawPath(path, fill)
            }
            Ctl.GUARD -> {
                val bw = r * 1.5f
                val bh = r * 0.8f
                val top = y - bh / 2
                val right = x + bw / 2
                val bottom = y + bh / 2
                rect.set(x - bw / 2, top, right, bottom)
                c.drawRoundRect(rect, bh / 2, bh / 2, stroke)
                rect.set(right - bh * 0.55f, top, right + bh * 0.05f, bottom)
                c.drawOval(rect, stroke)
                val lineY = y - bh * 0.1f
                c.drawLine(x - bw * 0.3f, lineY, x + bw * 0.05f, lineY, stroke)
            }
            Ctl.AWAKEN -> { // flame
                path.reset()
                path.moveTo(x, y - r)
                path.cubicTo(x + r * 0.9f, y - r * 0.2f, x + r * 0.8f, y + r, x, y + r)
                path.cubicTo(x - r * 0.8f, y + r, x - r * 0.9f, y + r * 0.1f, x - r * 0.25f, y - r * 0.35f)
                path.cubicTo(x - r * 0.1f, y + r * 0.05f, x + r * 0.15f, y - r * 0.4f, x, y - r)
                path.close()
                c.drawPath(path, fill)
            }
            Ctl.SPECIAL_UP, Ctl.SPECIAL_DOWN -> { // two arrowheads up or down in a ring
                val sign = if (el.ctl == Ctl.SPECIAL_UP) -1f else 1f
                c.drawCircle(x, y, r * 0.95f, stroke)
                repeat(2) { k ->
                    val yA = y + sign * r * (0.46f - k * 0.5f)
                    val tip = yA - sign * r * 0.42f
                    path.reset()
                    path.moveTo(x, yA)
                    path.lineTo(x + r * 0.44f, tip); path.lineTo(x - r * 0.44f, tip)
                    path.close()
                    c.drawPath(path, fill)
                }
            }
            else -> if (el.macro != null) {
                text.color = color
                text.textSize = r * 0.75f
                val fm = text.fontMetrics
                // Macros with no icon show the first three characters of their name.
                c.drawText(el.macro.name.take(3), x, y - (fm.ascent + fm.descent) / 2, text)
            }
        }
    }

    /** PlayStation face symbols; other skins draw the skin's label text. */
    private fun psSymbol(c: Canvas, bit: Int, x: Float, y: Float, r: Float, color: Int) {
        // Non-PlayStation skins draw the skin's label text at 1.7r.
        if (config.skin != PadSkin.PLAYSTATION) {
            text.color = color
            text.textSize = r * 1.7f
            val fm = text.fontMetrics
            c.drawText(Ps2.label(config.skin, bit), x, y - (fm.ascent + fm.descent) / 2, text)
            return
        }
        stroke.color = color
        stroke.strokeWidth = max(2.5f * dp, r * 0.22f)
        when (bit) {
            Ps2.CIRCLE -> c.drawCircle(x, y, r, stroke)                                            // ○
            Ps2.CROSS -> {                                                                          // ✕
                c.drawLine(x - r, y - r, x + r, y + r, stroke)
                c.drawLine(x - r, y + r, x + r, y - r, stroke)
            }
            Ps2.SQUARE -> c.drawRect(x - r * 0.9f, y - r * 0.9f, x + r * 0.9f, y + r * 0.9f, stroke) // □
            else -> { // △
                path.reset()
                path.moveTo(x, y - r * 1.05f)
                path.lineTo(x + r * 1.05f, y + r * 0.75f)
                path.lineTo(x - r * 1.05f, y + r * 0.75f)
                path.close()
                c.drawPath(path, stroke)
            }
        }
    }

    private fun kunai(c: Canvas, x: Float, y: Float, r: Float, color: Int) {
        // Drawn rotated 45° about its center; save/restore and the saved stroke width leave the
        // canvas and paint as they were.
        c.save(); c.rotate(45f, x, y)
        fill.color = color; stroke.color = color
        path.reset()
        path.moveTo(x, y - r * 1.05f); path.lineTo(x + r * 0.32f, y - r * 0.1f)
        path.lineTo(x, y + r * 0.05f); path.lineTo(x - r * 0.32f, y - r * 0.1f); path.close()
        c.drawPath(path, fill)
        val sw = stroke.strokeWidth
        stroke.strokeWidth = r * 0.16f
        c.drawLine(x, y + r * 0.05f, x, y + r * 0.62f, stroke)
        stroke.strokeWidth = r * 0.11f
        c.drawCircle(x, y + r * 0.82f, r * 0.2f, stroke)
        stroke.strokeWidth = sw
        c.restore()
    }

    private fun shuriken(c: Canvas, x: Float, y: Float, r: Float, color: Int) {
        path.reset()
        for (i in 0 until 4) {
            val a = i * PI / 2 - PI / 2
            val tipX = (x + cos(a) * r).toFloat(); val tipY = (y + sin(a) * r).toFloat()
            val l = a + PI / 4; val leftX = (x + cos(l) * (0.3 * r)).toFloat(); val leftY = (y + sin(l) * (0.3 * r)).toFloat()
            val rr = a - PI / 4; val rightX = (x + cos(rr) * (0.3 * r)).toFloat(); val rightY = (y + sin(rr) * (0.3 * r)).toFloat()
            val bx = (x + cos(a - 0.35) * r * 0.75).toFloat(); val by = (y + sin(a - 0.35) * r * 0.75).toFloat()
            // Each blade is its own closed sub-path: from one base point, along a curved edge to
            // the tip, back to the other base point, then to the center.
            path.moveTo(rightX, rightY); path.quadTo(bx, by, tipX, tipY); path.lineTo(leftX, leftY); path.lineTo(x, y); path.close()
        }
        fill.color = color
        c.drawPath(path, fill)
        // The dark hub keeps the alpha of the blade color, so it fades with the rest of the
        // control.
        fill.color = Color.argb(Color.alpha(color), 20, 22, 30)
        c.drawCircle(x, y, r * 0.16f, fill)
    }

    /** A single leaf shape. `deg` rotates it; `len` is its full span. */
    private fun leaf(c: Canvas, x: Float, y: Float, len: Float, deg: Float, color: Int) {
        // Rotation is applied to the canvas and undone by restore(), so callers see no change in
        // the transform.
        c.save()
        c.rotate(deg, x, y)
        val w = len / 2
        val h = len * 0.42f
        path.reset()
        path.moveTo(x - w, y)
        path.quadTo(x - w * 0.1f, y - h, x + w, y)
        path.quadTo(x - w * 0.1f, y + h * 0.9f, x - w, y)
        path.close()
        fill.color = color
        c.drawPath(path, fill)
        c.restore()
    }

    /**
     * Paint one control at (cx,cy), scaled so its LARGEST side is `size`, with the
     * same drawing code as the live pad. `inScene` stands in for the live scene
     * while painting; the sample uses a fresh element, so live caches are untouched.
     */
    fun paintSample(c: Canvas, ctl: Ctl?, macro: Macro?, cx: Float, cy: Float, size: Float, inScene: PadScene = PadScene.FIGHT) {
        // Builds a throwaway El so the live elements' shader and path caches are not touched.
        // Example: a size-80 SHOULDER (80 × 40) painted at size 100 → f = 1.25 → 100 × 50.
        // drawDpad and drawStick still read the live dpadBits and lx/ly, and systemIcon and nameOf
        // still use the live scene.
        val kind = ctl?.kind ?: CtlKind.MACRO
        val (bw, bh) = baseSize(kind, ctl?.size ?: 58f)
        val f = size / max(bw, bh)             // scale by the LARGEST side
        val el = El("sample", ctl, macro, kind, cx, cy, bw * f, bh * f, 1f, true, 100)
        paintScene = inScene
        try {
            when (kind) {
                CtlKind.BUTTON -> drawButton(c, el, 1f, false)
                CtlKind.SHOULDER, CtlKind.PILL -> drawPlate(c, el, 1f, false)
                CtlKind.DPAD -> drawDpad(c, el, 1f)
                CtlKind.STICK -> drawStick(c, el, 1f)
                else -> drawButton(c, el, 1f, false)
            }
        } finally { paintScene = null }
    }

    /** Icons of the system controls, drawn as strokes. */
    private fun systemIcon(c: Canvas, ctl: Ctl?, x: Float, y: Float, r: Float, color: Int) {
        // Strokes are at least 1.5 dp or 16% of the icon radius.
        stroke.color = color
        stroke.strokeWidth = max(1.5f * dp, r * 0.16f)
        fill.color = color
        when (ctl) {
            Ctl.MENU -> { // hamburger ≡
                repeat(3) { i -> c.drawLine(x - r * 0.6f, y + (i - 1) * r * 0.45f, x + r * 0.6f, y + (i - 1) * r * 0.45f, stroke) }
            }
            // The SCENE glyph follows the live scene.
            Ctl.SCENE -> when (scene) { // glyph of the current scene
                PadScene.FIGHT -> {         // two crossed kunai
                    val d = r * 0.95f
                    kunai(c, x, y, d, color)
                    c.save()
                    c.rotate(-90f, x, y)
                    kunai(c, x, y, d, color)
                    c.restore()
                }
                PadScene.MENU -> {
                    rect.set(x - r * 0.75f, y - r * 0.8f, x + r * 0.75f, y + r * 0.8f)
                    c.drawRect(rect, stroke)
                    c.drawLine(x - r * 0.4f, y - r * 0.25f, x + r * 0.4f, y - r * 0.25f, stroke)
                    c.drawLine(x - r * 0.4f, y + r * 0.2f, x + r * 0.2f, y + r * 0.2f, stroke)
                }
                PadScene.CAMPAIGN -> {
                    c.drawLine(x - r, y - r * 0.6f, x + r, y - r * 0.6f, stroke)
                    c.drawLine(x - r * 0.75f, y - r * 0.2f, x + r * 0.75f, y - r * 0.2f, stroke)
                    c.drawLine(x - r * 0.5f, y - r * 0.6f, x - r * 0.5f, y + r * 0.8f, stroke)
                    c.drawLine(x + r * 0.5f, y - r * 0.6f, x + r * 0.5f, y + r * 0.8f, stroke)
                }
            }
            Ctl.OPTIONS -> { // sliders
                c.drawLine(x - r * 0.7f, y - r * 0.35f, x + r * 0.7f, y - r * 0.35f, stroke)
                c.drawLine(x - r * 0.7f, y + r * 0.35f, x + r * 0.7f, y + r * 0.35f, stroke)
                c.drawCircle(x + r * 0.25f, y - r * 0.35f, r * 0.2f, fill)
                c.drawCircle(x - r * 0.3f, y + r * 0.35f, r * 0.2f, fill)
            }
            else -> {}
        }
    }

    /** Editor toolbar, compact and anchored at the top of the safe area. */
    private fun drawToolbar(c: Canvas) {
        val sel = selected
        val items = listOf(
            "−", "+", "α−", "α+",
            context.getString(if (sel != null && !sel.visible) R.string.touch_show else R.string.touch_hide),
            context.getString(R.string.touch_reset),
            context.getString(R.string.touch_scene, sceneName(scene)),
            context.getString(R.string.touch_done),
        )
        val base = (24f * dp) // compact h
        val pad = 3f * dp
        text.textSize = 11f * dp
        // The four glyph tools are square at the base height; the others are as wide as their text
        // plus 14 dp.
        val widths = items.mapIndexed { i, s ->
            if (i < 4) base else text.measureText(s) + 14f * dp
        }
        val left = insetL + 8f * dp
        val maxRight = width - insetR - 8f * dp
        val avail = (maxRight - left).coerceAtLeast(1f)
        val ideal = widths.sum() + pad * (items.size - 1)
        // Example: 500 px available and 625 px needed → f = 0.8, applied to widths, height,
        // spacing and text sizes.
        val f = min(1f, avail / ideal)          // shrink to fit the safe width
        val h = base * f
        val ws = widths.map { it * f }
        val sp = pad * f
        var x = left
        val y = insetT + 2f * dp
        // The backdrop reaches 16 dp below the buttons to leave room for the status line.
        rect.set(x - 4f * dp, y - 2f * dp,
            x + ws.sum() + sp * (items.size - 1) + 4f * dp, y + h + 16f * dp)
        fill.color = 0xEC0E1016.toInt()
        c.drawRect(rect, fill)
        items.forEachIndexed { i, s ->
            toolRects[i].set(x, y, x + ws[i], y + h)
            fill.color = when {
                // Tool 4 turns orange while an element is selected; scene and done have fixed
                // colors.
                i == 4 && selected != null -> ORANGE
                i == 6 -> 0xFF34449E.toInt()
                i == 7 -> LEE
                else -> 0xF020232E.toInt()
            }
            c.drawRoundRect(toolRects[i], 4f * dp, 4f * dp, fill)
            text.color = if (i == 4 && selected != null) 0xFF14120E.toInt() else 0xFFFFFFFF.toInt()
            text.textSize = (if (i < 4) 14f else 11f) * dp * f
            val fm = text.fontMetrics
            c.drawText(s, toolRects[i].centerX(), toolRects[i].centerY() - (fm.ascent + fm.descent) / 2, text)
            x += ws[i] + sp
        }
        val current = selected
        // The status line shows the global opacity, or the selected element's name (up to 18
        // characters) and its opacity.
        val line = if (current == null) context.getString(R.string.touch_edit_all, config.opacity)
        else context.getString(R.string.touch_edit_one, nameOf(current).take(18), current.opacity)
        text.textAlign = Paint.Align.LEFT
        text.color = 0xFFE0E2EC.toInt()
        text.textSize = 9f * dp * f
        c.drawText(line, left, y + h + 11.5f * dp, text)
        // Restores centered alignment, since the text paint is shared with every other text
        // drawing.
        text.textAlign = Paint.Align.CENTER
    }

    private fun nameOf(el: El): String {
        el.macro?.name?.let { return it }
        return when (el.ctl) {
            null -> ""
            Ctl.MENU -> context.getString(R.string.touch_ctl_menu)
            // Follows the live scene, not the scene a sample is painted for.
            Ctl.SCENE -> sceneName(scene)
            Ctl.ATTACK -> context.getString(R.string.pad_attack)
            Ctl.JUMP -> context.getString(R.string.pad_jump)
            Ctl.CHAKRA -> context.getString(R.string.pad_chakra)
            Ctl.ITEM -> context.getString(R.string.pad_item)
            Ctl.JUTSU -> context.getString(R.string.pad_jutsu)
            Ctl.OUGI -> context.getString(R.string.pad_ougi)
            Ctl.GUARD -> context.getString(R.string.pad_guard)
            Ctl.AWAKEN -> context.getString(R.string.pad_awaken)
            Ctl.SPECIAL_UP -> context.getString(R.string.tc_special_up)
            Ctl.SPECIAL_DOWN -> context.getString(R.string.tc_special_down)
            Ctl.ITEM_PREV, Ctl.ITEM_NEXT -> context.getString(R.string.pad_item)
            Ctl.OPTIONS -> context.getString(R.string.touch_ctl_options)
            Ctl.DPAD -> "D-pad"
            Ctl.STICK -> context.getString(R.string.pad_stick)
            Ctl.START -> "Start"
            Ctl.SELECT -> "Select"
        }
    }

    private fun sceneName(s: PadScene): String = context.getString(
        when (s) {
            PadScene.FIGHT -> R.string.pad_scene_fight
            PadScene.CAMPAIGN -> R.string.pad_scene_campaign
            PadScene.MENU -> R.string.pad_scene_menu
        }
    )

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        rebuild()
        // Removing before posting keeps repeated attaches from running two polls at once.
        handler.removeCallbacks(scenePoll)
        handler.post(scenePoll)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling the players clears their masks before all pending callbacks are removed.
        players.values.forEach { it.cancel() }
        // Passing null removes every callback and message on this handler: the scene poll, macro
        // pumps, menu timers and deferred tap releases.
        handler.removeCallbacksAndMessages(null)
    }

    // ----- internal element -------------------------------------------------------
    private class El(
        val key: String,
        val ctl: Ctl?,
        val macro: Macro?,
        val kind: CtlKind,
        var cx: Float, var cy: Float,
        var w: Float, var h: Float, // pixels (scaled)
        var scale: Float,
        var visible: Boolean,
        var opacity: Int,
        // paint cache — body/rim shaders baked for (cacheK, cacheDown, cacheGlass, cacheCol)
        var cacheK: Float = -1f, var cacheDown: Boolean = false, var cacheGlass: Boolean = false, var cacheCol: Int = 0,
        var bodyShader: Shader? = null,
        var rimShader: Shader? = null,
        // D-pad plate — rebuilt whenever (cx, cy, w) differ from the values it was
        // built for (NaN at creation, so the first draw always builds it).
        var dpadPath: Path? = null,
        var dpadCx: Float = Float.NaN, var dpadCy: Float = Float.NaN, var dpadW: Float = Float.NaN,
    ) {
        /**
         * DPAD, PILL and SHOULDER use rectangular hit boxes; every other kind is round. Example: a
         * round element of width 100 with slack 1.12 hits within 56 px of its center.
         */
        val round get() = kind != CtlKind.DPAD && kind != CtlKind.PILL && kind != CtlKind.SHOULDER

        /** Hit test scaled by `slack`: the radius for round elements, the half
         *  extents otherwise. */
        fun hit(x: Float, y: Float, slack: Float): Boolean =
            if (round) hypot(x - cx, y - cy) <= (w / 2) * slack
            else abs(x - cx) <= (w / 2) * slack && abs(y - cy) <= (h / 2) * slack

    }
}
