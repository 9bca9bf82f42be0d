/*
 * Keeps a library of game mods, each a folder under the mod library holding a disc subfolder and a
 * mod.properties file, plus a state file that records pack order and which mods are on. Every
 * change rebuilds the list from disk with listMods, edits it, and hands it to writeState, which
 * rewrites the state file and then the active-mods list of enabled disc folders. Importing reads a
 * disc image through a content URI, copies only files that differ from a base image, writes
 * mod.properties and enables the new mod. Blocking work runs on Dispatchers.IO, and the copy loops
 * check for cancellation.
 */
package com.calrelix.hiddenleaf.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.engine.EngineBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Properties
import kotlin.coroutines.coroutineContext

/**
 * Holds no cached mod list; each call reads the folders and state file again, so the disk is the
 * only shared state.
 */
class Mods(
    private val context: Context,
    private val paths: GamePaths,
    private val resolver: ContentResolver,
) {
    /** One line per mod: "<on>|<id>", in pack order. */
    private val stateFile: File get() = File(paths.modLibrary, "mods.txt")

    fun listMods(): List<FileMod> {
        val dirs = paths.modLibrary.listFiles { f -> f.isDirectory } ?: emptyArray()
        val byId = dirs.associateBy { it.name }
        val state = readState()
        // Mods named in the state file keep their saved order, minus ids with no folder; folders
        // the state file lacks follow, sorted by name, so state [b, a, x] with folders a, b, c
        // gives b, a, c.
        val order = state.map { it.first }.filter { it in byId } + byId.keys.filter { id -> state.none { it.first == id } }.sorted()
        return order.map { id ->
            val dir = byId.getValue(id)
            // A missing or unreadable mod.properties is ignored, and every property below falls
            // back to its default.
            val props = Properties().also { p ->
                runCatching { File(dir, "mod.properties").inputStream().use(p::load) }
            }
            // Entries in KnownVersions.MODS take precedence over mod.properties for the fields
            // they define, and a folder absent from the state file starts disabled. File count and
            // size are measured from the disc folder only when the properties lack them.
            FileMod(
                id = id,
                name = props.getProperty("name", id),
                enabled = state.firstOrNull { it.first == id }?.second ?: false,
                files = props.getProperty("files")?.toIntOrNull()
                    ?: File(dir, "disc").countFiles(),
                bytes = props.getProperty("bytes")?.toLongOrNull()
                    ?: File(dir, "disc").sizeDeep(),
                dir = dir,
                changesCode = KnownVersions.MODS.firstOrNull { it.id == id }?.changesCode
                    ?: (props.getProperty("code") == "1"),
                knownMod = props.getProperty("known") == "1",
                pack = EngineBridge.has(
                    context,
                    EngineBridge.forCpu(EngineBridge.packOf(id)),
                ) || (KnownVersions.MODS.firstOrNull { it.id == id }?.pack
                    ?: (props.getProperty("code") != "1")),
                boot = props.getProperty("boot", ""),
                baseCode = KnownVersions.MODS.firstOrNull { it.id == id }?.baseCode ?: false,
                saveMissing = (KnownVersions.MODS.firstOrNull { it.id == id }?.cardFolder
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { folder ->
                        !ModSaves.hasGame(File(paths.saves, folder)) &&
                            !ModSaves.hasGame(File(paths.saves, ModSaves.BASE_FOLDER))
                    } ?: false),
                language = KnownVersions.MODS.firstOrNull { it.id == id }?.language ?: "",
            )
        }
    }

    private fun readState(): List<Pair<String, Boolean>> {
        if (!stateFile.exists()) return emptyList()
        return stateFile.readLines().mapNotNull { line ->
            val bar = line.indexOf('|')
            // A line needs a bar after at least one character; "1|foo" gives foo enabled, any
            // other flag such as "0" gives disabled, and lines without a flag are dropped.
            if (bar < 1) null else line.substring(bar + 1) to (line.substring(0, bar) == "1")
        }
    }

    private fun writeState(mods: List<FileMod>) {
        // The order of the list passed in becomes the new pack order.
        stateFile.writeText(mods.joinToString("\n", postfix = "\n") {
            "${if (it.enabled) 1 else 0}|${it.id}"
        })
        // The active-mods list is regenerated after every state write, so the two files stay in
        // step.
        apply(mods)
    }

    /** Writes the disc folders of the enabled mods, in order, to the active-mods list. */
    private fun apply(mods: List<FileMod>) {
        paths.activeMods.writeText(
            mods.filter { it.enabled }.joinToString("\n", postfix = "\n") { "modlib/${it.id}/disc" }
        )
    }

    /**
     * Turning on a code-changing mod switches off every other code-changing mod; turning a mod off
     * leaves the others as they are.
     */
    suspend fun setEnabled(mod: FileMod, enabled: Boolean) = withContext(Dispatchers.IO) {
        writeState(listMods().map {
            when {
                it.id == mod.id -> it.copy(enabled = enabled)
                enabled && mod.changesCode && it.changesCode -> it.copy(enabled = false)
                else -> it
            }
        })
    }

    suspend fun move(mod: FileMod, delta: Int) = withContext(Dispatchers.IO) {
        val list = listMods().toMutableList()
        val from = list.indexOfFirst { it.id == mod.id }
        // The target is clamped to the list, so a delta of -5 from index 2 moves the mod to the
        // top.
        val to = (from + delta).coerceIn(0, list.lastIndex)
        if (from < 0 || from == to) return@withContext
        list.add(to, list.removeAt(from))
        writeState(list)
    }

    suspend fun delete(mod: FileMod) = withContext(Dispatchers.IO) {
        // The folder goes first so that listMods no longer sees the mod and writeState drops it
        // from both files.
        mod.dir.deleteRecursively()
        writeState(listMods())
    }

    suspend fun importIso(
        uri: Uri,
        base: IsoImage,
        onProgress: (String) -> Unit,
    ): FileMod = withContext(Dispatchers.IO) {
        // The descriptor and the image are both closed by use blocks whether the import returns or
        // throws.
        val pfd = resolver.openFileDescriptor(uri, "r")
            ?: throw Stop(context.getString(R.string.err_open_file))
        pfd.use { d ->
            val iso = try {
                IsoImage(FileInputStream(d.fileDescriptor).channel)
            } catch (e: IOException) {
                // A stream the image reader rejects with IOException is reported as not an image
                // rather than as a raw I/O error.
                throw Stop(context.getString(R.string.err_not_iso))
            }
            iso.use { importFrom(it, base, onProgress) }
        }
    }

    private suspend fun importFrom(
        iso: IsoImage,
        base: IsoImage,
        onProgress: (String) -> Unit,
    ): FileMod {
        val boot = bootName(iso)
            ?: throw Stop(context.getString(R.string.err_not_ps2))
        val bootEntry = iso.find(boot) ?: throw Stop(context.getString(R.string.err_not_ps2))
        // identify the mod by its boot executable; the whole-image checksum only
        // flags variants of a known mod
        onProgress(context.getString(R.string.detail_checksums))
        val digest = GameDataInstaller.sha256(iso, bootEntry)
        val known = KnownVersions.modByElf(digest)
        val imgDigest = GameDataInstaller.imageSha256(iso) { pct ->
            onProgress(context.getString(R.string.detail_image_checksum, pct))
        }
        // A known mod whose whole-image digest is outside its listed digests is marked as a
        // variant; with no listed digests it never is.
        val isoModded = known != null && known.isoSha256.isNotEmpty() &&
            imgDigest !in known.isoSha256
        // Unknown mods take an id from the first 12 hex characters of the image digest, so
        // importing the same image twice reuses one folder.
        val id = known?.id ?: "mod-${imgDigest.take(12)}"

        val dest = File(paths.modLibrary, id)
        val disc = File(dest, "disc")
        // An earlier import under the same id is removed, so a re-import replaces it rather than
        // merging.
        dest.deleteRecursively()
        disc.mkdirs()

        // Total is at least 1, so the percentage never divides by zero; with total 200 and done 50
        // the progress shows 25.
        val total = iso.files.sumOf { it.size }.coerceAtLeast(1)
        var done = 0L
        // every image except this one boot executable counts as changing code;
        // a copied PRG/ file marks it as well
        var changesCode = !(digest == "20a43677397731a2a20899336d1165ace5b436906b9b89be90fb10f4558dd19d" &&
            boot.equals("SLES_556.05", true))
        val buf = ByteBuffer.allocateDirect(1 shl 20)
        // The trailing separator stops a sibling folder whose name starts with "disc" from passing
        // the prefix check below.
        val discRoot = disc.canonicalPath + File.separator
        var copied = 0
        var bytes = 0L
        try {
            for (f in iso.files) {
                // Cancellation is checked per file; its exception reaches the catch below, which
                // removes the partial folder.
                coroutineContext.ensureActive()
                // skip files that are byte-identical in the base
                val b = base.find(f.path)
                // Only entries present in the base at the same size are compared; others add their
                // full size to progress straight away.
                if (b != null && b.size == f.size) {
                    if (sameBytes(iso, f, base, b) { n ->
                            done += n
                            onProgress(
                                context.getString(
                                    R.string.detail_compare,
                                    (done * 100 / total).toInt(), f.path, ),
                            )
                        }
                    ) continue
                } else {
                    done += f.size
                }
                val out = File(disc, f.path.uppercase())
                // only entries that resolve inside the mod's disc folder are copied
                if (!out.canonicalPath.startsWith(discRoot)) continue
                out.parentFile?.mkdirs()
                GameDataInstaller.copyOut(iso, f.offset, f.size, out, buf)
                // A copy whose length differs from the entry size fails the import, naming the
                // file.
                if (out.length() != f.size) {
                    throw Stop(context.getString(R.string.err_copy_short, f.path))
                }
                copied++
                bytes += f.size
                if (f.path.uppercase().startsWith("PRG/")) {
                    changesCode = true
                }
                onProgress(context.getString(R.string.detail_compare, (done * 100 / total).toInt(), f.path))
            }
        } catch (e: Exception) {
            // Any failure, cancellation included, removes the half-written mod folder before
            // rethrowing.
            dest.deleteRecursively()
            throw e
        }
        // No differing file means the image matches the base, so nothing is kept.
        if (copied == 0) {
            dest.deleteRecursively()
            throw Stop(context.getString(R.string.err_mod_is_base))
        }
        // listMods reads back name, boot, files, bytes, code and known; files and bytes spare it
        // from walking the disc folder.
        val props = Properties().apply {
            setProperty("name", known?.name ?: context.getString(R.string.mod_unknown_name, boot))
            setProperty("boot", boot)
            setProperty("elf_sha256", digest)
            setProperty("iso_sha256", imgDigest)
            setProperty("files", copied.toString())
            setProperty("bytes", bytes.toString())
            setProperty("code", if (changesCode) "1" else "0")
            setProperty("known", if (known != null) "1" else "0")
            if (isoModded) setProperty("iso_variant", "1")
        }
        File(dest, "mod.properties").outputStream().use { props.store(it, "Hidden Leaf mod") }
        // a freshly imported mod starts enabled
        setEnabled(listMods().first { it.id == id }, true)
        // The list is read again after enabling, so the returned mod carries its enabled flag.
        return listMods().first { it.id == id }
    }

    class Stop(message: String) : Exception(message)

    /** Byte-compares two entries block by block, reporting compared bytes through
     *  onBytes. Returns true when identical. */
    private suspend fun sameBytes(
        a: IsoImage,
        fa: IsoImage.Entry,
        b: IsoImage,
        fb: IsoImage.Entry,
        onBytes: (Long) -> Unit,
    ): Boolean {
        if (fa.size != fb.size) return false
        if (fa.offset == fb.offset && a === b) return true
        val bb1 = ByteBuffer.allocate(1 shl 20)
        val bb2 = ByteBuffer.allocate(1 shl 20)
        var done = 0L
        while (done < fa.size) {
            coroutineContext.ensureActive()
            // Each step reads at most one buffer; a 2.5 MiB entry compares as 1 MiB, 1 MiB and 0.5
            // MiB.
            val n = minOf(fa.size - done, bb1.capacity().toLong()).toInt()
            bb1.clear(); bb1.limit(n)
            a.readInto(fa.offset + done, bb1)
            bb2.clear(); bb2.limit(n)
            b.readInto(fb.offset + done, bb2)
            // Flipping limits each buffer to the bytes just read, so ByteBuffer equality compares
            // only those.
            bb1.flip(); bb2.flip()
            if (bb1 != bb2) {
                // On a mismatch the unread remainder is reported too, so progress still advances
                // by the entry's full size.
                onBytes(fa.size - done)
                return false
            }
            done += n
            onBytes(n.toLong())
        }
        return true
    }

    /**
     * The boot executable named by SYSTEM.CNF (e.g. "SLES_556.05"). Returns null when
     * there's no CNF or no BOOT2 entry in it.
     */
    private fun bootName(iso: IsoImage): String? {
        val cnfEntry = iso.find("SYSTEM.CNF") ?: return null
        // At most 4096 bytes are decoded as ISO-8859-1, which maps every byte to one character.
        val cnf = String(iso.read(cnfEntry.offset, cnfEntry.size.toInt().coerceAtMost(4096)), Charsets.ISO_8859_1)
        val line = cnf.lines().firstOrNull { it.trim().startsWith("BOOT2", ignoreCase = true) }
            ?: return null
        // A line "BOOT2 = cdrom0:\SLES_556.05;1" becomes SLES_556.05: the text after '=', then
        // after the last backslash, then before ';'.
        return line.substringAfter('=').trim().substringAfterLast('\\').substringBefore(';').trim()
            .ifEmpty { null }
    }

    companion object {
        fun sha256(f: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            f.inputStream().use { ins ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            // Each byte becomes two lowercase hex digits, giving a 64-character string.
            return md.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
