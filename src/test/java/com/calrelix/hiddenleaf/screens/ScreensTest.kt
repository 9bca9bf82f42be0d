/*
 * Drives each launcher page under Robolectric with a real AppViewModel over the app's own files.
 * Tests click labels taken from resources and check both the text on screen and the files under
 * GamePaths. Document pickers are answered by giving the activity's pending result request a file
 * Uri from the cache directory. Messages are gathered by collecting the view model's flow on an
 * unconfined dispatcher. Every wait idles Compose and the main looper first, because background
 * results and snapshot applies both come back through that looper.
 */
package com.calrelix.hiddenleaf.screens

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.calrelix.hiddenleaf.AppViewModel
import com.calrelix.hiddenleaf.Dest
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.data.EngineSettings
import com.calrelix.hiddenleaf.data.GamePaths
import com.calrelix.hiddenleaf.data.InstallState
import com.calrelix.hiddenleaf.data.Ps2Card
import com.calrelix.hiddenleaf.data.TestImages
import com.calrelix.hiddenleaf.engine.GameActivity
import com.calrelix.hiddenleaf.touch.TouchStore
import com.calrelix.hiddenleaf.ui.screens.AboutScreen
import com.calrelix.hiddenleaf.ui.screens.CheatsScreen
import com.calrelix.hiddenleaf.ui.screens.ControlsScreen
import com.calrelix.hiddenleaf.ui.screens.DebugScreen
import com.calrelix.hiddenleaf.ui.screens.HomeScreen
import com.calrelix.hiddenleaf.ui.screens.ModsScreen
import com.calrelix.hiddenleaf.ui.screens.MoreScreen
import com.calrelix.hiddenleaf.ui.screens.SettingsScreen
import com.calrelix.hiddenleaf.ui.screens.TexFailDialog
import com.calrelix.hiddenleaf.ui.screens.TexturesScreen
import com.calrelix.hiddenleaf.ui.theme.HiddenLeafTheme
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each launcher page's job, through the page and the real view model. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Launches a bare ComponentActivity, so each test sets only the page it checks, and pick()
     * answers the results that this activity asked for.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Built on the same Application that each AppViewModel here is given.
     */
    private val paths = GamePaths(app)

    // Global state writes are applied through the main looper, which every wait idles. Compose's own
    // applier runs on its UI dispatcher, which an earlier test in this JVM may have left stalled.
    private val applier = Snapshot.registerGlobalWriteObserver {
        // Each global snapshot write posts one apply to the main looper, so state set off the UI
        // thread reaches composition when a wait idles, without relying on Compose's own
        // dispatcher.
        Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() }
    }
    /**
     * The observer is global, so it must be disposed after each test; left registered, it would
     * keep posting during later tests in the same JVM.
     */
    @After fun stopApplier() = applier.dispose()

    private fun show(content: @Composable () -> Unit) = rule.setContent { HiddenLeafTheme { content() } }
    private fun text(id: Int) = app.getString(id)
    /**
     * Scrolls first, so labels below the fold of a scrolling page can still be clicked; the click
     * throws if no node or more than one node has exactly this text.
     */
    private fun click(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()
    // Background work comes back through the main looper, so each look idles it first.
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); what() }
    /**
     * Matches substrings and accepts zero or many nodes, giving a yes or no where onNodeWithText
     * would throw on duplicates.
     */
    private fun shown(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Answers the document picker (or file creator) the page just opened with [uri]. */
    private fun pick(uri: Uri) {
        // Idling first lets the click's launch reach the shadow activity before its next
        // started-for-result intent is taken.
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        // The result goes back to the same intent that asked for it, with RESULT_OK and the Uri as
        // its data.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun file(name: String, bytes: ByteArray) = File(app.cacheDir, name).apply { writeBytes(bytes) }

    /**
     * Tests that need game data in place write this marker before they build the view model.
     */
    private fun installed() = paths.installedMarker.writeText("files=3\nbytes=4096\n")

    /** The messages the view model says from now on. */
    private fun said(vm: AppViewModel): List<String> = Collections.synchronizedList(ArrayList<String>()).also { l ->
        CoroutineScope(Dispatchers.Unconfined).launch { vm.messages.collect { l += it } }
    }

    @Test
    fun installFromAPickedImageShowsTheRefusal() {
        val vm = AppViewModel(app)
        show { HomeScreen(vm) }
        click(text(R.string.pick_iso))
        pick(Uri.fromFile(file("junk.iso", ByteArray(64 * 1024) { 7 })))
        // 64 KiB filled with the byte 7 is not a disc image, so install must reach Failed and show
        // err_not_iso, and the marker must stay absent.
        waitFor { vm.install.value is InstallState.Failed && shown(text(R.string.err_not_iso)) }
        assertTrue(!paths.installedMarker.exists())
    }

    @Test
    fun playWithDataInPlaceStartsTheGame() {
        installed()
        val vm = AppViewModel(app)
        show { HomeScreen(vm) }
        // A leftover online session file is planted here; the last assertion requires Play to
        // remove it.
        File(paths.root, "online").mkdirs(); File(paths.root, "online/session.txt").writeText("room=1")
        click(text(R.string.play))
        // The game's launch is read from the Application's shadow, not from the test activity.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(GameActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra("fresh_start", false))
        assertTrue(!File(paths.root, "online/session.txt").exists())
    }

    @Test
    fun aProTouchChangeIsSaved() {
        val vm = AppViewModel(app)
        show { ControlsScreen(vm) }
        click(text(R.string.tp_on))
        // Waits until the setting is in the touch store on disk, then also checks the view model's
        // in-memory state.
        waitFor { TouchStore(paths.root).load().pro.on }
        assertTrue(vm.touch.value.pro.on)
    }

    @Test
    fun theThemeChoiceChangesTheTheme() {
        val vm = AppViewModel(app)
        var bg = Color.Unspecified
        rule.setContent {
            val ui by vm.uiState.collectAsState()
            HiddenLeafTheme(ui.theme) { bg = MaterialTheme.colorScheme.background; SettingsScreen(vm) }
        }
        val before = bg.luminance()
        // Picks whichever theme the current background is not, judged by whether its luminance is
        // above 0.5, so the test works from either starting theme.
        click(text(if (before > .5f) R.string.theme_dark else R.string.theme_light))
        // bg is reassigned on every recomposition, so the wait ends once the new background's
        // luminance falls on the other side of 0.5.
        waitFor { (bg.luminance() > .5f) != (before > .5f) }
    }

    @Test
    fun aSaveCardIsImportedAndListedThenExported() {
        val vm = AppViewModel(app)
        show { SettingsScreen(vm) }
        val said = said(vm)
        // Counts saves_done messages: import makes the count 1 and export makes it 2, so each wait
        // sees its own step and not the earlier one.
        val done = { said.count { it == text(R.string.saves_done) } }
        val save = "BESLES-55605TEST"
        // A card holding one folder entry with null data and a 9216-byte file inside it; import
        // must unpack that file to paths.saves at the same length.
        val card = Ps2Card.build(listOf(Ps2Card.Entry(save, null), Ps2Card.Entry("$save/data01", ByteArray(9216) { 3 })))
        click(text(R.string.saves_import_file))
        pick(Uri.fromFile(file("my.ps2", card)))
        waitFor { done() == 1 && shown(save) }
        assertEquals(9216L, File(paths.saves, "$save/data01").length())
        val out = File(app.cacheDir, "out.ps2")
        click(text(R.string.saves_export_file))
        pick(Uri.fromFile(out))
        waitFor { done() == 2 }
        // The exported card is parsed back and must hold the same file at the same 9216 bytes.
        assertTrue(Ps2Card.parse(out.readBytes()).any { it.path == "$save/data01" && it.data?.size == 9216 })
    }

    @Test
    fun moreListsItsPagesAndOpensThem() {
        show {
            val nav = rememberNavController()
            // Each More destination gets a placeholder route, so a click that shows "page mods"
            // proves navigation without building the real pages.
            NavHost(nav, "more") {
                composable("more") { MoreScreen(nav) }
                Dest.more.forEach { d -> composable(d.route) { Text("page ${d.route}") } }
            }
        }
        Dest.more.forEach { d ->
            rule.onNodeWithText(text(d.label)).performScrollTo()
            // Each entry's description must be present next to its label.
            rule.onNodeWithText(text(d.text)).assertExists()
        }
        click(text(R.string.nav_mods))
        rule.onNodeWithText("page mods").assertExists()
    }

    @Test
    fun aTexturePackZipIsImportedAndTurnedOff() {
        val vm = AppViewModel(app)
        show { TexturesScreen({}, vm) }
        // One DDS entry inside an hd folder, so the pack must import enabled with exactly one
        // texture.
        val zip = TestImages.zip(File(app.cacheDir, "hd.zip"), mapOf("hd/1-203.dds" to ByteArray(128) { 1 }))
        click(text(R.string.add_pack))
        pick(Uri.fromFile(zip))
        waitFor { vm.busy.value == null && vm.texturePacks.value.isNotEmpty() }
        val pack = vm.texturePacks.value.single()
        assertTrue(pack.enabled && pack.textures == 1)
        // Clicking the pack by name turns it off; the final check expects its folder in
        // texturesOff and gone from textures.
        click(pack.name)
        waitFor { vm.busy.value == null && vm.texturePacks.value.single().enabled.not() }
        assertTrue(File(paths.texturesOff, pack.name).isDirectory && !File(paths.textures, pack.name).exists())
    }

    @Test
    fun aModIsAddedAndDeleted() {
        val disc = TestImages.disc("SLES_999.99")
        // Base and mod share the disc layout and differ only in DATA.BIN's fill byte, 1 against 2,
        // so the mod's copy can be told apart by its content.
        val base = TestImages.iso(File(app.cacheDir, "base.iso"), disc + ("DATA.BIN" to ByteArray(3000) { 1 }))
        val mod = TestImages.iso(File(app.cacheDir, "mod.iso"), disc + ("DATA.BIN" to ByteArray(3000) { 2 }))
        // The base image's Uri and the install marker are written before the view model is built,
        // so it starts with the base image in place.
        paths.isoUri.writeText(Uri.fromFile(base).toString())
        installed()
        val vm = AppViewModel(app)
        show { ModsScreen({}, vm) }
        click(text(R.string.mods_add_iso))
        pick(Uri.fromFile(mod))
        waitFor { vm.busy.value == null && vm.fileMods.value.isNotEmpty() }
        val added = vm.fileMods.value.single()
        assertTrue(added.enabled && File(added.dir, "disc/DATA.BIN").readBytes().all { it == 2.toByte() })
        // The first match is the delete icon's content description; the second click confirms in
        // the dialog that then shows the same label as text.
        rule.onNodeWithContentDescription(text(R.string.delete)).performScrollTo().performClick()
        rule.onNodeWithText(text(R.string.delete)).performClick()
        waitFor { vm.busy.value == null && vm.fileMods.value.isEmpty() }
        // Deleting removes the mod's folder and leaves activeMods blank.
        assertTrue(!added.dir.exists() && paths.activeMods.readText().isBlank())
    }

    @Test
    fun aboutsCheckForUpdatesAnswers() {
        // The release host is unreachable at once: surefire points https at a proxy port nobody listens on.
        val vm = AppViewModel(app)
        show { AboutScreen({}, vm) }
        val said = said(vm)
        click(text(R.string.check_updates))
        waitFor { said.isNotEmpty() }
        // said() starts collecting before the click, so exactly one message, update_check_failed,
        // must follow it.
        assertEquals(listOf(text(R.string.update_check_failed)), said)
    }

    @Test
    fun theUnlockAllConfirmationWritesTheSetting() {
        val vm = AppViewModel(app)
        show { CheatsScreen({}, vm) }
        click(text(R.string.unlock_all))
        // Before OK nothing is written, because the click only opens the confirmation.
        assertEquals(null, vm.engineSettings.value["dr_unlock_all"])
        rule.onNodeWithText(app.getString(android.R.string.ok)).performClick()
        // The setting must reach the settings file, reloaded fresh here, and separately the view
        // model's map.
        waitFor { EngineSettings(paths.settings).apply { load() }.get("dr_unlock_all", 0) == 1 }
        waitFor { vm.engineSettings.value["dr_unlock_all"] == 1 }
    }

    /** A stand-in for the system's Downloads: each insert becomes a file in one folder. */
    class Downloads : ContentProvider() {
        /**
         * The getter creates the folder on every access, so insert and openFile always find it.
         */
        val dir get() = File(context!!.cacheDir, "downloads").apply { mkdirs() }
        override fun onCreate() = true
        /**
         * insert appends the DISPLAY_NAME value to the Uri and creates an empty file of that name;
         * openFile later maps the last path segment back to that file.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri =
            Uri.withAppendedPath(uri, values!!.getAsString(MediaStore.Downloads.DISPLAY_NAME))
                .also { File(dir, it.lastPathSegment!!).createNewFile() }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
        /**
         * Only insert and openFile carry data; query returns null and the other calls report zero
         * rows or text/plain.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = "text/plain"
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun theDebugPagesLogButtonsSaveAFileAndOfferOrShowIt() {
        // Registered under MediaStore.AUTHORITY, so writes to MediaStore's Downloads land as files
        // in downloads.dir.
        val downloads = Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
        val vm = AppViewModel(app)
        show { DebugScreen({}, vm); TexFailDialog(vm) }
        click(text(R.string.log_send))
        // Sending first saves a file whose text starts with the log header, then offers it through
        // a chooser.
        waitFor { downloads.dir.listFiles()!!.any { it.readText().startsWith("Hidden Leaf log") } }
        waitFor { shadowOf(rule.activity).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the share intent in EXTRA_INTENT, and that intent's EXTRA_STREAM Uri
        // names the saved log.
        val share = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment!!.startsWith("HiddenLeaf-log-"))

        click(text(R.string.log_export))
        waitFor { shown(text(R.string.log_saved_title)) }
        // The saved file is found by matching each downloaded name against the log_saved message
        // on screen.
        val saved = downloads.dir.listFiles()!!.map { it.name }.first { shown(app.getString(R.string.log_saved, it)) }
        assertTrue(saved.startsWith("HiddenLeaf-log-"))
    }
}
