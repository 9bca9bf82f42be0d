package com.calrelix.hiddenleaf.screens

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A small ISO 9660 image holding [files] in its root directory, for the tests that pick an image. */
fun isoImage(files: Map<String, ByteArray>): ByteArray {
    val names = files.keys.sorted()
    var next = 20
    val starts = names.map { n -> next.also { next += maxOf(1, (files.getValue(n).size + 2047) / 2048) } }
    val b = ByteBuffer.allocate(next * 2048)
    fun both32(at: Int, v: Int) {
        b.order(ByteOrder.LITTLE_ENDIAN).putInt(at, v); b.order(ByteOrder.BIG_ENDIAN).putInt(at + 4, v)
    }
    fun both16(at: Int, v: Int) {
        b.order(ByteOrder.LITTLE_ENDIAN).putShort(at, v.toShort()); b.order(ByteOrder.BIG_ENDIAN).putShort(at + 2, v.toShort())
    }
    fun bytes(at: Int, s: ByteArray) = s.forEachIndexed { i, x -> b.put(at + i, x) }
    // One directory record; returns its length.
    fun record(at: Int, name: ByteArray, lba: Int, size: Int, dir: Boolean): Int {
        val len = 33 + name.size + (1 - name.size % 2)
        b.put(at, len.toByte()); both32(at + 2, lba); both32(at + 10, size)
        b.put(at + 25, (if (dir) 2 else 0).toByte()); both16(at + 28, 1); b.put(at + 32, name.size.toByte())
        bytes(at + 33, name)
        return len
    }
    val pvd = 16 * 2048
    b.put(pvd, 1); bytes(pvd + 1, "CD001".toByteArray()); b.put(pvd + 6, 1)
    bytes(pvd + 8, ByteArray(32) { ' '.code.toByte() }); bytes(pvd + 40, "TEST".padEnd(32).toByteArray())
    both32(pvd + 80, next); both16(pvd + 120, 1); both16(pvd + 124, 1); both16(pvd + 128, 2048)
    both32(pvd + 132, 10)
    b.order(ByteOrder.LITTLE_ENDIAN).putInt(pvd + 140, 18)
    record(pvd + 156, byteArrayOf(0), 19, 2048, true)
    b.put(pvd + 881, 1)
    b.put(17 * 2048, 255.toByte()); bytes(17 * 2048 + 1, "CD001".toByteArray()); b.put(17 * 2048 + 6, 1)
    // The path table: the root only.
    b.put(18 * 2048, 1); b.order(ByteOrder.LITTLE_ENDIAN).putInt(18 * 2048 + 2, 19); b.putShort(18 * 2048 + 6, 1)
    var at = 19 * 2048
    at += record(at, byteArrayOf(0), 19, 2048, true)
    at += record(at, byteArrayOf(1), 19, 2048, true)
    names.forEachIndexed { i, n ->
        val data = files.getValue(n)
        at += record(at, "$n;1".toByteArray(), starts[i], data.size, false)
        bytes(starts[i] * 2048, data)
    }
    return b.array()
}
