/*
 * Round-trips a PS2 memory card image through SaveManager. A card built with Ps2Card is imported
 * into the saves folder, listed, exported and parsed back, and each written page of the export is
 * checked against its stored ECC bytes. A second import then checks backup rotation in
 * saves_backups.
 */
package com.calrelix.hiddenleaf.data

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class SaveManagerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val paths = GamePaths(app).also { it.ensure() }
    private val saves = SaveManager(app, paths)

    @Test
    fun cardIsImportedAndExportedAndTheNewestTenBackupsStay() {
        // 9216 seeded random bytes as the save data, so a round trip can be compared byte for
        // byte.
        val slot = Random(5).nextBytes(9216)
        val card = tmp.newFile("in.ps2").apply {
            writeBytes(Ps2Card.build(listOf(Ps2Card.Entry("BESLES-55605NARUTO5", null),
                Ps2Card.Entry("BESLES-55605NARUTO5/data01", slot), Ps2Card.Entry("BESLES-55605NARUTO5/icon.sys", ByteArray(964)))))
        }
        // One save folder is imported.
        assertEquals(1, saves.importFile(Uri.fromFile(card)))
        assertArrayEquals(slot, File(paths.saves, "BESLES-55605NARUTO5/data01").readBytes())
        assertEquals(listOf("BESLES-55605NARUTO5" to 9L), saves.saves())

        val out = tmp.newFile("out.ps2")
        saves.exportCard(Uri.fromFile(out))
        val back = Ps2Card.parse(out.readBytes()).associate { it.path to it.data }
        assertArrayEquals(slot, back["BESLES-55605NARUTO5/data01"])
        // Every written 512-byte page is followed by the ECC of each of its four 128-byte blocks.
        val image = out.readBytes()
        // Pages are 528 bytes: 512 of data, then spare bytes. The ECC for block n takes three
        // bytes at offset 512 + 3n. A page counts as written when its last byte is 0.
        for (page in 0 until image.size / 528) for (n in 0 until 4) {
            val at = page * 528
            if (image[at + 527] == 0.toByte()) assertArrayEquals(Ps2Card.ecc(image, at + n * 128), image.copyOfRange(at + 512 + n * 3, at + 515 + n * 3))
        }

        // Twelve older backups: a new import backs up the saves it replaces and keeps the newest ten.
        val backups = File(paths.root, "saves_backups").apply { mkdirs() }
        // Twelve dummy backups whose names sort from 10 to 21.
        val old = (10..21).map { File(backups, "saves-20200101-0000$it.zip").apply { writeBytes(ByteArray(22)) } }
        assertEquals(1, saves.importFile(Uri.fromFile(card)))
        val kept = saves.backupList()
        assertEquals(10, kept.size)
        // 12 old backups plus 1 new one make 13, and 10 are kept. The new backup comes first and
        // sorts after every old name. The other nine are the newest old ones, newest first, so the
        // three oldest were deleted.
        assertTrue(kept.first().name > old.last().name && kept.drop(1) == old.takeLast(9).reversed())
    }
}
