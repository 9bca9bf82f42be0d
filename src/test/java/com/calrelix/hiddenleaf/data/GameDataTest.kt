/*
 * Tests reading ISO images, the installer's refusals and importing mod discs against a base disc.
 * IsoImage is opened straight over a file channel to list, find and read entries.
 * GameDataInstaller and Mods are driven with file URIs, and they report refusals as Stop
 * exceptions whose messages are the user-facing strings. The mod test imports two discs in turn to
 * check diffing, ids and which mod stays enabled.
 */
package com.calrelix.hiddenleaf.data

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.calrelix.hiddenleaf.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class GameDataTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val paths = GamePaths(app).also { it.ensure() }

    /**
     * The image reads through the channel, and use closes it at the end.
     */
    private fun open(f: File) = IsoImage(RandomAccessFile(f, "r").channel)

    @Test
    fun isoImageListsFindsAndReadsFiles() {
        // Bytes cycle through 0 to 250, so any read from the wrong place shows up as a content
        // mismatch.
        val big = ByteArray(5000) { (it % 251).toByte() }
        val f = TestImages.iso(tmp.newFile("a.iso"), mapOf("SYSTEM.CNF" to "BOOT2".toByteArray(),
            "PRG/MAIN.BIN" to big, "DATA/SUB/X.BIN" to byteArrayOf(7)))
        open(f).use { iso ->
            assertEquals(setOf("SYSTEM.CNF", "PRG/MAIN.BIN", "DATA/SUB/X.BIN"), iso.files.map { it.path }.toSet())
            val main = iso.find("prg/main.bin;1")!!
            assertEquals(5000L, main.size)
            assertTrue(big.contentEquals(iso.read(main.offset, 5000)))
            assertEquals(7.toByte(), iso.read(iso.find("/DATA/SUB/X.BIN")!!.offset, 1)[0])
            assertNull(iso.find("MISSING"))
            assertEquals(f.length(), iso.length)
        }
        // A file of 40000 zero bytes is not a valid image, and opening it throws IOException.
        try { open(tmp.newFile("b.bin").apply { writeBytes(ByteArray(40000)) }); fail() } catch (_: IOException) {}
    }

    @Test
    fun installerRefusesWhatIsNotTheGameWithItsReason() {
        val installer = GameDataInstaller(app, paths, app.contentResolver)
        // Returns the Stop message, or null if the install went through.
        fun refusal(f: File): String? = runBlocking {
            try { installer.install(Uri.fromFile(f)) {}; null } catch (e: GameDataInstaller.Stop) { e.message }
        }
        val notIso = tmp.newFile("x.iso").apply { writeText("not a disc") }
        assertEquals(app.getString(R.string.err_not_iso), refusal(notIso))
        val noBoot = TestImages.iso(tmp.newFile("nb.iso"), mapOf("README.TXT" to "hi".toByteArray()))
        assertEquals(app.getString(R.string.err_not_ps2), refusal(noBoot))
        val other = TestImages.iso(tmp.newFile("o.iso"), TestImages.disc("SLUS_123.45"))
        // The message shows the boot file in the form the test expects, "SLUS_123.45" becoming
        // "SLUS-12345".
        assertEquals(app.getString(R.string.err_not_un5, "SLUS-12345"), refusal(other))
        // The right boot file name with other contents is still refused.
        val renamed = TestImages.iso(tmp.newFile("r.iso"), TestImages.disc("SLES_556.05"))
        // A disc with the right boot file name but contents other than expected is refused as a
        // modified base.
        assertEquals(app.getString(R.string.err_base_modified), refusal(renamed))
        // After all four refusals, nothing is installed and no image URI has been stored.
        assertEquals(InstallState.NotInstalled, installer.currentState())
        assertFalse(paths.isoUri.exists())
    }

    @Test
    fun modImageIsImportedAsUnknownModAndOneCodeModStaysOn() = runBlocking {
        val mods = Mods(app, paths, app.contentResolver)
        val baseFiles = TestImages.disc("SLES_556.05", "PRG/A.BIN" to "code", "DATA/B.BIN" to "data")
        val base = open(TestImages.iso(tmp.newFile("base.iso"), baseFiles))
        fun modIso(name: String, vararg changed: Pair<String, String>) =
            Uri.fromFile(TestImages.iso(tmp.newFile(name), baseFiles + changed.associate { (p, s) -> p to s.toByteArray() }))

        // A mod disc without a recognised identity gets the mod_unknown_name name built from the
        // boot file. It starts enabled and marked as changing code.
        val first = mods.importIso(modIso("m1.iso", "PRG/A.BIN" to "new code"), base) {}
        assertEquals(app.getString(R.string.mod_unknown_name, "SLES_556.05"), first.name)
        assertTrue(first.enabled && first.changesCode && !first.knownMod)
        // Only the file that differs from the base is kept.
        assertEquals(1, first.files)
        assertEquals(listOf("PRG/A.BIN"), File(first.dir, "disc").walkTopDown().filter { it.isFile }
            .map { it.relativeTo(File(first.dir, "disc")).path }.toList())

        val second = mods.importIso(modIso("m2.iso", "PRG/A.BIN" to "other code", "DATA/NEW.BIN" to "x"), base) {}
        assertEquals(2, second.files)
        // Importing a second code-changing mod turns the first off, so only one code mod is
        // enabled at a time.
        assertEquals(mapOf(first.id to false, second.id to true), mods.listMods().associate { it.id to it.enabled })
        // The active-mods file lists only the enabled mod's disc directory.
        assertEquals("modlib/${second.id}/disc\n", paths.activeMods.readText())

        try {
            // A disc identical to the base is refused with err_mod_is_base.
            mods.importIso(modIso("same.iso"), base) {}; fail()
        } catch (e: Mods.Stop) {
            assertEquals(app.getString(R.string.err_mod_is_base), e.message)
        }
        base.close()
    }
}
