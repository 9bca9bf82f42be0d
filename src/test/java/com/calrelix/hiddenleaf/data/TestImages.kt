/*
 * Builds test inputs in memory: a minimal ISO 9660 image with a directory tree, the file map of a
 * PS2 disc, zip archives, and the first 64 bytes of an ELF file. iso lays out sectors in a fixed
 * order. Volume descriptors sit at 16 and 17, one sector per directory follows from 18 in sorted
 * path order, and then each file's data fills whole 2048-byte sectors.
 */
package com.calrelix.hiddenleaf.data

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Small inputs the data tests make: ISO 9660 images, zips and ELF headers. */
object TestImages {

    /** An ISO 9660 image holding [files] (path to contents): one sector per directory. */
    fun iso(out: File, files: Map<String, ByteArray>): File {
        // Every ancestor of every file path, plus the root as the empty string. The sorted set
        // keeps directory order, and so sector numbers, the same on every run.
        val dirs = sortedSetOf("")
        for (p in files.keys) {
            var d = p.substringBeforeLast('/', "")
            while (d.isNotEmpty()) { dirs += d; d = d.substringBeforeLast('/', "") }
        }
        // Example: files a/x and b give the directories "" and a, so the root is sector 18, a is
        // sector 19, and file data starts at sector 20.
        val dirLba = dirs.withIndex().associate { it.value to 18 + it.index }
        var next = 18 + dirs.size
        // Each file takes its size rounded up to whole sectors, and at least one even when empty.
        // For example, 3000 bytes take 2 sectors.
        val fileLba = files.mapValues { (_, b) -> next.also { next += maxOf(1, (b.size + 2047) / 2048) } }
        val img = ByteArray(next * 2048)
        // A both-endian 32-bit field: four little-endian bytes, then the same four bytes in
        // reverse order.
        fun both32(at: Int, v: Int) {
            for (i in 0..3) { img[at + i] = (v shr (8 * i)).toByte(); img[at + 7 - i] = (v shr (8 * i)).toByte() }
        }
        fun rec(at: Int, name: ByteArray, lba: Int, size: Int, dir: Boolean): Int {
            // 33 fixed bytes plus the name, plus one pad byte when the name length is even, so
            // every record has an even length.
            val len = 33 + name.size + (1 - name.size % 2)
            img[at] = len.toByte(); both32(at + 2, lba); both32(at + 10, size)
            // Flags value 2 marks a directory.
            img[at + 25] = if (dir) 2 else 0
            img[at + 32] = name.size.toByte(); name.copyInto(img, at + 33)
            return at + len
        }
        // Sector 16 is the primary volume descriptor (type 1) and sector 17 the set terminator
        // (type 255). Each carries the standard CD001 identifier and version 1.
        for ((sector, type) in listOf(16 to 1, 17 to 255)) {
            img[sector * 2048] = type.toByte(); "CD001".toByteArray().copyInto(img, sector * 2048 + 1); img[sector * 2048 + 6] = 1
        }
        // Volume space size, counted in sectors.
        both32(16 * 2048 + 80, next)
        img[16 * 2048 + 128] = 0; img[16 * 2048 + 129] = 8 // logical block size 2048
        // The root directory record, embedded in the descriptor at offset 156 with the one-byte
        // name 0.
        rec(16 * 2048 + 156, byteArrayOf(0), dirLba.getValue(""), 2048, true)
        for (d in dirs) {
            var at = dirLba.getValue(d) * 2048
            // Each directory starts with its self entry (name byte 0) and then its parent entry
            // (name byte 1). The root's parent is the root itself, because the parent of the empty
            // path is empty.
            at = rec(at, byteArrayOf(0), dirLba.getValue(d), 2048, true)
            at = rec(at, byteArrayOf(1), dirLba.getValue(d.substringBeforeLast('/', "")), 2048, true)
            for (sub in dirs.filter { it.isNotEmpty() && it.substringBeforeLast('/', "") == d })
                at = rec(at, sub.substringAfterLast('/').toByteArray(), dirLba.getValue(sub), 2048, true)
            for ((path, b) in files.filterKeys { it.substringBeforeLast('/', "") == d })
                // File names get the ;1 version suffix.
                at = rec(at, "${path.substringAfterLast('/')};1".toByteArray(), fileLba.getValue(path), b.size, false)
        }
        // File data goes in last, starting at each file's first sector.
        files.forEach { (path, b) -> b.copyInto(img, fileLba.getValue(path) * 2048) }
        out.writeBytes(img)
        return out
    }

    /** A PS2 disc's files: SYSTEM.CNF naming [boot], the boot file, and [more]. */
    fun disc(boot: String, vararg more: Pair<String, String>): Map<String, ByteArray> =
        mapOf("SYSTEM.CNF" to "BOOT2 = cdrom0:\\$boot;1\r\nVER = 1.00\r\n".toByteArray(), boot to "ELF of $boot".toByteArray()) +
            more.associate { (p, s) -> p to s.toByteArray() }

    /**
     * use closes the ZipOutputStream, which writes the archive's end, before toByteArray reads the
     * buffer.
     */
    fun zip(entries: Map<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z ->
            entries.forEach { (name, data) -> z.putNextEntry(ZipEntry(name)); z.write(data); z.closeEntry() }
        }
    }.toByteArray()

    fun zip(out: File, entries: Map<String, ByteArray>): File = out.apply { writeBytes(zip(entries)) }

    /** The start of a 64-bit little-endian ELF file for e_machine [machine]. */
    fun elf(machine: Int): ByteArray = ByteArray(64).also {
        // The ELF magic, followed by class 2 (64-bit), data 1 (little-endian) and version 1.
        // e_machine is stored little-endian at bytes 18 and 19.
        byteArrayOf(0x7F, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), 2, 1, 1).copyInto(it)
        it[18] = machine.toByte(); it[19] = (machine shr 8).toByte()
    }
}
