/*
 * Checks a disc image the player picks and copies the files needed at boot out of it into app
 * storage. It also reports or clears what is installed. install runs in a fixed order: take a
 * lasting read grant, open the image, verify it, copy the boot files, then record the image's URI.
 * Two files on disk hold the shared state: the installed marker (counts, written last by copyBoot)
 * and the stored URI (written last by install). currentState, baseUri and openBase read them back,
 * and uninstall clears both. The static helpers stream the image through reused buffers, so large
 * images are never read whole.
 */
package com.calrelix.hiddenleaf.data

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.StatFs
import com.calrelix.hiddenleaf.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Locale
import kotlin.coroutines.coroutineContext

/**
 * Turns a backup the player selects into the files needed at boot.
 *
 * [install] checks the backup and copies the boot files out of it into the app's own storage.
 *
 * A backup is only accepted if it proves out: PS2 layout, this release's executable, its
 * overlays, and finally the checksum of the whole image. That last check reads the image
 * front to back, so it runs at install only.
 */
class GameDataInstaller(
    private val context: Context,
    private val paths: GamePaths,
    private val resolver: ContentResolver,
) {

    /** What is already set up, if anything, as recorded in the marker file. */
    fun currentState(): InstallState {
        // No marker means nothing finished installing, because copyBoot deletes it before copying
        // and rewrites it only after every file is checked.
        if (!paths.installedMarker.exists()) return InstallState.NotInstalled
        // The marker is parsed as key=value lines. A missing or non-numeric files= or bytes= line
        // falls back to 0 instead of failing.
        val values = paths.installedMarker.readText().lines()
        return InstallState.Installed(
            files = values.firstOrNull { it.startsWith("files=") }
                ?.substringAfter('=')?.toIntOrNull() ?: 0,
            bytes = values.firstOrNull { it.startsWith("bytes=") }
                ?.substringAfter('=')?.toLongOrNull() ?: 0L,
            false,
        )
    }

    /** Where this install was set up from, or null if we no longer know. */
    fun baseUri(): Uri? {
        // A missing or unreadable URI file makes readText throw, which gives null. trim drops any
        // trailing newline before parsing.
        val stored = runCatching { paths.isoUri.readText().trim() }.getOrNull() ?: return null
        return runCatching { Uri.parse(stored) }.getOrNull()
    }

    /**
     * A fresh read-only handle on the base image each call, or null if it cannot be opened.
     */
    fun openBase(): ParcelFileDescriptor? {
        val uri = baseUri() ?: return null
        // Depends on the persistable grant taken in install, so the image can be reopened after
        // the app restarts. A revoked grant or a moved document gives null.
        return runCatching { resolver.openFileDescriptor(uri, "r") }.getOrNull()
    }

    /**
     * Install from [uri].
     *
     * @param report progress updates; called from the IO dispatcher.
     * @throws Stop with a message fit to show the player.
     */
    suspend fun install(
        uri: Uri,
        report: (InstallState.Working) -> Unit,
    ): InstallState.Installed = withContext(Dispatchers.IO) {
        try {
            // Without a lasting grant, openBase could not reopen this URI later. The platform
            // throws SecurityException when the picked document cannot be persisted.
            resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: SecurityException) {
            throw Stop(context.getString(R.string.err_permission))
        }

        // A document moved or deleted after it was picked makes the platform throw rather than
        // give null; both end in the same Stop.
        val pfd = try { resolver.openFileDescriptor(uri, "r") } catch (e: FileNotFoundException) { null }
            ?: throw Stop(context.getString(R.string.err_open_file))
        pfd.use {
            val iso = try {
                // A failure to read the image as ISO 9660 is reported to the player as "not a disc
                // image" rather than as a raw I/O error.
                IsoImage(FileInputStream(it.fileDescriptor).channel)
            } catch (e: IOException) {
                throw Stop(context.getString(R.string.err_not_iso))
            }
            // use closes the image, and the outer use closes the descriptor, even when verify or
            // copyBoot throws Stop.
            iso.use { image ->
                report(InstallState.Working(context.getString(R.string.step_checking), 0f,
                    context.getString(R.string.detail_finding)))
                // Verification runs before copyBoot deletes anything, so a rejected image leaves
                // the earlier install untouched.
                verify(image, report)
                val installed = copyBoot(image, report)
                // Only once everything proved out. A failed attempt never rewrites the
                // record, and the old grant stays until the new install is done.
                val old = baseUri()
                // The old grant is released only when it differs from the new URI. Releasing the
                // same URI would drop the grant just taken. runCatching covers a grant that is
                // already gone.
                if (old != null && old != uri) {
                    runCatching {
                        resolver.releasePersistableUriPermission(old, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                }
                paths.isoUri.writeText(uri.toString())
                installed
            }
        }
    }

    // ── verification ──────────────────────────────────────────────────────────

    /** Elf name out of a PS2 SYSTEM.CNF: `BOOT2 = cdrom0:\SLES_556.05;1` → `SLES_556.05`. */
    private fun bootName(iso: IsoImage): String? {
        val cnf = iso.find("SYSTEM.CNF") ?: return null
        val read = iso.read(cnf.offset, cnf.size.toInt().coerceAtMost(4096))
        val line = String(read, Charsets.ISO_8859_1).lines()
            .firstOrNull { it.trim().startsWith("BOOT2", ignoreCase = true) }
            ?: return null
        return line.substringAfter('=').trim()
            .substringAfterLast('\\')
            .substringBefore(';')
            .trim()
            .takeIf { it.isNotEmpty() }
    }

    private suspend fun verify(iso: IsoImage, report: (InstallState.Working) -> Unit) {
        // Both a missing BOOT2 line and a boot file that is not in the image count as "not a PS2
        // disc".
        val bootName = bootName(iso) ?: throw Stop(context.getString(R.string.err_not_ps2))
        val boot = iso.find(bootName) ?: throw Stop(context.getString(R.string.err_not_ps2))

        report(InstallState.Working(context.getString(R.string.step_checking), 0.05f,
            context.getString(R.string.detail_checksums)))
        // Lets a cancelled install stop before the first hash is read.
        coroutineContext.ensureActive()

        val bootSum = sha256(iso, boot)
        // The known-mod check runs before the name check, so a recognised modded executable gets
        // its own message naming the mod.
        KnownVersions.modByElf(bootSum)?.let { throw Stop(context.getString(R.string.err_is_mod, it.name)) }
        if (!bootName.equals("SLES_556.05", ignoreCase = true)) {
            // The name is reshaped for display, for example SLES_556.05 becomes SLES-55605.
            throw Stop(context.getString(R.string.err_not_un5, bootName.replace('_', '-').replace(".", "")))
        }
        if (bootSum != "20a43677397731a2a20899336d1165ace5b436906b9b89be90fb10f4558dd19d") {
            throw Stop(context.getString(R.string.err_base_modified))
        }

        // Every known overlay must hash to its expected value.
        KnownVersions.BASE_OVERLAYS.entries.forEachIndexed { i, (name, expected) ->
            coroutineContext.ensureActive()
            val entry = iso.find(name) ?: throw Stop(context.getString(R.string.err_missing_file, name))
            if (sha256(iso, entry) != expected) throw Stop(context.getString(R.string.err_base_modified))
            // Overlay progress fills the band from 0.05 to 0.15. With 4 overlays, the first
            // finished one reports 0.05 + 0.10 × 1/4 = 0.075.
            report(InstallState.Working(context.getString(R.string.step_checking),
                0.05f + 0.10f * (i + 1) / KnownVersions.BASE_OVERLAYS.size, name))
        }

        // Finally the whole image must match the known dump.
        val imageSum = imageSha256(iso) { pct ->
            report(InstallState.Working(context.getString(R.string.step_checking),
                0.15f + 0.85f * pct / 100, context.getString(R.string.detail_image_checksum, pct)))
        }
        if (imageSum != "2e1b9a885f4e94e6b8c4204f139c53abd568fe49d6521d4d8921fe9460c07bff") {
            throw Stop(context.getString(R.string.err_base_not_redump, imageSum,
                "2e1b9a885f4e94e6b8c4204f139c53abd568fe49d6521d4d8921fe9460c07bff"))
        }
    }

    // ── extraction ────────────────────────────────────────────────────────────

    private suspend fun copyBoot(
        iso: IsoImage,
        report: (InstallState.Working) -> Unit,
    ): InstallState.Installed {
        val files = iso.files.filter { isBootFile(it) }
        val totalBytes = files.sumOf { it.size }

        // Room for the files plus 64 MiB of headroom.
        val needed = totalBytes + (64L shl 20)
        // The free space is measured on the filesystem that holds paths.root. 64 shl 20 is
        // 67,108,864 bytes, so 500 MiB of files needs 564 MiB free.
        val free = StatFs(paths.root.path).availableBytes
        if (free < needed) {
            throw Stop(context.getString(R.string.err_space, formatBytes(totalBytes), formatBytes(free)))
        }

        // Start clean.
        paths.installedMarker.delete()
        // The marker is deleted before the old files, so an interrupted copy reads as NotInstalled
        // and never as a half-replaced install.
        paths.boot.deleteRecursively()
        paths.boot.mkdirs()

        // One buffer for the whole install.
        val buffer = ByteBuffer.allocateDirect(1 shl 20)
        var done = 0L
        files.forEachIndexed { n, entry ->
            coroutineContext.ensureActive()
            // Paths are uppercased, matching the uppercase comparison in isBootFile.
            val target = File(paths.boot, entry.path.uppercase(Locale.ROOT))
            target.parentFile?.mkdirs()
            copyOut(iso, entry.offset, entry.size, target, buffer)
            // Comparing the on-disk length with the entry size catches a copy that wrote fewer
            // bytes than the image lists.
            if (target.length() != entry.size) throw Stop(context.getString(R.string.err_copy_short, entry.path))
            done += entry.size
            // Example: 300 of 1000 bytes done gives 30. Zero total bytes reports 100, and
            // coerceAtLeast(1) keeps the float fraction from dividing by zero.
            val percent = if (totalBytes > 0) (100 * done / totalBytes).toInt() else 100
            report(InstallState.Working(context.getString(R.string.step_extracting),
                done.toFloat() / totalBytes.coerceAtLeast(1), context.getString(R.string.detail_extract, percent, n + 1)))
        }

        // The marker is written last, so a copy that died partway can never be mistaken for
        // a finished one.
        paths.installedMarker.writeText(
            "version=SLES-55605\nfiles=${files.size}\nbytes=$totalBytes\nlayout=recomp\n",
        )
        return InstallState.Installed(files.size, totalBytes)
    }

    /** Forget the game. The copied files go with it. */
    fun uninstall() {
        // The grant is released before isoUri is deleted. Deleting the file first would leave no
        // way to find the URI to release.
        baseUri()?.let {
            runCatching { resolver.releasePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
        paths.installedMarker.delete()
        paths.isoUri.delete()
        paths.boot.deleteRecursively()
    }

    /**
     * The message is always a localised string meant for the player, and the caller shows it
     * as-is.
     */
    class Stop(message: String) : Exception(message)

    companion object {
        /** Whether an image entry is copied out at install. */
        fun isBootFile(e: IsoImage.Entry): Boolean {
            val p = e.path.uppercase(Locale.ROOT)
            // && binds tighter than ||, so the .BIN and 2 MiB (2 shl 20) limits apply only to
            // DATA/. SYSTEM.CNF, PRG/, MODULES/ and executable-style names are taken at any size.
            return p == "SYSTEM.CNF" ||
                p.matches(Regex("""^S[LC][A-Z]{2}_\d{3}\.\d{2}$""")) ||
                p.startsWith("PRG/") ||
                p.startsWith("MODULES/") ||
                p.startsWith("DATA/") && p.endsWith(".BIN") && e.size <= (2L shl 20)
        }

        /** Streams through a reused buffer. Never touches gigabytes at once. */
        suspend fun sha256(iso: IsoImage, e: IsoImage.Entry): String {
            val md = MessageDigest.getInstance("SHA-256")
            val buf = ByteBuffer.allocate(1 shl 20)
            var offset = e.offset
            var remaining = e.size
            while (remaining > 0) {
                coroutineContext.ensureActive()
                buf.clear()
                // Chunks are at most 1 MiB, so a 2.5 MiB entry is hashed as reads of 1, 1 and 0.5
                // MiB. A zero-size entry hashes the empty input.
                buf.limit(minOf(remaining, buf.capacity().toLong()).toInt())
                iso.readInto(offset, buf)
                // buf.limit() is taken as the byte count, so readInto must fill the buffer up to
                // its limit.
                md.update(buf.array(), 0, buf.limit())
                offset += buf.limit()
                remaining -= buf.limit()
            }
            // Lowercase hex, two digits per byte.
            return md.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * The whole image, front to back, reporting whole percents as they change.
         */
        suspend fun imageSha256(iso: IsoImage, progress: (Int) -> Unit): String {
            val md = MessageDigest.getInstance("SHA-256")
            val buf = ByteBuffer.allocate(4 shl 20)
            val total = iso.length
            var offset = 0L
            // -1 makes sure the first computed percent is always reported. After that, progress is
            // called only on change, at most 101 times.
            var lastPct = -1
            while (offset < total) {
                coroutineContext.ensureActive()
                buf.clear()
                buf.limit(minOf(total - offset, buf.capacity().toLong()).toInt())
                iso.readInto(offset, buf)
                md.update(buf.array(), 0, buf.limit())
                offset += buf.limit()
                // Example: 4 MiB read out of 40 MiB gives 10. The product is a Long, so a
                // multi-gigabyte image does not overflow.
                val pct = (100 * offset / total).toInt()
                if (pct != lastPct) { lastPct = pct; progress(pct) }
            }
            return md.digest().joinToString("") { "%02x".format(it) }
        }

        suspend fun copyOut(
            iso: IsoImage,
            offset: Long,
            size: Long,
            out: File,
            buf: ByteBuffer,
            onBytes: (Long) -> Unit = {},
        ) {
            // FileOutputStream truncates any existing target, so a re-copy never leaves stale
            // trailing bytes.
            FileOutputStream(out).channel.use { dst ->
                var o = offset
                var remaining = size
                while (remaining > 0) {
                    coroutineContext.ensureActive()
                    buf.clear()
                    buf.limit(minOf(remaining, buf.capacity().toLong()).toInt())
                    iso.readInto(o, buf)
                    // flip sets the limit to what readInto filled and rewinds to 0, so n is the
                    // number of bytes actually read in this chunk.
                    buf.flip()
                    val n = buf.limit()
                    // A channel write may take only part of the buffer, so writing repeats until
                    // the buffer is empty.
                    while (buf.hasRemaining()) dst.write(buf)
                    o += n
                    remaining -= n
                    // copyBoot leaves onBytes at its no-op default and tracks progress per file
                    // instead.
                    onBytes(n.toLong())
                }
            }
        }

    }
}
