package com.calrelix.hiddenleaf.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** Backs up, imports, exports and installs the save files under paths.saves. */
class SaveManager(private val context: Context, private val paths: GamePaths) {

    private val backups = File(paths.root, "saves_backups")

    /** Saves found in the folder: (name, size in KB). */
    fun saves(): List<Pair<String, Long>> =
        (paths.saves.listFiles() ?: emptyArray())
            .filter { it.isDirectory }
            .sortedBy { it.name }
            .map { d -> d.name to ((d.walkTopDown().filter { it.isFile }.sumOf { it.length() }) / 1024) }

    /** The .zip files in the backups folder, newest first. */
    fun backupList(): List<File> =
        (backups.listFiles() ?: emptyArray())
            .filter { it.name.endsWith(".zip") }
            .sortedByDescending { it.name }

    /** Back up all current saves. Returns the .zip written, or null. */
    fun backup(): File? {
        val files = paths.saves.walkTopDown().filter { it.isFile }.toList()
        if (files.isEmpty()) return null
        backups.mkdirs()
        val name = "saves-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".zip"
        val file = File(backups, name)
        ZipOutputStream(file.outputStream().buffered()).use { zip ->
            for (f in files) {
                // Entry names are relative to paths.saves, so the archive can be unpacked straight
                // back into it.
                zip.putNextEntry(ZipEntry(f.relativeTo(paths.saves).path))
                f.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        // Keep only the newest backups.
        backupList().drop(KEEP).forEach { it.delete() }
        return file
    }

    /**
     * Install a completed save: patches data01 (or a blank slot when there is
     * none), copies it to data04, creates empty data02/data03 when missing and
     * writes the header file. Returns 1.
     */
    fun install100PercentSave(): Int {
        // Existing saves are archived before data01 is overwritten. If there are no save files
        // yet, this writes nothing.
        backup()

        val saveFolder = File(paths.saves, BASE_SAVE_FOLDER).apply { mkdirs() }

        val data = File(saveFolder, "data01")
        // The existing data01 is reused only when it is exactly SLOT_SIZE bytes and not all 0xFF.
        // All 0xFF is the same fill written for empty data02/data03, so it counts as blank.
        val bytes = if (data.exists() && data.length() == SLOT_SIZE.toLong()) {
            data.readBytes()
                .let { existing ->
                    if (existing.all { it == 0xFF.toByte() }) makeCleanSlot() else existing
                }
        } else {
            makeCleanSlot()
        }

        // === Progress: 100% Completion ===
        bytes[0x34] = 0xFF.toByte()
        bytes[0x35] = 0xE0.toByte()
        bytes[0x36] = 0xF5.toByte()
        bytes[0x37] = 0x05

        for (i in 0x38 until 0x908) bytes[i] = 0xFF.toByte()
        for (i in 0x0909 until 0x0968) bytes[i] = 0x03
        for (i in 0x0968 until 0x0970) bytes[i] = 0xFF.toByte()
        for (i in 0x0970..0x098F) bytes[i] = 0x03
        // Values below 3 are raised to 3, and higher values are left as they are.
        for (i in 0x0990 until 0x0B6D) if ((bytes[i].toInt() and 0xFF) < 0x03) bytes[i] = 0x03
        for (i in 0x0DF4..0x0DF7) bytes[i] = 0xFF.toByte()
        // Same rule as above: values below 3 become 3, and higher ones stay.
        for (i in 0x130C until 0x138C) if ((bytes[i].toInt() and 0xFF) < 0x03) bytes[i] = 0x03
        bytes[0x0E68] = 0x6E; bytes[0x0E69] = 0x00; bytes[0x0E6A] = 0x00; bytes[0x0E6B] = 0x00
        bytes[0x1C5C] = 0x6E; bytes[0x1C5D] = 0x00; bytes[0x1C5E] = 0x00; bytes[0x1C5F] = 0x00

        // Checksum: byte sum of bytes 0, 1 and 4 until SLOT_SIZE, stored
        // little-endian in bytes 2..3.
        var sum = (bytes[0].toInt() and 0xFF) + (bytes[1].toInt() and 0xFF)
        // Bytes 2 and 3 hold the checksum, so the sum leaves them out. Only the low 16 bits are
        // kept; a sum of 0x12345 is stored as 0x45, 0x23.
        for (i in 4 until SLOT_SIZE) sum += (bytes[i].toInt() and 0xFF)

        bytes[2] = (sum and 0xFF).toByte()
        bytes[3] = ((sum ushr 8) and 0xFF).toByte()

        data.writeBytes(bytes)
        File(saveFolder, "data04").writeBytes(bytes) // data04 gets the same slot

        // Empty data02/data03 when they are missing.
        val emptySlot = ByteArray(SLOT_SIZE) { 0xFF.toByte() }
        listOf("data02", "data03").forEach { n ->
            val f = File(saveFolder, n); if (!f.exists()) f.writeBytes(emptySlot)
        }

        // Header: one 16-byte descriptor per slot; slots 0 and 3 in use, 1/2 free.
        val hd = ByteArray(64)
        fun writeSlotDesc(i: Int, valid: Boolean) {
            // A free descriptor sets only bytes 9..15 to 0xFF. Bytes 0..8 keep the zeros the array
            // starts with.
            if (!valid) { for (k in 9..0xF) hd[i + k] = 0xFF.toByte(); return }
            hd[i] = 1; hd[i+1] = 0
            // The descriptor copies the slot's checksum (bytes 2..3) and bytes 4..7. It must be
            // built after the checksum is computed so that it matches data01 and data04.
            hd[i+2] = bytes[2]; hd[i+3] = bytes[3]; hd[i+4] = bytes[4]; hd[i+5] = bytes[5]; hd[i+6] = bytes[6]; hd[i+7] = bytes[7]
            hd[i+8] = 0; hd[i+9] = 0; hd[i+10] = 0; hd[i+11] = 0
            hd[i+12] = 0x18; hd[i+13] = 0x0B; hd[i+14] = 0xEA.toByte(); hd[i+15] = 0x07
        }
        writeSlotDesc(0x00, true)
        writeSlotDesc(0x10, false)
        writeSlotDesc(0x20, false)
        writeSlotDesc(0x30, true)
        File(saveFolder, BASE_SAVE_FOLDER).writeBytes(hd)

        // Failures here do not fail the install.
        runCatching { ModSaves.prepare(paths) }

        return 1
    }

    /** Build a blank data01 slot. */
    private fun makeCleanSlot(): ByteArray {
        val b = ByteArray(SLOT_SIZE)
        b[0] = 0x03; b[1] = 0x00
        b[4] = 0xA8.toByte(); b[5] = 0x04
        b[13] = 0x01; b[14] = 0x01
        b[16] = 0x03; b[17] = 0xFF.toByte(); b[18] = 0x10; b[20] = 0x20
        b[22] = 0x40; b[24] = 0x80.toByte(); b[26] = 0x04; b[28] = 0x08; b[30] = 0x01
        return b
    }

    /** Import a PS2 memory-card image or a .zip of saves. Returns the number of saves installed. */
    fun importFile(uri: Uri): Int {
        val tmp = File(paths.temp, "import.card").apply { parentFile?.mkdirs() }
        try {
            context.contentResolver.openInputStream(uri)!!.use { input ->
                tmp.outputStream().use { input.copyTo(it) }
            }
            // Bytes the read does not fill stay zero. A file shorter than two bytes therefore
            // matches neither format and is rejected.
            val head = tmp.inputStream().use { s -> ByteArray(512).also { s.read(it) } }
            return if (Ps2Card.isCard(head)) {
                install(Ps2Card.parse(tmp.readBytes()))
            } else if (head[0] == 'P'.code.toByte() && head[1] == 'K'.code.toByte()) {
                val entries = ArrayList<Ps2Card.Entry>()
                ZipFile(tmp).use { z ->
                    for (e in z.entries()) {
                        // Entries whose names reduce to nothing or contain ".." are skipped.
                        val path = cleanPath(e.name) ?: continue
                        val data = if (e.isDirectory) null else z.getInputStream(e).use { it.readBytes() }
                        entries += Ps2Card.Entry(path, data)
                    }
                }
                install(entries)
            } else {
                throw IllegalArgumentException("neither a .ps2 card nor a zip")
            }
        } finally {
            // The temporary copy is removed even when parsing or installing throws.
            tmp.delete()
        }
    }

    /** Import the saves in a folder the user picks. Returns the number of saves installed. */
    fun importFolder(tree: Uri): Int {
        val entries = ArrayList<Ps2Card.Entry>()
        val root = DocumentsContract.getTreeDocumentId(tree)
        // This keeps the text after the last '/' and then after the last ':'. For example, "a:b/c"
        // gives "c".
        val rootName = root.substringAfterLast('/').substringAfterLast(':')
        importFolderWalk(tree, entries, root, "")
        // Loose files at the top level mean the picked folder is itself a
        // save, so its entries go under the folder's own name.
        val topLevel = entries.any { it.data != null && '/' !in it.path }
        return install(if (topLevel) entries.map { Ps2Card.Entry("$rootName/${it.path}", it.data) }
                       else entries)
    }

    // Collects every folder and file below docId; files larger than
    // MAX_SAVE_FILE are skipped.
    private fun importFolderWalk(tree: Uri, out: ArrayList<Ps2Card.Entry>, docId: String, prefix: String) {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
        val cursor = context.contentResolver.query(children, arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE), null, null, null) ?: return
        cursor.use {
            while (it.moveToNext()) {
                val childId = it.getString(0)
                val name = it.getString(1)
                if (it.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) {
                    out += Ps2Card.Entry("$prefix$name", null)
                    importFolderWalk(tree, out, childId, "$prefix$name/")
                } else if (it.getLong(3) <= MAX_SAVE_FILE) {
                    val uri = DocumentsContract.buildDocumentUriUsingTree(tree, childId)
                    val data = context.contentResolver.openInputStream(uri)!!
                        .use { s -> s.readBytes() }
                    out += Ps2Card.Entry(prefix + name, data)
                }
            }
        }
    }

    /** Export all current saves as a .ps2 card image. */
    fun exportCard(uri: Uri) {
        val bytes = Ps2Card.build(currentEntries())
        // "wt" truncates, so an older, longer file leaves no trailing bytes.
        context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(bytes) }
    }

    /**
     * Export all current saves as plain files under a picked folder.
     * Returns the number of files written.
     */
    fun exportFolder(tree: Uri): Int {
        val resolver: ContentResolver = context.contentResolver
        val root = DocumentsContract.buildDocumentUriUsingTree(
            tree, DocumentsContract.getTreeDocumentId(tree))
        val folders = HashMap<String, Uri>()
        // Parents are created first through recursion, and each path is cached so it is created
        // only once per export.
        fun dir(path: String): Uri {
            if (path.isEmpty()) return root
            folders[path]?.let { return it }
            val created = DocumentsContract.createDocument(
                resolver, dir(path.substringBeforeLast('/', "")),
                DocumentsContract.Document.MIME_TYPE_DIR, path.substringAfterLast('/'))!!
            folders[path] = created
            return created
        }
        var n = 0
        for (e in currentEntries()) {
            val data = e.data
            // Folders are created even when they hold no files.
            if (data == null) { dir(e.path); continue }
            val parent = dir(e.path.substringBeforeLast('/', ""))
            val doc = DocumentsContract.createDocument(
                resolver, parent, "application/octet-stream", e.path.substringAfterLast('/'))!!
            resolver.openOutputStream(doc, "wt")!!.use { it.write(data) }
            n += 1
        }
        return n
    }

    private fun currentEntries(): List<Ps2Card.Entry> =
        paths.saves.walkTopDown()
            .filter { it != paths.saves }
            .map { f ->
                Ps2Card.Entry(
                    path = f.relativeTo(paths.saves).path,
                    data = if (f.isDirectory) null else f.readBytes())
            }
            .toList()

    private fun cleanPath(raw: String): String? {
        val parts = raw.replace('\\', '/').split('/')
            .filter { it.isNotEmpty() && it != "." }
        if (parts.isEmpty()) return null
        // A path with ".." is refused, so writes never climb above paths.saves.
        if (parts.any { it == ".." }) return null
        return parts.joinToString("/")
    }

    /** Replace the saves named by the entries' top-level folders. Returns save count. */
    private fun install(entries: List<Ps2Card.Entry>): Int {
        // Paths are cleaned again because card and folder entries do not go through cleanPath on
        // their way in.
        val clean = entries.mapNotNull { e ->
            cleanPath(e.path)?.let { Ps2Card.Entry(it, e.data) }
        }
        // A save is the first path segment, and each one is replaced as a whole folder.
        val dirs = clean.map { it.path.substringBefore('/') }.toSet()
        if (dirs.isEmpty()) throw IllegalArgumentException("there are no saves in it")

        // The backup must come before the deletes so the replaced saves can still be restored.
        backup()
        // Files of an existing save that are absent from the import are lost here, apart from the
        // backup.
        for (d in dirs) File(paths.saves, d).deleteRecursively()
        for (entry in clean) {
            val target = File(paths.saves, entry.path)
            val data = entry.data
            if (data == null) target.mkdirs()
            else { target.parentFile?.mkdirs(); target.writeBytes(data) }
        }
        return dirs.size
    }

    companion object {
        private const val KEEP = 10
        /** Size of a data01 save slot in bytes. */
        private const val SLOT_SIZE = 9216
        private const val BASE_SAVE_FOLDER = "BESLES-55605NARUTO5"
        /** Cap on a single imported file from a folder. */
        private const val MAX_SAVE_FILE = 8L * 1024 * 1024
    }
}
