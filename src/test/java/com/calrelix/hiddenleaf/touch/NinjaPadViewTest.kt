/*
 * Drives a NinjaPadView inside a Robolectric activity with synthetic touch events and checks the
 * button bits it reports through its TouchListener. pad() lays the view out at 1600 by 800, so
 * placements given as fractions of width and height become pixel positions. Each onPad call
 * appends its buttons word to sent, and the tests read sent.last() as the current state. idle
 * advances the main looper's clock, which is how timed behaviour such as the shortest press and
 * macro steps is stepped through.
 */
package com.calrelix.hiddenleaf.touch

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.calrelix.hiddenleaf.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NinjaPadViewTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private val sent = ArrayList<Int>()

    private fun pad(config: TouchConfig = TouchConfig()): NinjaPadView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = NinjaPadView(activity, config)
        view.listener = object : TouchListener {
            override fun onPad(buttons: Int, lx: Int, ly: Int, rx: Int, ry: Int) { sent += buttons }
        }
        activity.setContentView(view)
        // Measure and layout are called by hand because no real frame runs here; without them
        // view.width and view.height stay 0 and every computed touch point would be (0, 0).
        view.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1600, 800)
        return view
    }

    private fun touch(view: NinjaPadView, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // A single-pointer event with meta state 0, sent through dispatchTouchEvent so it takes
        // the view's normal touch path.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

    @Test
    fun attackPressSendsTheCircleBitAndReleaseClearsIt() {
        val view = pad()
        val place = PadDefaults.of(PadScene.FIGHT)[Ctl.ATTACK]!!
        // Placement coordinates are fractions of the view, so for example x = 0.8 would give 0.8 *
        // 1600 = 1280 px.
        val x = place.x * view.width
        val y = place.y * view.height
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        // Only the circle bit is checked through the mask, so other bits sent at the same time
        // would not fail this assert.
        assertEquals(Ps2.CIRCLE, sent.last() and Ps2.CIRCLE)
        idle(200)
        touch(view, MotionEvent.ACTION_UP, x, y)
        idle(200)
        assertEquals(0, sent.last())
    }

    @Test
    fun aShortTapIsHeldForTheShortestPress() {
        val view = pad()
        val place = PadDefaults.of(PadScene.FIGHT)[Ctl.ATTACK]!!
        touch(view, MotionEvent.ACTION_DOWN, place.x * view.width, place.y * view.height)
        touch(view, MotionEvent.ACTION_UP, place.x * view.width, place.y * view.height)
        // Down and up come with no idling between them, yet circle is still the last state sent:
        // the press is held for a minimum time, which has passed once 100 ms have run.
        assertEquals(Ps2.CIRCLE, sent.last())
        idle(100)
        assertEquals(0, sent.last())
    }

    @Test
    fun aMacroPlaysEachStepForItsFrames() {
        // JUTSU: triangle 70 ms (5 frames), nothing 50 ms (4 frames), circle 90 ms (6 frames).
        assertEquals(listOf(5, 4, 6), Ctl.JUTSU.steps.map { it.frames })
        val view = pad()
        val place = PadDefaults.of(PadScene.FIGHT)[Ctl.JUTSU]!!
        touch(view, MotionEvent.ACTION_DOWN, place.x * view.width, place.y * view.height)
        // idle(1) lets the first step start; after that each idle moves on by whole steps of
        // MacroSim.FRAME_MS, so each assert falls on the step that has just begun.
        idle(1)
        assertEquals(Ps2.TRIANGLE, sent.last())
        idle(5 * MacroSim.FRAME_MS)
        assertEquals(0, sent.last())
        idle(4 * MacroSim.FRAME_MS)
        assertEquals(Ps2.CIRCLE, sent.last())
        // The release comes during the circle step; the test only requires the pad to be clear
        // once that step's 6 frames have run.
        touch(view, MotionEvent.ACTION_UP, place.x * view.width, place.y * view.height)
        idle(6 * MacroSim.FRAME_MS)
        assertEquals(0, sent.last())
    }

    @Test
    fun stringsResolveThroughR() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The same string id must resolve to the same non-blank text through both getString and
        // getText.
        assertTrue(activity.getString(R.string.app_name).isNotBlank())
        assertEquals(activity.getString(R.string.app_name), activity.resources.getText(R.string.app_name).toString())
    }
}
