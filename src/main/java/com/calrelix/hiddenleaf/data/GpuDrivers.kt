package com.calrelix.hiddenleaf.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Gerencia os pacotes de drivers de GPU importados.
 * Cada pacote ZIP importado vira um diretório com a biblioteca `.so` do driver
 * e, opcionalmente, um `meta.json` com nome, versão e biblioteca.
 *
 * Estrutura em disco:
 *   filesDir/drivers/<id>/<arquivo>.so
 *   filesDir/drivers/<id>/meta.json
 */
class GpuDrivers(context: Context, private val resolver: ContentResolver) {

    private val root: File = File(context.filesDir, "drivers")
    private val selectedFile = File(root, "selected")

    fun list(): List<GpuDriver> = root
        .listFiles()
        ?.filter { it.isDirectory && it.name != ".import" }   // not an import's staging folder
        ?.mapNotNull { read(it) }
        ?.sortedBy { it.name.lowercase() }
        ?: emptyList()

    fun selected(): GpuDriver? {
        // A missing or unreadable selection file gives null. The stored id must still match a
        // listed driver, so an id whose directory is gone also gives null.
        val id = runCatching { selectedFile.readText().trim() }.getOrNull() ?: return null
        return list().firstOrNull { it.id == id }
    }

    fun select(id: String?) {
        root.mkdirs()
        if (id == null) selectedFile.delete() else selectedFile.writeText(id)
    }

    fun delete(d: GpuDriver) {
        // Clears the selection first so the stored id never names a driver whose directory is
        // being removed.
        if (selected()?.id == d.id) select(null)
        d.dir.deleteRecursively()
    }

    /** Importa um ZIP contendo .so + meta.json. Devolve o driver criado, ou
     * null se o pacote não tinha um .so. */
    @Throws(IOException::class)
    fun import(uri: Uri): GpuDriver? = importFrom { resolver.openInputStream(uri) }

    /** Importa um ZIP direto de um arquivo. */
    @Throws(IOException::class)
    fun importFile(file: File): GpuDriver? = importFrom { file.inputStream() }

    @Throws(IOException::class)
    private fun importFrom(open: () -> InputStream?): GpuDriver? {
        root.mkdirs()
        // Staging is wiped on every import, so leftovers from an earlier import never mix into
        // this package.
        val staging = File(root, ".import").apply { deleteRecursively(); mkdirs() }
        open()?.use { ins ->
            ZipInputStream(ins.buffered()).use { zin ->
                generateSequence { zin.nextEntry }.forEach { e ->
                    val name = e.name.substringAfterLast('/')
                    // Entry paths are flattened to the base name, so files in subfolders land
                    // directly in staging. A later entry with the same base name overwrites an
                    // earlier one. Dot-files and anything but .so or meta.json are skipped.
                    if (!e.isDirectory && name.isNotEmpty() && !name.startsWith(".") &&
                        (name.endsWith(".so") || name == "meta.json")
                    ) File(staging, name).outputStream().use { zin.copyTo(it) }
                }
            }
        } ?: return null
        val meta = read(staging)
        // read() gives null when staging holds no .so, so the package is discarded.
        if (meta == null) { staging.deleteRecursively(); return null }
        // Move para um diretório com nome derivado de nome + versão do driver
        val id = safeName(meta.name + "-" + meta.version).lowercase().replace(' ', '_')
        // An import with the same name and version replaces the existing driver directory.
        val target = File(root, id).also { it.deleteRecursively() }
        if (!staging.renameTo(target)) {
            // Se renomear falhar, copia recursivamente
            staging.copyRecursively(target, overwrite = true)
            staging.deleteRecursively()
        }
        // Re-read so the returned id is the final directory name, not ".import".
        return read(target)
    }

    /** The ABI the app runs as, e.g. "arm64-v8a", or null when the system does not say. */
    fun deviceArch(): String? = Build.SUPPORTED_ABIS.firstOrNull()

    /** Whether [d]'s library is built for this device's ABI (any driver fits when that is unknown). */
    fun driverFits(d: GpuDriver): Boolean {
        val device = deviceArch() ?: return true
        return d.arch == device
    }

    companion object {
        /** The driver in [dir], or null when it holds no .so. */
        fun read(dir: File): GpuDriver? {
            val meta = File(dir, "meta.json").takeIf { it.exists() }?.let {
                runCatching { JSONObject(it.readText()) }.getOrNull()
            }
            // libraryName counts only if it is non-empty and that file exists in dir. Otherwise the
            // first .so listed is used, and listFiles order is unspecified.
            val lib = meta?.optString("libraryName")
                ?.takeIf { it.isNotEmpty() && File(dir, it).exists() }
                ?: dir.listFiles()?.firstOrNull { it.name.endsWith(".so") }?.name
                ?: return null
            return GpuDriver(
                id = dir.name,
                name = meta?.optString("name")?.takeIf { it.isNotEmpty() } ?: lib.removeSuffix(".so"),
                version = meta?.optString("driverVersion").orEmpty(),
                library = lib,
                arch = elfArch(File(dir, lib)),
                dir = dir,
            )
        }

        /** The ABI an ELF library is built for, from its e_machine field, or null for a file that is no ELF. */
        private fun elfArch(file: File): String? {
            val h = ByteArray(20)
            val n = runCatching { file.inputStream().use { it.read(h) } }.getOrDefault(-1)
            if (n < 20 || h[0] != 0x7F.toByte() || String(h, 1, 3, Charsets.US_ASCII) != "ELF") return null
            return when (val machine = (h[18].toInt() and 0xFF) or ((h[19].toInt() and 0xFF) shl 8)) {
                183 -> "arm64-v8a"
                40 -> "armeabi-v7a"
                62 -> "x86_64"
                3 -> "x86"
                243 -> "riscv64"
                else -> "ELF machine $machine"
            }
        }
    }
}
