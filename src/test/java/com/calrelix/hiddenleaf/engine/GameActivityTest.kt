/*
 * Starts GameActivity under Robolectric and drives it like a player: touches on NinjaPadView at
 * the default fight places, key events, and clicks on Compose menu items found by their text. What
 * reached the engine is read back from OnlineBridge's status map, and saved settings are read from
 * files under GamePaths. The online tests start a GameServer and prepare a room, session or
 * training queue through Online and TrainingQueue. They then poll the main looper until the
 * activity shows an expected status text or finishes toward OnlineRestartActivity.
 */
package com.calrelix.hiddenleaf.engine

import android.app.Application
import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import android.widget.TextView
import com.calrelix.hiddenleaf.data.GamePaths
import com.calrelix.hiddenleaf.data.Online
import com.calrelix.hiddenleaf.data.OnlinePrefs
import com.calrelix.hiddenleaf.stub.GameServer
import com.calrelix.hiddenleaf.touch.Ctl
import com.calrelix.hiddenleaf.touch.MacroSim
import com.calrelix.hiddenleaf.touch.NinjaPadView
import com.calrelix.hiddenleaf.touch.PadDefaults
import com.calrelix.hiddenleaf.touch.PadMapStore
import com.calrelix.hiddenleaf.touch.PadScene
import com.calrelix.hiddenleaf.touch.Ps2
import com.calrelix.hiddenleaf.touch.TouchStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val paths = GamePaths(app)

    private fun start(): GameActivity =
        Robolectric.buildActivity(GameActivity::class.java, Intent(app, GameActivity::class.java)
            .putExtra("fresh_start", true)).setup().get()

    /**
     * Depth-first list of a view and all its descendants, each parent before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * The first view of type T in that order. It throws if there is none.
     */
    private inline fun <reified T : View> GameActivity.find(): T = views(window.decorView).filterIsInstance<T>().first()

    /** What the engine was handed last, from its status. */
    private fun engine(key: String) = OnlineBridge.parse(OnlineBridge.status())[key]

    /**
     * Advances the main looper's clock by ms and runs whatever falls due, which is how the macro
     * test steps through time.
     */
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun GameActivity.texts() = views(window.decorView).filterIsInstance<TextView>()

    /** Runs the main looper until [cond] holds; the match's threads talk to the game server meanwhile. */
    private fun until(what: String, cond: () -> Boolean) {
        // Each round advances the looper by 100 ms and sleeps 20 ms of real time, so server
        // threads can answer.
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle(100)
            Thread.sleep(20)
        }
    }

    private fun NinjaPadView.touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // x and y are fractions of the view's size, the same units as PadDefaults.
        dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * width, y * height, 0))
    }

    private fun NinjaPadView.tap(ctl: Ctl) {
        // The control's default place in the fight scene. !! fails the test if the control has
        // none.
        val p = PadDefaults.FIGHT[ctl]!!
        touch(MotionEvent.ACTION_DOWN, p.x, p.y)
        touch(MotionEvent.ACTION_UP, p.x, p.y)
    }

    private fun GameActivity.key(code: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    private fun click(text: String) {
        // The last match in the tree, for labels that appear more than once.
        val node = compose.onAllNodesWithText(text).onLast()
        runCatching { node.performScrollTo() } // tabs and overlays are not in a scrolling page
        node.performClick()
        compose.waitForIdle()
    }

    @Test
    fun attackPressReachesTheEngineAsTheCircleBit() {
        val pad = start().find<NinjaPadView>()
        val p = PadDefaults.FIGHT[Ctl.ATTACK]!!
        pad.touch(MotionEvent.ACTION_DOWN, p.x, p.y)
        // The attack touch reaches the engine as exactly the circle bit.
        assertEquals(Ps2.CIRCLE.toString(), engine("pad"))
        assertEquals("1", engine("fresh"))
    }

    @Test
    fun menuOpensResumesAndQuitsToTheLauncher() {
        val game = start()
        val menu = game.find<GameMenuHost>()
        game.find<NinjaPadView>().tap(Ctl.MENU)
        compose.waitForIdle()
        assertTrue(menu.isShowing)
        assertEquals("1", engine("paused"))
        click("Resume")
        assertFalse(menu.isOpen)
        assertEquals("0", engine("paused"))

        // The hardware menu key opens the same menu.
        game.key(KeyEvent.KEYCODE_MENU)
        compose.waitForIdle()
        // After Leave game and Quit, the engine stops running, the activity finishes and
        // MainActivity is started.
        click("Leave game")
        click("Quit")
        assertTrue(game.isFinishing)
        assertEquals("0", engine("running"))
        assertEquals("com.calrelix.hiddenleaf.MainActivity", shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun aGraphicsMenuChangeReachesTheSettingsFileAndTheEngine() {
        val game = start()
        game.key(KeyEvent.KEYCODE_MENU)
        compose.waitForIdle()
        click("Graphics")
        click("Video")
        // The first arrow on the Video page. Afterwards the settings file holds exactly gpu_api=0
        // and scale4=5.
        compose.onAllNodesWithText("▶")[0].performClick()
        compose.waitForIdle()
        assertEquals("gpu_api=0\nscale4=5", paths.settings.readText().trim())
        // The engine sees the new value under the key set.scale4.
        assertEquals("5", engine("set.scale4"))
        // Back leaves the page, then the graphics menu, back to the game menu.
        game.key(KeyEvent.KEYCODE_BACK)
        game.key(KeyEvent.KEYCODE_BACK)
        compose.waitForIdle()
        assertTrue(game.find<GameMenuHost>().isShowing)
    }

    @Test
    fun aPadRemapIsSavedAndTheKeyThenPressesTheNewButton() {
        val game = start()
        game.key(KeyEvent.KEYCODE_MENU)
        compose.waitForIdle()
        click("Gamepad")
        // Selects the Attack row, then presses the gamepad X key to bind it.
        click("Attack (○)")
        game.key(KeyEvent.KEYCODE_BUTTON_X)
        assertEquals(Ps2.CIRCLE, PadMapStore(paths.root).load().bitOf(KeyEvent.KEYCODE_BUTTON_X))
        game.key(KeyEvent.KEYCODE_BACK)
        // Only a down event is sent, and it alone makes the engine see the circle bit.
        game.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X))
        assertEquals(Ps2.CIRCLE.toString(), engine("pad"))
    }

    @Test
    fun aSavedMacroAppearsOnThePadAndPlaysItsSteps() {
        val game = start()
        game.key(KeyEvent.KEYCODE_MENU)
        compose.waitForIdle()
        click("Touch")
        click("Add macro")
        click("Jutsu")
        click("Save")
        // The saved macro holds the same steps as the Jutsu control.
        assertEquals(Ctl.JUTSU.steps, TouchStore(paths.root).load().macros.single().steps)
        game.key(KeyEvent.KEYCODE_BACK)
        val pad = game.find<NinjaPadView>()
        // The default place of the first macro on the pad.
        val p = PadDefaults.macroPlace(0)
        pad.touch(MotionEvent.ACTION_DOWN, p.x, p.y)
        idle(1)
        assertEquals(Ps2.TRIANGLE.toString(), engine("pad"))
        // Timeline checked here: 1 ms after the touch the pad holds triangle, 5 frames later it is
        // released to 0, and 4 more frames later it holds circle.
        idle(5 * MacroSim.FRAME_MS)
        assertEquals("0", engine("pad"))
        idle(4 * MacroSim.FRAME_MS)
        assertEquals(Ps2.CIRCLE.toString(), engine("pad"))
    }

    @Test
    fun aDraggedPadElementKeepsItsPlaceAfterTheLayoutEdit() {
        val game = start()
        game.key(KeyEvent.KEYCODE_MENU)
        compose.waitForIdle()
        click("Touch")
        click("Edit layout")
        val pad = game.find<NinjaPadView>()
        // Edit layout puts the pad into editing mode.
        assertTrue(pad.editing)
        val p = PadDefaults.FIGHT[Ctl.ATTACK]!!
        pad.touch(MotionEvent.ACTION_DOWN, p.x, p.y)
        // Drags the attack control to the centre of the pad.
        pad.touch(MotionEvent.ACTION_MOVE, 0.5f, 0.5f)
        pad.touch(MotionEvent.ACTION_UP, 0.5f, 0.5f)
        // Back ends editing, and the moved place is found saved in TouchStore.
        game.key(KeyEvent.KEYCODE_BACK)
        assertFalse(pad.editing)
        val saved = TouchStore(paths.root).load().placeOf(PadScene.FIGHT, Ctl.ATTACK)!!
        // The saved place lies within 0.02 of the centre horizontally.
        assertEquals(0.5f, saved.x, 0.02f)
        // One more Back before touching the new place, where attack must now press circle.
        game.key(KeyEvent.KEYCODE_BACK)
        pad.touch(MotionEvent.ACTION_DOWN, 0.5f, 0.5f)
        assertEquals(Ps2.CIRCLE.toString(), engine("pad"))
    }

    @Test
    fun aSessionForARoomOnTheGameServerAttachesTheMatchWithTheEngineStatus() {
        val server = GameServer().start()
        try {
            val fp = Online.fingerprint(app, paths)
            // Alpha hosts a room and Beta joins it directly through Online, not through the menu.
            val room = Online.host(server.url, "Alpha", fp, emptyList(), Online.Opts(2, true))
            val joined = Online.join(server.url, room.code, "Beta", fp, emptyList())
            // Beta's session for that room names the joined host as peer and holds a relay URL
            // built from Beta's key, so the started game connects at once.
            Online.writeSession(paths, Online.Session(false, 0, room.code, "Beta", joined.host.name, emptyList(),
                joined.opts.delay, true, Online.relayUrl(server.url, room.code, joined.key)))
            val game = start()
            until("the status") { game.texts().any { it.text == "Connecting to Alpha…" } }
            // The host's side of the relay: its frames turn the engine's link into a match.
            val host = RelaySocket.connect(Online.relayUrl(server.url, room.code, room.key)) {}!!
            // Sends 8 zero bytes on the host's relay each round until the status line shows the
            // match.
            until("the match") {
                host.send(ByteArray(8))
                game.texts().any { it.text == "P2 vs Alpha · ping ? · delay 40 ms · via relay" }
            }
            host.close()
        } finally { server.close() }
    }

    @Test
    fun acceptingInTheTrainingOverlayRestartsThroughOnlineRestartActivity() {
        val server = GameServer().start()
        try {
            Online.stunServers = emptyList()
            val fp = Online.fingerprint(app, paths)
            // Alpha waits in the quick queue that the training game joins.
            Online.quick(server.url, "Alpha", fp, emptyList(), Online.Opts(0, true), "alpha")
            // Arms a request for Beta that the game's training phase uses to join the quick queue
            // where Alpha waits.
            TrainingQueue.arm(paths, TrainingQueue.Request(server.url, "Beta", fp, "any", 0, true))
            val game = start()
            assertEquals("training", engine("phase"))
            until("the opponent") { game.texts().any { it.text == "Opponent found: Alpha" } }
            // Accepting writes a session naming Alpha as peer and hands off to
            // OnlineRestartActivity.
            game.texts().first { it.text == "Accept" }.performClick()
            assertEquals("Alpha", Online.readSession(paths)["peer"]?.first())
            assertTrue(game.isFinishing)
            assertEquals("com.calrelix.hiddenleaf.OnlineRestartActivity",
                shadowOf(app).nextStartedActivity.component?.className)
        } finally { server.close() }
    }

    @Test
    fun joiningARoomFromTheOnlineMenuRestartsForTheMatch() {
        val server = GameServer().start()
        try {
            Online.stunServers = emptyList()
            val prefs = OnlinePrefs(app)
            // The menu's join uses the server and the name Beta from these prefs.
            prefs.set(prefs.state.value.copy(server = server.url, name = "Beta"))
            val room = Online.host(server.url, "Alpha", Online.fingerprint(app, paths), emptyList(), Online.Opts(1, true))
            val game = start()
            game.key(KeyEvent.KEYCODE_MENU)
            compose.waitForIdle()
            click("Online")
            click("Room code")
            // Types the room code into the only text field.
            compose.onNode(hasSetTextAction()).performTextInput(room.code)
            click("Join")
            // The activity finishes once the join succeeds, with Alpha recorded as peer.
            until("the match") { game.isFinishing }
            assertEquals("Alpha", Online.readSession(paths)["peer"]?.first())
            assertEquals("com.calrelix.hiddenleaf.OnlineRestartActivity",
                shadowOf(app).nextStartedActivity.component?.className)
        } finally { server.close() }
    }
}
