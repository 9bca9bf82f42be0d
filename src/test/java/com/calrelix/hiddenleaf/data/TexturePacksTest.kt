/*
 * Imports texture pack zips through TexturePacks and follows one pack through disable, enable and
 * delete. Zips without textures and non-zip files must be refused with the user-facing messages. A
 * refusal arrives as an IllegalArgumentException whose message is that text.
 */
package com.calrelix.hiddenleaf.data

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.calrelix.hiddenleaf.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TexturePacksTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val paths = GamePaths(app).also { it.ensure() }
    private val packs = TexturePacks(app, paths, app.contentResolver)

    private fun refusal(f: File): String? = runBlocking {
        // Null when the import succeeds, otherwise the message of the IllegalArgumentException it
        // threw. Any other exception fails the test.
        try { packs.import(Uri.fromFile(f)) {}; null } catch (e: IllegalArgumentException) { e.message }
    }

    @Test
    fun packIsImportedDisabledEnabledAndDeleted() = runBlocking {
        val zip = TestImages.zip(tmp.newFile("HD Pack.zip"), mapOf(
            "hd/1-203.dds" to ByteArray(100), "hd/sub/1-0-1.png" to ByteArray(50), "readme.txt" to ByteArray(10)))
        val pack = packs.import(Uri.fromFile(zip)) {}
        // The name comes from the zip's file name. The count is 2, the .dds and the .png, while
        // the size 160 is 100 + 50 + 10, every byte including readme.txt.
        assertEquals(TexturePack("HD Pack", true, 2, 160, File(paths.textures, "HD Pack")), pack)
        assertTrue(File(paths.textures, "HD Pack/hd/sub/1-0-1.png").isFile)

        packs.setEnabled(pack, false)
        val off = packs.list().single()
        // Disabling moves the pack's folder from textures to texturesOff.
        assertEquals(File(paths.texturesOff, "HD Pack") to false, off.dir to off.enabled)
        packs.setEnabled(off, true)
        val on = packs.list().single()
        assertTrue(on.enabled && File(on.dir, "hd/1-203.dds").isFile)
        packs.delete(on)
        assertEquals(emptyList<TexturePack>(), packs.list())
        assertFalse(File(paths.textures, "HD Pack").exists())
    }

    @Test
    fun zipWithoutTexturesAndOtherFilesAreRefused() {
        val noTextures = TestImages.zip(tmp.newFile("x.zip"), mapOf("a/cover.png" to ByteArray(5), "b.txt" to ByteArray(1)))
        // A .png alone does not make a pack. cover.png is refused and named among the files seen.
        assertEquals(app.getString(R.string.err_no_textures) + " " + app.getString(R.string.err_no_textures_seen, "cover.png"),
            refusal(noTextures))
        assertEquals(app.getString(R.string.err_zip_only), refusal(tmp.newFile("y.zip").apply { writeText("text") }))
        // Neither refusal added a pack.
        assertEquals(emptyList<TexturePack>(), packs.list())
        // Nothing is left half-extracted.
        assertEquals(0, File(paths.root, ".import").countFiles())
    }
}
