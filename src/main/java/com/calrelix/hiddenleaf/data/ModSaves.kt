package com.calrelix.hiddenleaf.data

import java.io.File

/**
 * Seeds the card save folder of each enabled mod from the base game's save
 * folder, so every mod gets its own card data.
 */
object ModSaves {

    // The non-mod save title (the source of the card data).
    const val BASE_FOLDER = "BESLES-55605NARUTO5"

    /** For each enabled modlib in the active mods list, seeds its card folder
     *  from BASE_FOLDER unless it already holds a game. */
    fun prepare(paths: GamePaths) {
        // An unreadable mods list counts as empty.
        val ms = runCatching { paths.activeMods.readLines() }.getOrDefault(emptyList())
        val libs = ms.map { it.trim() }
            .filter { it.startsWith("modlib/") }
            .map { it.removePrefix("modlib/").substringBefore('/') }
        for (lib in libs) {
            // Mods not in KnownVersions.MODS, or without a card folder, are skipped.
            val cardFolder = KnownVersions.MODS.firstOrNull { it.id == lib }?.cardFolder ?: ""
            if (cardFolder.isNotEmpty())
                makeFrom(File(paths.saves, BASE_FOLDER), File(paths.saves, cardFolder))
        }
    }

    /** True if any of the data slots holds a byte other than 0xFF. */
    fun hasGame(folder: File): Boolean = listOf("data01", "data02", "data03", "data04").any { f ->
        val d = File(folder, f)
        // An unreadable slot counts as empty, as does one of only 0xFF bytes.
        d.isFile && runCatching { d.readBytes().any { it != (-1).toByte() } }.getOrDefault(false)
    }

    /**
     * Copies the files of base into target, giving base's own save file the
     * target's name. Leaves an existing target alone if it already holds a
     * game or base holds none. Returns whether target was written.
     */
    fun makeFrom(base: File, target: File): Boolean {
        if (!File(base, base.name).isFile)
            return false  // no base file, abort
        if (target.exists() && (hasGame(target) || !hasGame(base)))
            return false  // target already has a game, or base has none
        // Files go to a sibling temp folder first, so target is never half-written.
        val tmp = File(target.parentFile, ".${target.name}.tmp")
        tmp.deleteRecursively()
        if (!tmp.mkdirs())
            return false

        // Only top-level files are copied.
        val files = base.listFiles { f: File -> f.isFile } ?: emptyArray()
        for (f in files)
            f.copyTo(File(tmp, if (f.name == base.name) target.name else f.name), overwrite = true) // base's save file takes the target's name
        if (target.exists()) {
            val trash = File(target.parentFile, ".${target.name}.empty")
            trash.deleteRecursively()
            // Old target moves aside first and is put back if tmp cannot take its place.
            if (!target.renameTo(trash))
                return false
            if (!tmp.renameTo(target)) {
                trash.renameTo(target)
                return false
            }
            trash.deleteRecursively()
            return true
        }
        return tmp.renameTo(target)
    }
}
