package com.calrelix.hiddenleaf.data

import java.io.File

/**
 * The engine's options: whole numbers stored as `key=value` lines in un5_settings.txt, which the
 * engine reads at start. Lines that are not `key=<int>` are dropped on the next write.
 */
class EngineSettings(private val file: File) {

    private val values = LinkedHashMap<String, Int>()

    init { load() }

    /** Reads the file again; a missing or unreadable file reads as empty. */
    @Synchronized
    fun load() {
        values.clear()
        runCatching { file.readLines() }.getOrDefault(emptyList()).forEach { line ->
            val key = line.substringBefore('=', "").trim()
            val value = line.substringAfter('=').trim().toIntOrNull()
            if (key.isNotEmpty() && value != null) values[key] = value
        }
    }

    /** A copy of every stored value; a key the player never set is absent. */
    @Synchronized
    fun snapshot(): Map<String, Int> = LinkedHashMap(values)

    @Synchronized
    fun get(key: String, def: Int): Int = values[key] ?: def

    /** Stores [value] under [key] and writes the whole file at once. */
    @Synchronized
    operator fun set(key: String, value: Int) {
        values[key] = value
        file.parentFile?.mkdirs()
        file.writeText(values.entries.joinToString("") { "${it.key}=${it.value}\n" })
    }

    object Keys {
        /** The resolution steps of `scale4`, in quarters of the native size (4 = 1x, 12 = 3x). */
        val SCALE_STEPS = listOf(4, 5, 6, 8, 12)
    }

    companion object {
        /** The whole-number `scale` for a `scale4` value, rounded to the nearest and at least 1. */
        fun wholeScale(scale4: Int): Int = ((scale4 + 2) / 4).coerceAtLeast(1)
    }
}
