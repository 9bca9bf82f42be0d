/*
 * Drives AppViewModel through play, install, mods, texture packs, GPU drivers, settings and theme
 * under Robolectric, using the app's real GamePaths storage and images and zips built by
 * TestImages. Each model() builds a fresh view model whose messages and logShare flows feed the
 * said and shared lists, so assertions can read the messages it produced. Background work is
 * awaited with until, which polls a condition while draining the main looper. Files a test needs
 * are written before model() so the new view model finds them when it starts. Persistence is
 * checked by building a second model and reading its initial state.
 */
package com.calrelix.hiddenleaf

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import com.calrelix.hiddenleaf.data.ActivityLog
import com.calrelix.hiddenleaf.data.EngineSettings
import com.calrelix.hiddenleaf.data.GamePaths
import com.calrelix.hiddenleaf.data.GpuDrivers
import com.calrelix.hiddenleaf.data.InstallState
import com.calrelix.hiddenleaf.data.Renderer
import com.calrelix.hiddenleaf.data.TestImages
import com.calrelix.hiddenleaf.engine.GameActivity
import com.calrelix.hiddenleaf.ui.theme.ThemeMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    /**
     * Picked images, mod discs and zips live in this folder, apart from the app's own storage.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * ensure() runs before any test writes files under these paths.
     */
    private val paths = GamePaths(app).also { it.ensure() }
    /**
     * Synchronized because the collectors append from whichever thread emits, while the test
     * thread reads the list inside until loops.
     */
    private val said: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private val shared = mutableListOf<Uri>()

    /**
     * With Dispatchers.Unconfined, each collector starts running at once in the calling thread.
     * The subscription therefore exists before the model can emit its first message.
     */
    private fun model() = AppViewModel(app).also { vm ->
        CoroutineScope(Dispatchers.Unconfined).launch { vm.messages.collect { said += it } }
        CoroutineScope(Dispatchers.Unconfined).launch { vm.logShare.collect { shared += it } }
        // Drains tasks the constructor posted to the main thread, so start-up work has run before
        // the test uses the model.
        idle()
    }

    /**
     * Robolectric's paused main looper runs posted tasks only when asked; idle runs every task
     * that is due now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Waits for background work by checking cond about every 10 ms. Before each sleep it idles the
     * main looper, so main-thread continuations can run.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            // After 20 seconds the check fails with an IllegalStateException naming what was
            // awaited.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle(); Thread.sleep(10)
        }
        // One last idle after success lets anything posted alongside the awaited change run before
        // the assertions.
        idle()
    }

    /**
     * Uses the same resources the model formats, so message checks compare the exact text,
     * arguments included.
     */
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * Writing this marker alone makes a newly built model report InstallState.Installed, as the
     * removal test below relies on.
     */
    private fun installed() = paths.installedMarker.writeText("files=1\nbytes=1\n")

    @Test
    fun playNeedsGameDataThenStartsTheGameAndPlayOfflineClearsTheSessionFirst() {
        // Without the marker, play() only posts msg_install_first and starts no activity.
        model().play()
        assertEquals(str(R.string.msg_install_first), said.last())
        assertNull(shadowOf(app).nextStartedActivity)
        installed()
        // These are the online session files. playOffline must delete them before launching; the
        // directory itself stays, with an empty listing.
        val online = File(paths.root, "online").apply { mkdirs() }
        listOf("session.txt", "training.txt", "training_ui.json").forEach { File(online, it).writeText("x") }
        model().playOffline()
        assertEquals(emptyList<String>(), online.list()!!.toList())
        val started = shadowOf(app).nextStartedActivity
        assertEquals(GameActivity::class.java.name, started.component!!.className)
        // The default passed here is false, so a launch without the fresh_start extra fails the
        // check.
        assertTrue(started.getBooleanExtra("fresh_start", false))
    }

    @Test
    fun aRefusedImageFailsWithItsReasonAndRemoveLeavesNoData() {
        val vm = model()
        // A text file is refused as not an ISO. The refusal comes from background work, hence the
        // wait.
        vm.installFromIso(Uri.fromFile(tmp.newFile("x.iso").apply { writeText("not a disc") }))
        until("the refusal") { vm.install.value is InstallState.Failed }
        assertEquals(InstallState.Failed(str(R.string.err_not_iso)), vm.install.value)
        // The failure dialog state is waited for on its own because it can appear after Failed. It
        // carries the title resource id and the same reason text.
        until("the failure dialog") { vm.texFail.value != null }
        assertEquals(R.string.fail_iso_title to str(R.string.err_not_iso), vm.texFail.value!!.title to vm.texFail.value!!.reason)
        // Dismissing the error puts the install state straight back to NotInstalled, with no
        // waiting.
        vm.dismissInstallError()
        assertEquals(InstallState.NotInstalled, vm.install.value)

        installed()
        // This model reads the marker when it is built, so it reports Installed without any
        // install having run.
        val third = model()
        assertTrue(third.install.value is InstallState.Installed)
        third.removeGameData()
        // Removal runs in the background; the marker file being gone afterwards shows it was
        // deleted from disk.
        until("the removal") { third.install.value == InstallState.NotInstalled }
        assertFalse(paths.installedMarker.exists())
    }

    /** The picked image, opened only once the test lets it, so an install can be cancelled mid-way. */
    class HeldImage : ContentProvider() {
        override fun onCreate() = true
        /**
         * Signals that the image is being opened, then blocks the opening thread until the test
         * releases go. This holds the install between starting and reading any bytes.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            opened.countDown(); go.await()
            return ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        /**
         * Both latches start at one and can only reach zero once. After release, any later open
         * passes straight through.
         */
        companion object { val opened = CountDownLatch(1); val go = CountDownLatch(1) }
    }

    @Test
    fun aCancelledInstallIsLoggedAndEndsNotInstalled() {
        Robolectric.setupContentProvider(HeldImage::class.java, "held")
        val iso = TestImages.iso(tmp.newFile("d.iso"), TestImages.disc("SLES_556.05"))
        val vm = model()
        // The temp file's absolute path starts with "/", so it becomes the URI path that openFile
        // turns back into a File.
        vm.installFromIso(Uri.parse("content://held${iso.path}"))
        until("the image is opened") { HeldImage.opened.count == 0L }
        // Cancellation is requested while openFile is still blocked; releasing go afterwards lets
        // the installer go on and notice it.
        vm.cancelInstall()
        HeldImage.go.countDown()
        // ActivityLog gets a "cancelled at" line, and a "see iso: " line is expected among its
        // last five entries.
        until("the cancel") { ActivityLog.tail(20).any { "cancelled at" in it } }
        until("the not-installed state") { vm.install.value == InstallState.NotInstalled }
        assertTrue(ActivityLog.tail(5).any { "see iso: " in it })
    }

    @Test
    fun texturePackIsImportedTurnedOffAndDeleted() {
        val vm = model()
        // The zip holds one DDS file under hd/. The message expects the pack name "HD", written as
        // in the zip's file name, and a count of 1.
        vm.importTexturePack(Uri.fromFile(TestImages.zip(tmp.newFile("HD.zip"), mapOf("hd/1-203.dds" to ByteArray(10)))))
        // busy being null means no task is running. Waiting for it as well keeps the message check
        // from running before the import finishes.
        until("the pack") { vm.texturePacks.value.isNotEmpty() && vm.busy.value == null }
        assertEquals(str(R.string.msg_pack_installed, "HD", 1), said.last())
        // single() also fails the test unless exactly one pack exists.
        vm.setPackEnabled(vm.texturePacks.value.single(), false)
        until("the pack off") { vm.busy.value == null && !vm.texturePacks.value.single().enabled }
        vm.deletePack(vm.texturePacks.value.single())
        until("the deletion") { vm.texturePacks.value.isEmpty() && vm.busy.value == null }
        assertEquals(str(R.string.msg_pack_removed, "HD"), said.last())
    }

    @Test
    fun modsAreAddedEnabledMovedAndDeleted() {
        // The base disc has a boot file and two data files. isoUri points at it, so imported mod
        // discs are compared against this base.
        val files = TestImages.disc("SLES_556.05", "PRG/A.BIN" to "code", "DATA/B.BIN" to "data")
        val base = TestImages.iso(tmp.newFile("base.iso"), files)
        paths.isoUri.writeText(Uri.fromFile(base).toString())
        installed()
        val vm = model()
        // The first mod changes DATA/B.BIN, and the second adds DATA/C.BIN, so both differ from
        // the base.
        vm.importModIso(Uri.fromFile(TestImages.iso(tmp.newFile("a.iso"), files + ("DATA/B.BIN" to "new".toByteArray()))))
        until("the first mod") { vm.busy.value == null && vm.fileMods.value.size == 1 }
        vm.importModIso(Uri.fromFile(TestImages.iso(tmp.newFile("b.iso"), files + ("DATA/C.BIN" to "x".toByteArray()))))
        until("the second mod") { vm.busy.value == null && vm.fileMods.value.size == 2 }
        val (first, second) = vm.fileMods.value
        // A step of -1 moves the mod one place earlier. In a two-item list, the second becomes
        // first.
        vm.moveMod(second, -1)
        until("the move") { vm.busy.value == null && vm.fileMods.value.first().id == second.id }
        // A change that shows proves the task ran: a second task is refused while one is busy.
        val on = vm.fileMods.value.first { it.id == first.id }.enabled
        vm.setModEnabled(first, !on)
        until("the switch") { vm.busy.value == null && vm.fileMods.value.first { it.id == first.id }.enabled == !on }
        // Looked up again because the destructured first is a snapshot taken before the switch.
        vm.deleteMod(vm.fileMods.value.first { it.id == first.id })
        until("the deletion") { vm.busy.value == null && vm.fileMods.value.size == 1 }
        assertTrue(str(R.string.msg_mod_removed, first.name) in said)
    }

    @Test
    fun driversAreImportedSelectedRefusedAndDeletedAndTheRendererChecksThem() {
        val vm = model()
        // With no driver selected, choosing the custom renderer is refused with
        // gpu_custom_needs_driver.
        vm.setRenderer(Renderer.RENDERER_CUSTOM)
        until("the refusal") { said.isNotEmpty() }
        assertEquals(str(R.string.gpu_custom_needs_driver), said.last())

        // The device's ABI name picks the matching ELF machine number below, so one driver fits
        // and another does not.
        val device = GpuDrivers(app, app.contentResolver).deviceArch()!!
        val machines = mapOf("arm64-v8a" to 183, "armeabi-v7a" to 40, "x86_64" to 62, "x86" to 3)
        // Each zip holds a library and meta.json. The expected id is the lowercased name, a dash
        // and the version, e.g. "Fits" with v1 gives "fits-v1".
        fun zip(name: String, machine: Int) = Uri.fromFile(TestImages.zip(tmp.newFile("$name.zip"), mapOf(
            "$name/libvulkan_$name.so" to TestImages.elf(machine),
            "$name/meta.json" to """{"name":"$name","driverVersion":"v1","libraryName":"libvulkan_$name.so"}""".toByteArray())))
        vm.importDriver(zip("Fits", machines.getValue(device)))
        // Importing a fitting driver also selects it, which the gpuDriver state shows.
        until("the driver") { vm.gpuDriver.value == "fits-v1" }
        // The game hands the engine the driver that the import selected.
        Robolectric.buildActivity(GameActivity::class.java).setup()
        assertTrue(File(paths.root, "hl_env.txt").readText().endsWith("/libvulkan_Fits.so\n"))
        val other = machines.entries.first { it.key != device }
        // A driver built for another architecture still imports, with driver_imported, but cannot
        // be selected.
        vm.importDriver(zip("Other", other.value))
        until("the second driver") { str(R.string.driver_imported, "Other") in said }
        vm.selectDriver("fits-v1")
        until("the selection") { vm.gpuDriver.value == "fits-v1" }
        // Cleared so the refusal check below can only match a message posted after this point.
        said.clear()
        vm.selectDriver("other-v1")
        // The mismatch message carries the driver's name, its ABI and the device's ABI, and the
        // selection stays on fits-v1.
        until("the refusal") { str(R.string.driver_arch_mismatch, "Other", other.key, device) in said }
        assertEquals("fits-v1", vm.gpuDriver.value)
        vm.deleteDriver(vm.gpuDrivers.value.first { it.id == "other-v1" })
        until("the deletion") { vm.gpuDrivers.value.size == 1 }

        // Now that a fitting driver is selected, the custom renderer is accepted and written
        // together with fps_mode.
        vm.setRenderer(Renderer.RENDERER_CUSTOM)
        vm.setting("fps_mode", 30)
        // What the engine reads: the file, read whole once the start-up writes have settled.
        until("the file") {
            // A fresh EngineSettings reads the file as the engine would, so both values must be on
            // disk, not only in memory.
            EngineSettings(paths.settings).snapshot().let { it["fps_mode"] == 30 && it["dr_renderer"] == Renderer.RENDERER_CUSTOM }
        }
    }

    @Test
    fun theGpuOfferIsAcceptedOrDeclined() {
        // A GPU name on disk before the model starts leads it to offer a profile. Accepting writes
        // dr_gpu_tier 0 and posts gpu_applied.
        File(paths.root, "gpu_name.txt").writeText("Adreno (TM) 610")
        val vm = model()
        until("the offer") { vm.gpuOffer.value != null }
        vm.acceptGpuOffer()
        until("the profile") { vm.engineSettings.value["dr_gpu_tier"] == 0 && str(R.string.gpu_applied) in said }

        // Setting the tier back to -1 on disk makes the next model offer again. Declining writes
        // -2, after which a new model makes no offer.
        EngineSettings(paths.settings).apply { load(); set("dr_gpu_tier", -1) }
        val again = model()
        until("the offer") { again.gpuOffer.value != null }
        again.declineGpuOffer()
        until("the refusal") { again.engineSettings.value["dr_gpu_tier"] == -2 }
        assertNull(model().gpuOffer.value)
    }

    @Test
    fun aFailedDriverStartGoesBackToTheSystemDriver() {
        val drivers = GpuDrivers(app, app.contentResolver)
        // The driver is imported and selected directly through GpuDrivers, bypassing the view
        // model. Its machine number is 40 whatever the device, since no fit check is made here.
        val d = drivers.importFile(TestImages.zip(tmp.newFile("d.zip"), mapOf(
            "D/libvulkan_d.so" to TestImages.elf(40),
            "D/meta.json" to """{"name":"D","driverVersion":"v1","libraryName":"libvulkan_d.so"}""".toByteArray())))!!
        drivers.select(d.id)
        // This flag file marks the last game start as failed. checkLastRun answers with the driver
        // failure dialog and clears the selection in both the model and GpuDrivers.
        File(paths.root, "gs_failed.txt").writeText("")
        val vm = model()
        vm.checkLastRun()
        until("the dialog") { vm.texFail.value != null }
        assertEquals(R.string.fail_driver_run_title, vm.texFail.value!!.title)
        assertNull(vm.gpuDriver.value)
        assertNull(drivers.selected())
    }

    @Test
    fun theLogIsExportedAndHandedToTheShareSheet() {
        val vm = model()
        vm.exportLog()
        until("the share") { shared.isNotEmpty() }
        // The export hands a Uri to the share flow and posts a message naming the exported file.
        assertTrue(said.last().contains("HiddenLeaf-log-"))
    }

    @Test
    fun themeDynamicColourShortcutAndWhatsNew() {
        val vm = model()
        until("what's new") { vm.whatsNew.value != null }
        // whatsNew pairs a version string with non-blank notes; once dismissed, it is not shown
        // again to a later model.
        assertEquals("0.2.3", vm.whatsNew.value!!.first)
        assertTrue(vm.whatsNew.value!!.second.isNotBlank())
        vm.dismissWhatsNew()
        vm.setTheme(ThemeMode.LIGHT)
        vm.setDynamicColor(true)
        // The shortcut request posts shortcut_asked, and Robolectric's ShortcutManager then lists
        // play-pinned among the pinned shortcuts.
        vm.createPlayShortcut()
        assertEquals(str(R.string.shortcut_asked), said.last())
        val pinned = app.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts
        assertEquals(listOf("play-pinned"), pinned.map { it.id })

        val next = model()
        // A new model restores the chosen theme and dynamic colour flag from storage.
        assertEquals(ThemeMode.LIGHT to true, next.uiState.value.theme to next.uiState.value.dynamicColor)
        assertNull(next.whatsNew.value)
    }
}
