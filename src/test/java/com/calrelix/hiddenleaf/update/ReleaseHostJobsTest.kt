/*
 * End-to-end tests of the app's network jobs (update check and install, GPU driver listing and
 * install, texture catalogue and character art) run against a local ReleaseHost that serves files
 * laid out under the temporary folder by host name and path. start() points the JVM's https proxy
 * at the host's port, and stop() puts the earlier proxy settings back after each test. await idles
 * the main looper in a loop and polls until a condition gives a value. said() collects the view
 * model's messages in order so tests can pick the first or second. ShadowMappedApkSource lets the
 * framework's APK signature check read the signed test APKs.
 */
package com.calrelix.hiddenleaf.update

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.android.apksig.ApkSigner
import com.calrelix.hiddenleaf.AppViewModel
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.data.CatalogState
import com.calrelix.hiddenleaf.data.DriverSource
import com.calrelix.hiddenleaf.data.OnlineAdvanced
import com.calrelix.hiddenleaf.data.TestImages
import com.calrelix.hiddenleaf.data.UpdateState
import com.calrelix.hiddenleaf.shell.shown
import com.calrelix.hiddenleaf.ui.screens.DriversScreen
import com.calrelix.hiddenleaf.ui.screens.TexturesScreen
import com.calrelix.hiddenleaf.ui.screens.UpdateDialog
import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.res.android.ApkAssetsCache
import releasehost.ReleaseHost

/**
 * The update, driver and texture jobs against the stand-in release host, which the JVM reaches as
 * its https proxy; the app's https URLs stay as they are.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMappedApkSource::class])
class ReleaseHostJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val compose = createComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Keystore handed to ReleaseHost and also used by apk() to sign the test APKs with its "host"
     * entry.
     */
    private val keys = File("target/stand-in/host.p12")
    private val pw = "standin".toCharArray()
    private lateinit var host: ReleaseHost
    /**
     * Unconfined: the collectors launched by said() start at once in the calling thread and resume
     * on whichever thread emits; stop() cancels the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    /**
     * Captured when the test instance is built, before start() changes the properties, so stop()
     * can restore the old values or clear the ones that were unset.
     */
    private val proxy = listOf("https.proxyHost", "https.proxyPort").associateWith { System.getProperty(it) }

    @Before fun start() {
        // Each test gets a new host over tmp.root, where release() and file() lay out the files it
        // answers with.
        host = ReleaseHost(tmp.root, keys, pw)
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", host.port().toString())
    }

    @After fun stop() {
        scope.cancel()
        host.close()
        proxy.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
    }

    /** A release folder of the stand-in, with its assets. */
    private fun release(repo: String, tag: String, date: String, body: String, vararg assets: Pair<String, ByteArray>) {
        // The layout is <root>/github.com/<repo>/releases/<tag>/, wiped first so a second call
        // with the same tag replaces the release.
        val dir = File(tmp.root, "github.com/$repo/releases/$tag").apply { deleteRecursively(); mkdirs() }
        File(dir, ".release").writer().use {
            // Release metadata goes in a .release Properties file: the date gets a fixed 10:00 UTC
            // time and body holds the release notes.
            java.util.Properties().apply { put("date", "${date}T10:00:00Z"); put("body", body) }.store(it, null)
        }
        for ((name, bytes) in assets) File(dir, name).writeBytes(bytes)
    }

    private fun file(path: String, text: String) =
        File(tmp.root, path).apply { parentFile!!.mkdirs() }.writeText(text)

    /** An APK made with aapt from a manifest with [pkg] and [code], signed (v2) with the stand-in's key. */
    private fun apk(pkg: String, code: Int): ByteArray {
        val d = tmp.newFolder()
        val manifest = File(d, "AndroidManifest.xml")
        manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" """ +
            """package="$pkg" android:versionCode="$code" android:versionName="x"/>""")
        val raw = File(d, "raw.apk")
        // aapt builds an APK holding only the manifest, linked against the framework jar under
        // target/; the aapt binary is looked up on the PATH.
        val p = ProcessBuilder("aapt", "package", "-M", manifest.path, "-F", raw.path,
            "-I", "target/framework/framework.jar").redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        // A non-zero exit fails the test, with aapt's combined output as the message.
        assertEquals(out, 0, p.waitFor())
        val ks = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, pw) } }
        val signer = ApkSigner.SignerConfig.Builder("host", ks.getKey("host", pw) as PrivateKey,
            listOf(ks.getCertificate("host") as X509Certificate)).build()
        val signed = File(d, "signed.apk")
        // Signs with the v2 scheme only; v1 and v3 are turned off.
        ApkSigner.Builder(listOf(signer)).setInputApk(raw).setOutputApk(signed).setMinSdkVersion(26)
            .setV1SigningEnabled(false).setV3SigningEnabled(false).build().sign()
        return signed.readBytes()
    }

    /** Runs the main looper until [f] gives a value. */
    private fun <T : Any> await(f: () -> T?): T {
        // The 30 s limit is wall-clock time, not looper time. Each round idles the main looper so
        // posted work runs, then sleeps 20 ms to give the job's other threads time.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            f()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun said(vm: AppViewModel): MutableList<String> =
        Collections.synchronizedList(mutableListOf<String>()).also { l -> scope.launch { vm.messages.collect { l += it } } }

    private fun str(id: Int, vararg a: Any) = app.getString(id, *a)

    /** Presses the dialog's button with this text. */
    private fun press(id: Int) = compose.shown(str(id)).performClick()

    /**
     * Waits until the update state is Available and returns its info.
     */
    private fun offer(vm: AppViewModel) = await { (vm.update.value as? UpdateState.Available)?.info }

    private val repo = "example-dev/HiddenLeaf"

    @Test @Config(qualifiers = "es")
    fun updateCheckOffersOnlyANewerRelease() {
        // The body has one heading per language; under the "es" qualifier the app takes the text
        // under the Español heading.
        val body = "## English\nfaster\n## Español\nmás rápido"
        release(repo, "android-v0.2.3", "2026-01-01", "", "HiddenLeaf.apk" to ByteArray(10))
        release(repo, "android-v0.2.4", "2026-02-01", body, "HiddenLeaf-0.2.4.apk" to ByteArray(10))
        val vm = AppViewModel(app)
        val said = said(vm)
        // The start-up check: the higher release, notes from its body in the app's language.
        var info = offer(vm)
        assertEquals("0.2.4", info.version)
        assertEquals("más rápido", info.notes)
        // The download URL is built from the tag and the asset's own file name.
        assertEquals("https://github.com/$repo/releases/download/android-v0.2.4/HiddenLeaf-0.2.4.apk", info.apkUrl)

        // The API refuses: the atom feed and the release's asset page give the same release; the
        // notes come from the translated changelog at the tag.
        host.apiLimit = 0
        // Only the lines under the 0.2.4 heading become the notes, not the 0.2.3 section that
        // follows.
        file("raw.githubusercontent.com/$repo/android-v0.2.4/CHANGELOG.es.md", "# Cambios\n## 0.2.4\n- nuevo\n## 0.2.3\n- viejo\n")
        // Moves the state off Available so that offer() waits for the new check's result instead
        // of returning the old info at once.
        vm.dismissUpdate()
        vm.checkForUpdate(false)
        info = offer(vm)
        assertEquals("0.2.4" to "- nuevo", info.version to info.notes)
        // Log lines read host, path and status; this one shows that the fallback really fetched
        // the atom feed.
        assertTrue(host.log().any { it.startsWith("github.com /$repo/releases.atom 200") })

        // Only the running version is released: nothing is offered, and a manual check says so.
        File(tmp.root, "github.com/$repo/releases/android-v0.2.4").deleteRecursively()
        host.apiLimit = -1
        vm.dismissUpdate()
        vm.checkForUpdate(true)
        // The first message since said() was attached; the automatic checks before it posted none.
        assertEquals(str(R.string.update_none), await { said.firstOrNull() })
        assertEquals(UpdateState.Idle, vm.update.value)

        // The host can't be reached: a manual check says it failed.
        host.close()
        vm.checkForUpdate(true)
        assertEquals(str(R.string.update_check_failed), await { said.getOrNull(1) })
    }

    @Test fun updateDownloadIsCheckedThenInstalled() {
        // attempt() rewrites this file for each case, while the release itself stays the same.
        val asset = File(tmp.root, "github.com/$repo/releases/android-v0.2.4/HiddenLeaf-0.2.4.apk")
        release(repo, "android-v0.2.4", "2026-02-01", "", asset.name to ByteArray(0))
        val vm = AppViewModel(app)
        // The dialog is composed so that press() can click its buttons.
        compose.setContent { UpdateDialog(vm) }
        val pm = shadowOf(app.packageManager)
        fun attempt(bytes: ByteArray) {
            // Robolectric keeps each APK it has parsed by its path for the JVM's life, and the
            // update always lands at the same path.
            @Suppress("UNCHECKED_CAST")
            (ApkAssetsCache::class.java.getDeclaredField("cachedApkAssetsPtrs").apply { isAccessible = true }
                .get(null) as HashMap<ApkAssetsCache.Key, Long>).keys.removeIf { it.path().endsWith("HiddenLeaf-update.apk") }
            // Overwrites the file the host serves for 0.2.4, so each round offers the same version
            // with new content.
            asset.writeBytes(bytes)
            vm.dismissUpdate()
            vm.checkForUpdate(false)
            offer(vm)
            press(R.string.update_now)
        }

        // An older build, another app and a broken file are each refused with their reason.
        for ((bytes, why) in listOf(
            apk(app.packageName, 20300) to str(R.string.update_older_apk, "0.2.3"),
            apk("com.example.other", 20400) to str(R.string.update_bad_apk),
            "not an apk".toByteArray() to str(R.string.update_bad_apk),
        )) {
            // Clears the previous failure so the await below sees this case's reason, not the last
            // one; update failures are reported through texFail.
            vm.dismissTexFail()
            attempt(bytes)
            // Each reason comes wrapped in update_failed, and the state returns to Idle so the
            // next case starts clean.
            assertEquals(str(R.string.update_failed, why), await { vm.texFail.value }.reason)
            assertEquals(UpdateState.Idle, vm.update.value)
        }
        // None of the refused files started an activity, so nothing reached the installer.
        assertNull(shadowOf(app).nextStartedActivity)

        // A newer build of this app goes to the system installer through the FileProvider.
        val good = apk(app.packageName, 20400)
        // With the install permission granted, the flow goes straight to the installer intent.
        pm.setCanRequestPackageInstalls(true)
        attempt(good)
        val install = await { shadowOf(app).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is copied to cacheDir/updates/HiddenLeaf-update.apk and shared as a content URI
        // of the app's FileProvider with read permission granted, so the installer can open a file
        // in the app's private cache.
        assertEquals("content://com.calrelix.hiddenleaf.fileprovider/updates/HiddenLeaf-update.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(good.contentEquals(File(app.cacheDir, "updates/HiddenLeaf-update.apk").readBytes()))
        // After handing off to the installer, the job returns to Idle.
        await { vm.update.value.takeIf { it == UpdateState.Idle } }

        // Without the install permission the dialog asks for it and opens the setting; on return
        // the update installs once the permission is given.
        pm.setCanRequestPackageInstalls(false)
        attempt(good)
        // NeedPermission is the state in which the dialog shows the permission text and its open
        // button.
        await { vm.update.value as? UpdateState.NeedPermission }
        compose.shown(str(R.string.update_permission_text))
        press(R.string.update_permission_open)
        // The settings intent targets this package's entry on the unknown-sources screen.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:${app.packageName}", settings.action to settings.dataString)
        // Resuming while the permission is still missing starts nothing; the second resume, after
        // it is granted, launches the installer and leaves the state Idle.
        vm.resumeUpdate()
        assertNull(shadowOf(app).nextStartedActivity)
        pm.setCanRequestPackageInstalls(true)
        vm.resumeUpdate()
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        assertEquals(UpdateState.Idle, vm.update.value)
    }

    @Test fun cancelStopsTheUpdateDownload() {
        // 4 MiB at 256 KiB/s takes about 16 s, long enough to press cancel in the middle of the
        // transfer.
        val size = 4 shl 20
        release(repo, "android-v0.2.4", "2026-02-01", "", "HiddenLeaf.apk" to ByteArray(size))
        host.bytesPerSecond = 256 * 1024
        val vm = AppViewModel(app)
        compose.setContent { UpdateDialog(vm) }
        offer(vm)
        press(R.string.update_now)
        // Waits for bytes to arrive so the cancel hits a running download, not one that has yet to
        // start.
        await { (vm.update.value as? UpdateState.Downloading)?.takeIf { it.done > 0 } }
        press(R.string.cancel)
        // The transfer ends short of the file; the job ends Idle, with nothing installed.
        val line = await { host.log().firstOrNull { it.contains("/releases/download/") } }
        // The download log line ends in sent/total bytes; reading size/size would mean the whole
        // file went out despite the cancel.
        assertTrue(line, !line.endsWith(" $size/$size"))
        await { vm.update.value.takeIf { it == UpdateState.Idle } }
        // The short pause checks that no late step of the cancelled job moves the state off Idle
        // or starts the installer.
        Thread.sleep(300)
        assertEquals(UpdateState.Idle, vm.update.value)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun driversPageListsReleasesFromApiOrAtomAndInstallsOne() {
        val src = DriverSource.ARMSX2_TURNIP   // the page's first source when the GPU is not known
        val meta = """{"name":"Turnip","driverVersion":"25.1","libraryName":"libvulkan_freedreno.so"}"""
        // A driver pack is a zip whose meta.json names the driver and its library file; both
        // releases carry this same pack, under a .zip and an .adpkg name.
        val pack = TestImages.zip(mapOf("meta.json" to meta.toByteArray(), "libvulkan_freedreno.so" to ByteArray(64)))
        // notes.txt is not a driver pack, and the first assert shows it is left out of the list.
        release(src.repo, "v25.1", "2026-03-01", "", "turnip-v25.1.zip" to pack, "notes.txt" to ByteArray(3))
        release(src.repo, "v25.0", "2026-02-01", "", "turnip-v25.0.adpkg" to pack)
        val vm = AppViewModel(app)
        val said = said(vm)
        compose.setContent { DriversScreen({}, vm) }
        fun loaded() = await { vm.driverLists.value[src] as? AppViewModel.DriverList.Loaded }.releases

        val api = loaded()
        assertEquals(listOf("v25.1" to listOf("turnip-v25.1.zip"), "v25.0" to listOf("turnip-v25.0.adpkg")),
            api.map { r -> r.tag to r.assets.map { it.name } })
        // The row title joins tag and date with a middle dot.
        compose.shown("v25.1 · 2026-03-01")
        compose.onNodeWithText("turnip-v25.0.adpkg").assertExists()

        // The API refuses: Refresh lists the same releases from the atom feed and the asset pages.
        host.apiLimit = 0
        compose.onNodeWithContentDescription(str(R.string.drivers_refresh)).performScrollTo().performClick()
        val atom = loaded()
        assertTrue(host.log().any { it.startsWith("github.com /${src.repo}/releases.atom 200") })
        // The atom listing must match the API one in tags, dates and asset URLs; asset names are
        // not compared here.
        assertEquals(api.map { it.tag to it.date to it.assets.map { a -> a.url } },
            atom.map { it.tag to it.date to it.assets.map { a -> a.url } })

        // Install on the newest asset: downloaded, imported and selected.
        compose.onAllNodesWithText(str(R.string.drivers_install))[0].performScrollTo().performClick()
        assertEquals(str(R.string.driver_imported, "Turnip"), await { said.firstOrNull() })
        val id = await { vm.gpuDriver.value }
        // Exactly one driver is installed, and it is the selected one.
        assertEquals(listOf(id), vm.gpuDrivers.value.map { it.id })
    }

    @Test fun textureCataloguePackInstallsAndPlainHttpIsRefused() {
        // The pack holds two texture files, matching the count of 2 expected in the install
        // message.
        val tex = TestImages.zip(mapOf("textures/0a1b2c3d-4e5f6a7b.png" to ByteArray(16), "textures/9f8e7d6c-5b4a3f2e.dds" to ByteArray(16)))
        release(repo, "textures", "2026-01-05", "", "HD-UI.zip" to tex)
        // The catalogue is a JSON array served from the repo's main branch; size is the pack's
        // byte count, which the Loaded list reports back as a Long.
        file("raw.githubusercontent.com/$repo/main/textures/catalog.json",
            """[{"name":"HD UI","description":"Sharper menus","url":"https://github.com/$repo/releases/download/textures/HD-UI.zip","size":${tex.size}}]""")
        val vm = AppViewModel(app)
        val said = said(vm)
        // The page loads the catalogue when it opens.
        compose.setContent { TexturesScreen({}, vm) }
        val packs = await { (vm.catalog.value as? CatalogState.Loaded)?.packs }
        assertEquals(listOf("HD UI" to tex.size.toLong()), packs.map { it.name to it.size })
        compose.shown("Sharper menus")

        compose.onNodeWithText(str(R.string.tex_dl_get)).performScrollTo().performClick()
        assertEquals(str(R.string.msg_pack_installed, "HD UI", 2), await { said.firstOrNull() })
        assertEquals(listOf("HD UI" to 2), vm.texturePacks.value.map { it.name to it.textures })

        // A link that is not https is refused.
        compose.onNodeWithText(str(R.string.tex_dl_link_hint)).performScrollTo()
            .performTextInput("http://github.com/$repo/releases/download/textures/HD-UI.zip")
        // The same release URL with http instead of https must be refused with err_https_only, the
        // second message after the install one.
        compose.onNodeWithText(str(R.string.tex_dl_button)).performScrollTo().performClick()
        assertEquals(str(R.string.err_https_only), await { said.getOrNull(1) })
    }

    @Test fun characterArtComesFromTheImageHost() {
        // 2048 bytes of a counting pattern, so the saved file can be compared byte for byte.
        val art = ByteArray(2048) { it.toByte() }
        File(tmp.root, "cdn.myanimelist.net/images/characters/2/284121.jpg").apply { parentFile!!.mkdirs() }.writeBytes(art)
        // The call returns the saved file, whose bytes must equal what the host served; a null
        // result fails at the !! below.
        val saved = runBlocking { OnlineAdvanced.fetchCharacterArt(app, "naruto") }
        assertTrue(art.contentEquals(saved!!.readBytes()))
    }
}
