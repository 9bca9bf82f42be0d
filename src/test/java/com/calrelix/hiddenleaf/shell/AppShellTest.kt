/*
 * Starts MainActivity with HostSetup applied first and checks the shell. Home shows at launch, the
 * tabs switch pages, and a More page shows a back arrow that Back leaves. Each root dialog appears
 * from view model state and is cleared by its button. Dialog states are forced either by writing
 * private MutableStateFlow fields through reflection or by calling the view model's own methods.
 * OnlinePageTest launches with the page extra set to the online page, creates a room against the
 * local server, joins it from a second OnlineLobby, and checks the game start and session it
 * writes.
 */
package com.calrelix.hiddenleaf.shell

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.calrelix.hiddenleaf.AppViewModel
import com.calrelix.hiddenleaf.MainActivity
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.data.GamePaths
import com.calrelix.hiddenleaf.data.LobbyState
import com.calrelix.hiddenleaf.data.Online
import com.calrelix.hiddenleaf.data.OnlineLobby
import com.calrelix.hiddenleaf.data.UpdateInfo
import com.calrelix.hiddenleaf.data.UpdateState
import com.calrelix.hiddenleaf.engine.GameActivity
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app as started from the launcher: its shell, tabs, More pages and root dialogs. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * Rule order 0 runs HostSetup before the order 1 rule launches MainActivity, so the installed
     * data, the seen changelog and the server setting are in place at start.
     */
    @get:Rule(order = 0) val host = HostSetup()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = rule.activity.getString(id)
    /**
     * Requiring a click action picks the tab itself rather than any other node with the same text.
     */
    private fun tab(id: Int) = rule.onNode(hasText(text(id)) and hasClickAction())

    @Test
    fun startsOnHomeTabsSwitchAndBackLeavesAMorePage() {
        rule.onNodeWithText(text(R.string.tagline)).assertExists()
        tab(R.string.nav_settings).performClick()
        rule.onNodeWithText(text(R.string.settings_sub)).assertExists()
        rule.onNodeWithText(text(R.string.tagline)).assertDoesNotExist()
        tab(R.string.ln_nav_more).performClick()
        // About is opened from the More list; afterwards the back arrow must show and the More
        // subtitle must be gone.
        rule.onNodeWithText(text(R.string.about)).performScrollTo().performClick()
        rule.onNodeWithContentDescription(text(R.string.ln_back)).assertExists()
        rule.onNodeWithText(text(R.string.ln_more_sub)).assertDoesNotExist()
        // System Back must return to the More list, whose subtitle shows again.
        Espresso.pressBack()
        rule.onNodeWithText(text(R.string.ln_more_sub)).assertExists()
        tab(R.string.nav_home).performClick()
        rule.onNodeWithText(text(R.string.tagline)).assertExists()
    }

    @Test
    fun eachRootDialogShowsFromItsStateAndItsButtonClearsIt() {
        // This is the view model the activity holds, so changes made here drive its dialogs.
        val vm = ViewModelProvider(rule.activity)[AppViewModel::class.java]
        // Sets a private MutableStateFlow by field name; renaming the field breaks this only at
        // run time.
        fun <T> put(field: String, value: T) {
            @Suppress("UNCHECKED_CAST")
            (AppViewModel::class.java.getDeclaredField(field).apply { isAccessible = true }.get(vm) as MutableStateFlow<T>).value = value
        }
        // Waits for the dialog title, clicks the button, then idles so the state is read after the
        // click has taken effect.
        fun answer(title: String, button: Int) {
            rule.shown(title, substring = true).assertExists()
            rule.onNodeWithText(text(button)).performClick()
            rule.waitForIdle()
        }

        // An Available update shows update_available, and update_later must return the state to
        // Idle.
        put("_update", UpdateState.Available(UpdateInfo("9.9.9", "Faster menus", "https://example.invalid/a.apk", 1L, false)))
        answer(text(R.string.update_available), R.string.update_later)
        assertEquals(UpdateState.Idle, vm.update.value)

        vm.openCurrentChangelog()
        answer(text(R.string.update_whats_new), R.string.close)
        assertNull(vm.whatsNew.value)

        // A log with a crash line makes checkLastRun report the last run as a crash, and Close
        // must clear lastRun.
        File(vm.paths.root, "un5_log.txt").writeText("un5: CRASH: signal 11 (SIGSEGV) at 0x0\n")
        vm.checkLastRun()
        answer(text(R.string.lastrun_crash_title), R.string.close)
        assertNull(vm.lastRun.value)

        // The texFail dialog shows its message as text, and Close must clear it.
        put("_texFail", AppViewModel.TexFail("the zip has no textures", null))
        answer("the zip has no textures", R.string.close)
        assertNull(vm.texFail.value)
    }
}

/** MainActivity started with the "page" extra, as the in-game menu and shortcuts start it. */
@RunWith(RobolectricTestRunner::class)
class OnlinePageTest {
    @get:Rule(order = 0) val host = HostSetup()
    /**
     * Built by hand over an ActivityScenarioRule so the launch intent can carry the page extra;
     * the lambda takes the activity out of the scenario.
     */
    @get:Rule(order = 1) val rule = AndroidComposeTestRule(
        ActivityScenarioRule<MainActivity>(
            Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
                .putExtra(MainActivity.EXTRA_PAGE, MainActivity.PAGE_ONLINE),
        ),
    ) { r -> var a: MainActivity? = null; r.scenario.onActivity { a = it }; a!! }

    @Test
    fun pageExtraOpensOnlineWhereAFriendRoomStartsTheMatch() {
        val app = host.app
        rule.onNodeWithText(app.getString(R.string.online_subtitle)).assertExists()
        val lobby = ViewModelProvider(rule.activity)[OnlineLobby::class.java]
        rule.onNodeWithText(app.getString(R.string.online_create)).performScrollTo().performClick()
        // Creating a room goes through the local server, so up to 20 s is allowed for the lobby to
        // reach Waiting with a code.
        rule.waitUntil(20_000) { lobby.state.value is LobbyState.Waiting }
        val code = (lobby.state.value as LobbyState.Waiting).code
        rule.shown(code)

        // A friend's lobby joins with the code shown.
        var friendStarted = false
        // A second OnlineLobby over the same app acts as the friend, and its callback records that
        // it started.
        OnlineLobby(app).join(code, Online.fingerprint(app, GamePaths(app))) { friendStarted = true }
        // The lobbies start the game on the main thread: its looper runs what they post.
        rule.waitUntil(20_000) {
            // The main looper is idled by hand on every poll, since the lobbies post the game
            // start there.
            shadowOf(Looper.getMainLooper()).idle()
            friendStarted && shadowOf(app).peekNextStartedActivity() != null
        }
        val game = shadowOf(app).nextStartedActivity
        assertEquals(GameActivity::class.java.name, game.component?.className)
        assertTrue(game.getBooleanExtra("fresh_start", false))
        // The session saved for the started game must record this side as host, with the room's
        // code.
        val session = Online.readSession(GamePaths(app))
        assertEquals(listOf("host"), session["role"])
        assertEquals(listOf(code), session["code"])
    }
}
