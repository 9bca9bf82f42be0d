/*
 * Converts between a PS2 memory card image and a flat list of path/data entries. parse checks the
 * magic, takes the geometry from the superblock, then hands the image to a Card reader. Card
 * strips spare bytes from pages, follows FAT links found through the indirect cluster named at
 * superblock offset 0x50, and walks directories depth-first from the root. build goes the other
 * way: it folds entries into a Node tree, lays out directory tables and file data with a bump
 * allocator, then writes the FAT clusters, the indirect cluster and the superblock. Every page
 * gets three ECC bytes per 128-byte block.
 */
package com.calrelix.hiddenleaf.data

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Arrays

/** Reads and writes PS2 memory card images: the 512/528-byte format, FAT chain, ECC. */
object Ps2Card {

    /** One file or folder on the card. data is null for a folder. */
    class Entry(val path: String, val data: ByteArray?)

    private const val MAGIC = "Sony PS2 Memory Card Format "

    private const val PAGE = 512
    private const val SPARE = 16                       // spare bytes after each page
    private const val PAGES_PER_CLUSTER = 2
    private const val CLUSTER = PAGE * PAGES_PER_CLUSTER
    private const val PAGES_PER_BLOCK = 16
    /**
     * With 2 pages of 528 bytes per cluster, build's image is 8192 × 1056 = 8,650,752 bytes.
     */
    private const val CLUSTERS = 8192                  // an 8 MB card
    /**
     * 1024 / 4 = 256 entries, so build writes 8192 / 256 = 32 FAT clusters at 9 through 40, ending
     * just below ALLOC_OFFSET.
     */
    private const val FAT_PER_CLUSTER = CLUSTER / 4    // FAT entries per FAT cluster
    private const val IFC = 8                      // the indirect FAT cluster
    private const val FAT_FIRST = 9                // the first FAT cluster
    private const val DIR_ENTRY = 512
    private const val ALLOC_OFFSET = 41
    /**
     * alloc refuses relative clusters at or past this value, and build marks the FAT entries from
     * here up to CLUSTERS as FAT_END.
     */
    private const val ALLOC_END = 8135
    /**
     * A FAT link that points onward carries this high bit, and read rejects a next value without
     * it; FAT_FREE doubles as the mask that strips it.
     */
    private const val FAT_USED = Int.MIN_VALUE
    private const val FAT_FREE = Int.MAX_VALUE
    private const val FAT_END = -1

    /** Mode words of a file and a directory entry. */
    private const val MODE_FILE = 0x8417
    private const val MODE_DIR = 0x8427

    /** Mode word of the `..` entry. */
    private const val MODE_DOTDOT = 0xA426
    /**
     * dir skips entries whose mode lacks MODE_EXISTS and recurses into those with MODE_IS_DIR;
     * MODE_FILE and MODE_DIR both have the exists bit, but only MODE_DIR and MODE_DOTDOT have the
     * directory bit.
     */
    private const val MODE_EXISTS = 0x8000
    private const val MODE_IS_DIR = 0x20

    /**
     * True when the image is at least one directory entry long and opens with the 28-character
     * magic read as ISO-8859-1; nothing after the magic is checked.
     */
    fun isCard(image: ByteArray): Boolean =
        image.size >= DIR_ENTRY &&
        String(image, 0, MAGIC.length, Charsets.ISO_8859_1) == MAGIC

    /** The file tree. */
    fun parse(image: ByteArray): List<Entry> {
        if (!isCard(image)) throw IllegalArgumentException("not a memory card")
        val sb = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN)

        // Geometry is read from the image as unsigned shorts rather than taken from the constants,
        // so the reader follows whatever page and cluster sizes the card declares.
        val pageSize = sb.getShort(0x28).toInt() and 0xFFFF
        val pagesPerCluster = sb.getShort(0x2A).toInt() and 0xFFFF
        val clusterSize = pageSize * pagesPerCluster
        val clustersTotal = sb.getInt(0x30)
        // FAT and directory cluster numbers are relative to this offset; Card adds it only when
        // fetching data clusters.
        val allocOffset = sb.getInt(0x34)
        val rootCluster = sb.getInt(0x3C)

        // An image without spare bytes has a page stride equal to the page size.
        val card = Card(pageSize, pagesPerCluster, clusterSize, clustersTotal, allocOffset,
            if (image.size.toLong() == clustersTotal.toLong() * pagesPerCluster * pageSize) pageSize
            else pageSize + pageSize / PAGE * SPARE, image,
            clusterSize / 4, sb, HashMap())

        // The root's own "." entry holds its entry count.
        val rootSize = ByteBuffer.wrap(card.read(rootCluster, DIR_ENTRY))
            .order(ByteOrder.LITTLE_ENDIAN).getInt(1 * 4)

        // dir appends depth-first, so a folder always precedes the entries inside it.
        val out = ArrayList<Entry>()
        card.dir(out, rootCluster, rootSize, "")
        return out
    }

    /**
     * Holds one image and its geometry. pageStride is pageSize when the image is exactly
     * clustersTotal × pagesPerCluster × pageSize bytes (8,388,608 for 8192 clusters of 2 × 512);
     * otherwise it adds 16 spare bytes per 512, giving 528.
     */
    private class Card(
        val pageSize: Int,
        val pagesPerCluster: Int,
        val clusterSize: Int,
        val clustersTotal: Int,
        val allocOffset: Int,
        val pageStride: Int,           // 512, or 528 with spare
        val image: ByteArray,
        val intsPerCluster: Int,
        val sb: ByteBuffer,
        val cache: HashMap<Int, ByteBuffer>,
    ) {
        /**
         * Lives as long as the Card, so a directory cluster reached twice, through a cycle or a
         * shared table, throws instead of recursing forever.
         */
        private val visited = HashSet<Int>()
        /** One cluster with the spare bytes removed. */
        fun cluster(cluster: Int): ByteArray {
            val out = ByteArray(clusterSize)
            for (i in 0 until pagesPerCluster) {
                // Page i of cluster c sits at (c × pagesPerCluster + i) × pageStride; Long
                // arithmetic keeps a huge cluster number from wrapping before the bounds test.
                val offset = (cluster.toLong() * pagesPerCluster + i) * pageStride
                if (offset + pageSize > image.size) {
                    throw IllegalArgumentException("the card is cut short")
                }
                System.arraycopy(image, offset.toInt(), out, i * pageSize, pageSize)
            }
            return out
        }

        /**
         * Keyed by absolute cluster number, so FAT and indirect clusters are copied out of the
         * image only once per Card.
         */
        private fun word(cluster: Int): ByteBuffer =
            cache.getOrPut(cluster) { ByteBuffer.wrap(cluster(cluster)).order(ByteOrder.LITTLE_ENDIAN) }

        /** The FAT entry for one cluster. */
        private fun fat(cluster: Int): Int {
            // Two-level lookup. With 256 ints per cluster, relative cluster 300 lies in FAT
            // cluster slot 1. Slot 1 / 256 = 0 picks the indirect cluster named at superblock
            // 0x50; its int 1 names the FAT cluster, and int 300 % 256 = 44 there is the entry.
            val fatCluster = cluster / intsPerCluster
            return word(word(sb.getInt(0x50 + fatCluster / intsPerCluster * 4))
                .getInt(fatCluster % intsPerCluster * 4)).getInt(cluster % intsPerCluster * 4)
        }

        /** Every byte of a file, following the FAT. */
        fun read(firstCluster: Int, size: Int): ByteArray {
            // Capping the size at the image length keeps a corrupt entry from requesting a huge
            // array.
            if (size < 0 || size > image.size) {
                throw IllegalArgumentException("a file's length is out of range")
            }
            val out = ByteArray(size)
            var done = 0
            var cluster = firstCluster
            // A chain longer than the card's cluster count must revisit a cluster, so this budget
            // ends a looping FAT.
            var hops = clustersTotal
            while (done < size) {
                if (hops-- <= 0) throw IllegalArgumentException("the card's table loops")
                // The data cluster is offset by allocOffset, while the FAT lookup below uses the
                // relative number.
                val data = cluster(cluster + allocOffset)
                val n = minOf(clusterSize, size - done)
                System.arraycopy(data, 0, out, done, n)
                done += n
                // Leaving before the lookup means the last cluster's FAT entry is never read.
                if (done >= size) break
                val next = fat(cluster)
                // For example, 0x80000005 continues to relative cluster 5 after masking, while -1
                // or a link lacking the high bit ends the file too early.
                if (next == FAT_END || next and FAT_USED == 0) {
                    throw IllegalArgumentException("a file ends early")
                }
                cluster = next and FAT_FREE
            }
            return out
        }

        /** Lists a directory of `count` entries and everything below it. */
        fun dir(out: ArrayList<Entry>, dirCluster: Int, count: Int, parentPath: String) {
            // Long arithmetic keeps count × 512 from overflowing before it is compared with the
            // image size.
            if (count < 0 || count.toLong() * DIR_ENTRY > image.size) {
                throw IllegalArgumentException("a directory's entry count is out of range")
            }
            if (!visited.add(dirCluster)) {
                throw IllegalArgumentException("the card's directories loop")
            }
            val entries = read(dirCluster, count * DIR_ENTRY)
            val bb = ByteBuffer.wrap(entries).order(ByteOrder.LITTLE_ENDIAN)
            for (e in 0 until count) {
                val off = e * DIR_ENTRY
                val mode = bb.getShort(off).toInt() and 0xFFFF
                // Slots without the exists bit produce no Entry.
                if (mode and MODE_EXISTS == 0) continue

                // The name is the 32-byte field at offset 64, cut at the first NUL or kept whole
                // if there is none.
                val nameEnd = (off + 64 until off + 96).firstOrNull { entries[it].toInt() == 0 } ?: (off + 96)
                val name = String(entries, off + 64, nameEnd - (off + 64), Charsets.ISO_8859_1)
                if (name == "." || name == "..") continue
                // Empty names and names with a slash are dropped, since either would break the
                // joined path.
                if (name.isEmpty() || name.contains('/')) continue

                // For a folder, the length field is its entry count and becomes the recursive
                // count; for a file, it is the byte length.
                val length = bb.getInt(off + 4)
                val cluster = bb.getInt(off + 16)
                if (mode and MODE_IS_DIR != 0) {
                    out.add(Entry(parentPath + name, null))
                    dir(out, cluster, length, "$parentPath$name/")
                } else {
                    // A zero-length file is not read, so its cluster field is never followed.
                    out.add(Entry(parentPath + name, if (length > 0) read(cluster, length) else ByteArray(0)))
                }
            }
        }
    }

    /** Builds a fresh card image holding the given entries, with ECC for every page. */
    fun build(entries: List<Entry>): ByteArray {
        // Folders are merged by name, but a file path given twice yields two children of that
        // name.
        val root = Node("")
        for (f in entries) {
            val parts = f.path.split('/').filter { it.isNotEmpty() }
            if (parts.isEmpty()) continue
            // A folder entry only ensures that its path exists, and a file's parent folders are
            // created as needed.
            if (f.data == null) folder(root, parts)
            else folder(root, parts.dropLast(1)).children.add(Node(parts.last(), f.data))
        }

        // Every byte starts as 0xFF, so clusters never written stay all 0xFF; the built image
        // always includes spare bytes.
        val image = ByteArray(CLUSTERS * PAGES_PER_CLUSTER * (PAGE + SPARE)) { -1 }
        val fat = IntArray(CLUSTERS) { if (it < ALLOC_END) FAT_FREE else FAT_END }
        val stamp = tod()
        // next is a bump pointer over relative clusters that is never rewound. The first alloc,
        // for the root table, gets cluster 0, matching the root cluster written at superblock
        // 0x3C.
        var next = 0
        fun alloc(n: Int): Int {
            if (next + n > ALLOC_END) throw IllegalArgumentException("the card is full")
            val pos = next; next += n; return pos
        }
        // Zero-pads past the end of data. A 1500-byte file's second cluster gets 476 data bytes
        // and 548 zeros.
        fun writeCluster(cluster: Int, data: ByteArray, offset: Int) {
            for (p in 0 until PAGES_PER_CLUSTER) {
                val page = ByteArray(PAGE)
                val start = offset + p * PAGE
                if (start < data.size) System.arraycopy(data, start, page, 0, minOf(PAGE, data.size - start))
                writePage(image, cluster * PAGES_PER_CLUSTER + p, page)
            }
        }
        // Writes a file's clusters, chains them in the FAT and returns the first one,
        // or FAT_FREE for an empty file.
        fun store(data: ByteArray, isDir: Boolean): Int {
            // Rounds up, so 1500 bytes need 2 clusters: fat[start] links to start+1 with the high
            // bit set, and the last is FAT_END.
            val clusters = (data.size + CLUSTER - 1) / CLUSTER
            if (clusters == 0 && !isDir) return FAT_FREE
            val n = maxOf(clusters, 1)
            val start = alloc(n)
            for (k in 0 until n) {
                writeCluster(start + k + ALLOC_OFFSET, data, k * CLUSTER)
                fat[start + k] = if (k == n - 1) FAT_END else (start + k + 1) or FAT_USED
            }
            return start
        }

        // Writes a directory table and returns its first cluster and its entry count.
        fun folderOut(dir: Node, parentEntry: Int, parentSlot: Int, isRoot: Boolean): Pair<Int, Int> {
            // Two 512-byte entries fit per cluster, so 3 children make 5 entries, 2560 bytes and 3
            // clusters.
            val files = dir.children.size + 2   // . and .. included
            val clusters = (files * DIR_ENTRY + CLUSTER - 1) / CLUSTER
            // The table is allocated before any child, so a folder's clusters precede those of its
            // contents.
            val start = alloc(clusters)
            for (k in 0 until clusters) {
                fat[start + k] = if (k == clusters - 1) FAT_END else (start + k + 1) or FAT_USED
            }
            val table = ByteArray(clusters * CLUSTER)
            val tb = ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN)
            // Writes one slot: mode, length, creation time at 8, first cluster at 16, a second
            // word at 20, modification time at 24, and at most 31 name bytes at 64. Untouched
            // bytes stay zero, so names stay NUL-terminated.
            fun rawEntry(slot: Int, mode: Int, length: Int, cluster: Int, second: Int, name: String) {
                val o = slot * DIR_ENTRY
                tb.putShort(o, mode.toShort())
                tb.putInt(o + 4, length)
                (tb as Buffer).position(o + 8); tb.put(stamp)          // created
                tb.putInt(o + 16, cluster)
                tb.putInt(o + 20, second)
                (tb as Buffer).position(o + 24); tb.put(stamp)         // modified
                val n = name.toByteArray(Charsets.ISO_8859_1)
                (tb as Buffer).position(o + 64); tb.put(n, 0, minOf(n.size, 31))
            }
            // Only the root's . entry stores the entry count, which parse reads back. A
            // subfolder's . entry holds the parent table's start cluster and this folder's slot in
            // it.
            rawEntry(0, MODE_DIR, if (isRoot) files else 0,
                if (isRoot) 0 else parentEntry, if (isRoot) 0 else parentSlot, ".")
            rawEntry(1, MODE_DOTDOT, 0, 0, 0, "..")
            dir.children.forEachIndexed { i, child ->
                val slot = i + 2
                if (child.data == null) {
                    // A subfolder is fully written before its slot here is filled, and its entry
                    // count becomes the slot's length.
                    val (childCluster, childFiles) = folderOut(child, start, slot, false)
                    rawEntry(slot, MODE_DIR, childFiles, childCluster, 0, child.name)
                } else {
                    // An empty file uses no clusters and gets FAT_FREE as its start cluster.
                    val fileCluster = store(child.data, false)
                    rawEntry(slot, MODE_FILE, child.data.size,
                        if (child.data.isEmpty()) FAT_FREE else fileCluster, 0, child.name)
                }
            }
            // The table is written out only after every child slot has been filled.
            for (k in 0 until clusters) writeCluster(start + k + ALLOC_OFFSET, table, k * CLUSTER)
            return start to files
        }

        folderOut(root, 0, 0, true)

        // The FAT clusters from FAT_FIRST on, listed by the indirect FAT cluster IFC.
        for (ifci in 0 until CLUSTERS / FAT_PER_CLUSTER) {
            // Each FAT cluster holds 256 consecutive entries of fat and is placed at absolute
            // cluster 9 onward, not shifted by ALLOC_OFFSET.
            val data = ByteArray(CLUSTER)
            val db = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until FAT_PER_CLUSTER) db.putInt(i * 4, fat[ifci * FAT_PER_CLUSTER + i])
            writeCluster(FAT_FIRST + ifci, data, 0)
        }
        // Ints past the 32 FAT cluster numbers stay -1.
        val indirect = ByteArray(CLUSTER) { -1 }
        val ib = ByteBuffer.wrap(indirect).order(ByteOrder.LITTLE_ENDIAN)
        for (ifci in 0 until CLUSTERS / FAT_PER_CLUSTER) ib.putInt(ifci * 4, FAT_FIRST + ifci)
        writeCluster(IFC, indirect, 0)

        // Superblock on page 0.
        val sup = ByteArray(PAGE) { -1 }
        val sb = ByteBuffer.wrap(sup).order(ByteOrder.LITTLE_ENDIAN)
        val magic = (MAGIC + "1.2.0.0").toByteArray(Charsets.ISO_8859_1)
        // Zeros the bytes before 0x28 so the magic text is followed by zeros; the rest of the page
        // stays 0xFF except for the fields set below.
        Arrays.fill(sup, 0, 0x28, 0)
        System.arraycopy(magic, 0, sup, 0, magic.size)
        // The fields at 0x28, 0x2A, 0x30, 0x34, 0x3C and 0x50 are the ones parse reads back.
        sb.putShort(0x28, PAGE.toShort())
        sb.putShort(0x2A, PAGES_PER_CLUSTER.toShort())
        sb.putShort(0x2C, PAGES_PER_BLOCK.toShort())
        sb.putShort(0x2E, 0xFF00.toShort())
        sb.putInt(0x30, CLUSTERS)
        sb.putInt(0x34, ALLOC_OFFSET)
        sb.putInt(0x38, ALLOC_END)
        sb.putInt(0x3C, 0)
        sb.putInt(0x40, 1023)
        sb.putInt(0x44, 1022)
        sb.putInt(0x48, 0)
        sb.putInt(0x4C, 0)
        sb.putInt(0x50, IFC)
        sup[0x150] = 2
        sup[0x151] = 82
        writePage(image, 0, sup)
        return image
    }

    private class Node(val name: String, val data: ByteArray? = null) {
        val children = ArrayList<Node>()
    }

    /**
     * A file of the same name does not match, so a folder node is added beside it.
     */
    private fun folder(root: Node, parts: List<String>): Node {
        var d = root
        for (p in parts) {
            d = d.children.firstOrNull { it.data == null && it.name == p }
                ?: Node(p).also { d.children.add(it) }
        }
        return d
    }

    /** Writes one page and its 16 spare bytes into the 528-byte-per-page image. */
    private fun writePage(image: ByteArray, index: Int, data: ByteArray) {
        val off = index * (PAGE + SPARE)
        System.arraycopy(data, 0, image, off, PAGE)
        // ECC of each of the four 128-byte blocks; the rest of the spare area is zero.
        for (n in 0 until PAGE / 128) {
            // The spare area holds three ECC bytes for each 128-byte quarter in bytes 0 to 11,
            // followed by four zeros.
            System.arraycopy(ecc(data, n * 128), 0, image, off + PAGE + n * 3, 3)
        }
        Arrays.fill(image, off + PAGE + 12, off + PAGE + SPARE, 0)
    }

    /** ECC of a 128-byte block: column parity and two line parities. */
    internal fun ecc(d: ByteArray, from: Int): ByteArray {
        // Example: a block whose only nonzero byte is 0x01 at index 0 gives column 0x77 ^
        // COLUMN[1] = 0x77 ^ 0x07 = 0x70. l0 = 0x7F ^ ~0 masks to 0x00, and l1 stays 0x7F.
        var c = 0x77
        var l0 = 0x7F
        var l1 = 0x7F
        for (i in 0 until 128) {
            val a = d[from + i].toInt() and 0xFF
            c = c xor COLUMN[a]
            // Each odd-parity byte folds its index into l1 and the complement into l0; masking to
            // 7 bits fits the 0 to 127 index range.
            if (PARITY[a]) { l0 = l0 xor i.inv(); l1 = l1 xor i }
        }
        return byteArrayOf(c.toByte(), (l0 and 0x7F).toByte(), (l1 and 0x7F).toByte())
    }

    /**
     * Declared before COLUMN, whose initializer reads it during object initialization.
     */
    private val PARITY = BooleanArray(256) { Integer.bitCount(it) and 1 == 1 }
    /**
     * Bit j of COLUMN[a] is the parity of a's bits selected by masks[j]; the 0x00 mask leaves bit
     * 3 always clear.
     */
    private val COLUMN = IntArray(256) { a ->
        val masks = intArrayOf(0x55, 0x33, 0x0F, 0x00, 0xAA, 0xCC, 0xF0)
        var r = 0
        for (j in masks.indices) if (PARITY[a and masks[j]]) r = r or (1 shl j)
        r
    }

    /**
     * Eight bytes in local time: a zero, seconds, minutes, hour, day, 1-based month, then the year
     * with its low byte first. Both timestamps of every entry share the value taken once per
     * build.
     */
    private fun tod(): ByteArray {
        val c = java.util.Calendar.getInstance()
        val y = c.get(java.util.Calendar.YEAR)
        return byteArrayOf(
            0,
            c.get(java.util.Calendar.SECOND).toByte(),
            c.get(java.util.Calendar.MINUTE).toByte(),
            c.get(java.util.Calendar.HOUR_OF_DAY).toByte(),
            c.get(java.util.Calendar.DAY_OF_MONTH).toByte(),
            (c.get(java.util.Calendar.MONTH) + 1).toByte(),
            (y and 0xFF).toByte(), (y shr 8).toByte(),
        )
    }
}
