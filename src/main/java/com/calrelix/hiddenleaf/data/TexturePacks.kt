package com.calrelix.hiddenleaf.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Log
import com.calrelix.hiddenleaf.R
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.concurrent.CancellationException
import java.util.zip.ZipException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Texture packs are directories: enabled packs live in [GamePaths.textures],
 * disabled ones in [GamePaths.texturesOff]. Imports are extracted into
 * `.import` first and only become visible on the final move into the
 * enabled folder.
 */
class TexturePacks(
    private val context: Context,
    private val paths: GamePaths,
    private val resolver: ContentResolver,
) {

    /** Enabled and disabled packs together, sorted by name. */
    fun list(): List<TexturePack> {
        fun scan(root: File, enabled: Boolean): List<TexturePack> =
            root.listFiles { f -> f.isDirectory }.orEmpty().map { dir ->
                var textures = 0
                var bytes = 0L
                // Files in subfolders count too, so nested packs still report their textures and
                // size.
                for (f in dir.walkTopDown()) if (f.isFile) {
                    bytes += f.length()
                    if (isReplacement(f.name)) textures++
                }
                TexturePack(dir.name, enabled, textures, bytes, dir)
            }

        return (scan(paths.textures, true) + scan(paths.texturesOff, false))
            .sortedBy { it.name.lowercase() }
    }

    /** Imports the zip behind [uri]; anything that is not a zip is rejected. */
    suspend fun `import`(uri: Uri, onProgress: (String) -> Unit): TexturePack = withContext(Dispatchers.IO) {
        val name = displayName(resolver, uri)
        // Check the zip signature ("PK") before extracting.
        val isZip = resolver.openInputStream(uri)?.use { it.read() == 0x50 && it.read() == 0x4B }
            ?: throw IllegalStateException(context.getString(R.string.err_open_file))
        // An empty file reads -1 and is rejected here as not a zip.
        if (!isZip) throw IllegalArgumentException(context.getString(R.string.err_zip_only))
        // A display name without a dot is used whole.
        importFrom(name.substringBeforeLast('.'), {
            resolver.openInputStream(uri) ?: throw IllegalStateException(context.getString(R.string.err_open_file))
        }, onProgress)
    }

    /** Imports from an already opened stream, reading entry names as UTF-8. */
    suspend fun importStream(rawName: String, input: InputStream, onProgress: (String) -> Unit): TexturePack =
        importOnce(rawName, input, Charsets.UTF_8, onProgress)

    /**
     * Opens the zip through [open] and imports it; if its entry names are not
     * valid UTF-8, the zip is opened again and its names are read as CP437.
     */
    suspend fun importFrom(
        rawName: String,
        open: () -> InputStream,
        onProgress: (String) -> Unit,
    ): TexturePack = try {
        open().use { importOnce(rawName, it, Charsets.UTF_8, onProgress) }
    } catch (e: IllegalArgumentException) {
        // ZipInputStream reports entry names that are not valid UTF-8 as an
        // IllegalArgumentException with "MALFORMED" in its message. Every other
        // IllegalArgumentException, including this class's own rejections, is rethrown.
        if (e.message?.contains("MALFORMED", ignoreCase = true) != true) throw e
        Log.w("bt3", "texture import: the zip's names are not UTF-8; reading them as CP437")
        // The first stream is already partly read, so [open] must hand out a fresh stream from the
        // start of the zip.
        open().use { importOnce(rawName, it, charset("IBM437"), onProgress) }
    }

    private suspend fun importOnce(
        rawName: String,
        input: InputStream,
        charset: Charset,
        onProgress: (String) -> Unit,
    ): TexturePack = withContext(Dispatchers.IO) {
        val name = safeName(rawName)
        val staging = File(paths.root, ".import").apply { mkdirs() }
        val tmp = uniqueChild(staging, name).apply { mkdirs() }
        Log.i("bt3", "texture import: \"$rawName\" into ${paths.textures}")
        try {
            var textures = 0
            val overlays = mutableListOf<String>()
            val listed = mutableListOf<String>()
            val entries = try {
                unzip(input, tmp, { onProgress(context.getString(R.string.progress_extracting, formatBytes(it))) }, charset) { entry ->
                    val leaf = entry.substringAfterLast('/').trim()
                    if (listed.size < 3) listed += entry   // first entries, for the log
                    if (isReplacement(leaf)) textures++
                    else if (overlays.size < 3 && (leaf.endsWith(".png", true) || leaf.endsWith(".dds", true))) overlays += leaf
                }
            } catch (e: ZipException) {
                Log.w("bt3", "texture import: the zip cannot be read", e)
                // These messages mean the zip's compression method or encryption is not supported.
                val msg = e.message.orEmpty()
                if (msg.contains("compression method", ignoreCase = true) ||
                    msg.contains("DEFLATED", ignoreCase = true) ||
                    msg.contains("encrypt", ignoreCase = true)
                ) throw IllegalArgumentException(context.getString(R.string.err_zip_method)) else throw e
            }
            Log.i("bt3", "texture import: $entries files, $textures replacement textures" +
                (if (overlays.isNotEmpty()) ", other images: ${overlays.joinToString()}" else "") +
                ", first entries: ${listed.joinToString(" | ")}")
            if (entries == 0) throw IllegalArgumentException(context.getString(R.string.err_zip_empty))
            // The error lists up to three other images that were found, which suggests the pack
            // uses another naming scheme.
            if (textures == 0) {
                val msg = buildString {
                    append(context.getString(R.string.err_no_textures))
                    if (overlays.isNotEmpty()) append(" ").append(context.getString(R.string.err_no_textures_seen, overlays.joinToString()))
                }
                throw IllegalArgumentException(msg)
            }

            paths.textures.mkdirs()
            val finalDir = uniqueChild(paths.textures, name)
            // renameTo can fail, for example across filesystems. The copy fallback leaves `tmp`
            // behind for the finally block to delete.
            if (!tmp.renameTo(finalDir)) tmp.copyRecursively(finalDir, overwrite = true)
            // The pack is re-read from disk so that its texture count and size come from the files
            // that were actually moved.
            val pack = list().firstOrNull { it.dir.canonicalPath == finalDir.canonicalPath }
                ?: throw IllegalStateException(context.getString(R.string.err_open_file))
            Log.i("bt3", "texture import: \"${pack.name}\" ready, ${pack.textures} textures, ${formatBytes(pack.bytes)}")
            pack
        } catch (e: Exception) {
            // Cancellation is rethrown without being logged as a failed import.
            if (e !is CancellationException) Log.w("bt3", "texture import failed: ${e.message}", e)
            throw e
        } finally {
            // Runs on success as well. After a successful rename `tmp` no longer exists. After a
            // copy or a failure, this removes the staging files.
            tmp.deleteRecursively()
        }
    }

    /** Moves the pack between the enabled and disabled folders. */
    suspend fun setEnabled(pack: TexturePack, enabled: Boolean): Unit = withContext(Dispatchers.IO) {
        // The pack is already in the requested folder, so nothing is moved.
        if (pack.enabled == enabled) return@withContext
        val target = uniqueChild(if (enabled) paths.textures else paths.texturesOff, pack.name)
        // If the copy throws, the original folder stays in place, because it is deleted only after
        // a complete copy.
        if (!pack.dir.renameTo(target)) {
            pack.dir.copyRecursively(target, overwrite = true)
            pack.dir.deleteRecursively()
        }
    }

    suspend fun delete(pack: TexturePack): Boolean = withContext(Dispatchers.IO) {
        pack.dir.deleteRecursively()
    }

    companion object {
        /**
         * A name needs at least one `-`, so `1.dds` is rejected. Every part must be hex, so
         * `ab-cd.png` is accepted.
         */
        private val NAME = Regex("^[0-9a-fA-F]+-([0-9a-fA-F]+-)?[0-9a-fA-F]+\\.(dds|png)$", RegexOption.IGNORE_CASE)

        /**
         * True for a replacement texture name: two or three hex numbers joined
         * by `-`, ending in `.dds` or `.png` (e.g. `1-203.dds`, `1-0-1.png`).
         */
        fun isReplacement(fileName: String): Boolean = NAME.matches(fileName)
    }
}
