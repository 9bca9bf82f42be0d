package com.calrelix.hiddenleaf.data

import java.io.File

/**
 * Reads the game's log file back, once per change, and turns its last lines into the handful of
 * known problems.
 *
 * The log outlives a single run, so the last file's mtime is remembered: a report is shown only
 * when the log has changed since it was last checked.
 */
object LastRun {

    enum class Problem { DATA, MEMORY, ENGINE, CRASH, TEXTURES }

    /** [detail] is an actual line from the file. */
    data class Report(val problem: Problem, val detail: String)

    fun check(paths: GamePaths): Report? {
        val log = File(paths.root, "un5_log.txt")
        val seen = File(paths.root, ".lastrun_seen")
        if (!log.exists()) return null
        val mtime = log.lastModified().toString()
        /**
         * An absent or unreadable marker reads as null, never equal to the mtime, so the log is
         * checked.
         */
        if (runCatching { seen.readText() }.getOrNull() == mtime) return null
        // Mark this log as seen before reading it, so the same report isn't shown again.
        runCatching { seen.writeText(mtime) }

        /**
         * An unreadable log yields no report and, already marked seen, isn't retried until it
         * changes.
         */
        val lines = runCatching { log.readLines() }.getOrNull() ?: return null

        // For the disc-image line, the line just above it is reported instead.
        find(lines, "The game's data comes from your own disc image",
             "not the unmodified USA release", "damaged file", "was not found")?.let {
            val line = if (it.contains("comes from your own disc image")) {
                val i = lines.lastIndexOf(it)
                // The first line has nothing above it, so it is reported itself.
                if (i > 0) lines[i - 1] else it
            } else it
            // Without the "un5: " prefix, substringAfter returns the whole line.
            return Report(Problem.DATA, line.substringAfter("un5: ").trim())
        }

        /**
         * Kinds are tried in this order, so a data line anywhere hides a newer memory or crash
         * line.
         */
        find(lines, "no room below 4 GB", "no free place below 4 GB",
             "no memory below 4 GB", "cannot map ")?.let {
            return Report(Problem.MEMORY, it.substringAfter("un5: ").trim())
        }

        find(lines, "the engine did not load", "cannot read the engine",
             "the engine has no entry point")?.let {
            return Report(Problem.ENGINE, it.trim())
        }

        find(lines, "CRASH: signal")?.let {
            return Report(Problem.CRASH, it.substringAfter("CRASH: ").trim())
        }

        find(lines, "texture pack: no replacement textures")?.let {
            return Report(Problem.TEXTURES, it.substringAfter("un5: ").trim())
        }

        // A texture pack that was found but never used, reported only once a fight has been logged.
        val found = find(lines, "replacement textures in ")
        val used = find(lines, "textures replaced so far")
        if (found != null && used != null) {
            val ingame = lines.any { ", fight)" in it }
            if (ingame) {
                val count = Regex("(\\d+) textures replaced so far").find(used)?.groupValues?.get(1)
                // If the count can't be parsed it is null, not "0", and nothing is reported.
                if (count == "0") {
                    return Report(Problem.TEXTURES,
                        found.substringAfter("un5: ").trim() + "; 0 used")
                }
            }
        }
        return null
    }

    /** The last line containing any of [needles]. */
    private fun find(lines: List<String>, vararg needles: String): String? =
        lines.asReversed().find { line -> needles.any { it in line } }
}
