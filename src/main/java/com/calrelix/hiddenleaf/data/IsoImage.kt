package com.calrelix.hiddenleaf.data

import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.Locale

/**
 * A read-only ISO 9660 disc image over [channel]: the file tree of its primary volume, and reads
 * at byte offsets. Paths use '/' and drop the ";1" version, e.g. "PRG/MAIN.BIN". Closing the
 * image closes the channel.
 *
 * @throws IOException when the channel holds no ISO 9660 volume.
 */
class IsoImage(private val channel: FileChannel) : Closeable {

    /** One file of the image: [offset] and [size] in bytes from the start of the image. */
    data class Entry(val path: String, val offset: Long, val size: Long)

    val length: Long = channel.size()

    /** Every file, in directory order. */
    val files: List<Entry>

    private val byPath: Map<String, Entry>

    init {
        val pvd = primaryVolume()
        val block = le16(pvd, 128)
        val out = ArrayList<Entry>()
        // The root directory's record sits at byte 156 of the primary volume descriptor.
        walk(pvd, 156, block, "", out, HashSet())
        files = out
        byPath = out.associateBy { it.path.uppercase(Locale.ROOT) }
    }

    /** The file at [path], matched without regard to case, or null. */
    fun find(path: String): Entry? = byPath[path.trimStart('/').substringBefore(';').uppercase(Locale.ROOT)]

    /** [size] bytes from [offset]. */
    fun read(offset: Long, size: Int): ByteArray = ByteArray(size).also { readInto(offset, ByteBuffer.wrap(it)) }

    /** Fills [buf] from its position up to its limit with the bytes at [offset]. */
    fun readInto(offset: Long, buf: ByteBuffer) {
        var at = offset
        while (buf.hasRemaining()) {
            val n = channel.read(buf, at)
            if (n < 0) throw EOFException("the image ends at byte $at")
            at += n
        }
    }

    override fun close() = channel.close()

    /** Volume descriptors start at sector 16 and end with type 255; type 1 is the primary one. */
    private fun primaryVolume(): ByteArray {
        var sector = 16L
        while ((sector + 1) * SECTOR <= length) {
            val d = read(sector * SECTOR, SECTOR)
            if (String(d, 1, 5, Charsets.US_ASCII) != "CD001" || d[0].toInt() == -1) break
            if (d[0].toInt() == 1) return d
            sector++
        }
        throw IOException("not an ISO 9660 image")
    }

    /** Lists the directory whose record is at [at] in [rec], and the directories below it. */
    private fun walk(rec: ByteArray, at: Int, block: Int, prefix: String, out: MutableList<Entry>, seen: MutableSet<Long>) {
        val start = le32(rec, at + 2) * block
        if (!seen.add(start)) return
        val dir = read(start, le32(rec, at + 10).coerceAtMost(length - start).toInt())
        var p = 0
        while (p + 33 < dir.size) {
            val len = dir[p].toInt() and 0xFF
            // A record never crosses a block: a zero length means the rest of this block is empty.
            if (len == 0) { p = (p / block + 1) * block; continue }
            val nameLen = dir[p + 32].toInt() and 0xFF
            // Names 0 and 1 are the directory itself and its parent.
            if (nameLen > 1 || (dir[p + 33].toInt() != 0 && dir[p + 33].toInt() != 1)) {
                val name = String(dir, p + 33, nameLen, Charsets.ISO_8859_1).substringBefore(';').removeSuffix(".")
                if (dir[p + 25].toInt() and 2 != 0) walk(dir, p, block, "$prefix$name/", out, seen)
                else out += Entry(prefix + name, le32(dir, p + 2) * block, le32(dir, p + 10))
            }
            p += len
        }
    }

    private companion object {
        const val SECTOR = 2048

        fun le16(b: ByteArray, at: Int): Int = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

        fun le32(b: ByteArray, at: Int): Long = (le16(b, at).toLong() or (le16(b, at + 2).toLong() shl 16))
    }
}
