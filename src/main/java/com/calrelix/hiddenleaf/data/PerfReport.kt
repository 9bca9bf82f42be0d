package com.calrelix.hiddenleaf.data

import java.io.File

/**
 * The performance summary of the core, parsed out of the log it writes (`un5_log.txt`):
 * the `speed NNN%` samples and the GPU / renderer / resolution lines.
 */
data class PerfReport(
    val gpu: String,
    val renderer: String,
    val resolution: String,
    val fightSamples: Int,
    val fightAvg: Int,
    val fightMin: Int,
    val fightFps: Double,
    val menuAvg: Int,
    /** The last 12 kept speed samples, each after its `un5: ` prefix and cut to 140 characters. */
    val lines: List<String>,
) {
    companion object {
        /**
         * Groups: 1 percent, 2 game blanks/s (unused), 3 pictures/s, 4 window seconds, 5 optional
         * note up to ')' or ';', empty when absent.
         */
        private val speed = Regex("""(?:un5|bt3): speed (\d+)% \(([\d.]+) game blanks/s, ([\d.]+) pictures/s over ([\d.]+) s(?:, ([^);]*))?""")

        /** Null when the log file does not exist. */
        fun read(paths: GamePaths): PerfReport? {
            val log = File(paths.root, "un5_log.txt")
            if (!log.exists()) return null
            var gpu = ""
            var renderer = ""
            var resolution = ""
            val fight = ArrayList<Pair<Int, Double>>() // percent, pictures/s
            val menu = ArrayList<Int>()
            val recent = ArrayDeque<String>()
            // Header values are overwritten, so the last one in the log wins; both the GPU and GL
            // renderer lines set gpu.
            log.forEachLine { line ->
                when {
                    "un5: GPU: " in line -> gpu = line.substringAfter("un5: GPU: ").substringBefore(", driver").trim()
                    "un5: GL renderer: " in line -> gpu = line.substringAfter("un5: GL renderer: ").substringBefore(" (").trim()
                    "un5: GPU renderer: " in line -> renderer = line.substringAfter("un5: GPU renderer: ").trim()
                    "un5: internal resolution " in line -> resolution = line.substringAfter("un5: internal resolution ").trim()
                }
                val m = speed.find(line) ?: return@forEachLine
                val percent = m.groupValues[1].toInt()
                // An unreadable window counts as 0 s, so that sample is kept.
                val window = m.groupValues[4].toDoubleOrNull() ?: 0.0
                val notes = m.groupValues[5]
                // Skip samples taken over a window longer than 30 s or with the menu open.
                if (window > 30.0 || "menu was open" in notes) return@forEachLine
                // Only a note that is exactly "fight" counts as fight; any other note, or none,
                // goes into the menu average.
                if (notes == "fight") {
                    fight += percent to (m.groupValues[3].toDoubleOrNull() ?: 0.0)
                } else {
                    menu += percent
                }
                // A bt3 line lacks "un5: " and is kept whole, up to 140 characters.
                recent.addLast(line.substringAfter("un5: ").take(140))
                if (recent.size > 12) recent.removeFirst()
            }
            // Integer averages truncate: samples 99 and 100 average 99.
            return PerfReport(
                gpu = gpu,
                renderer = renderer,
                resolution = resolution,
                fightSamples = fight.size,
                fightAvg = if (fight.isEmpty()) 0 else fight.sumOf { it.first } / fight.size,
                fightMin = fight.minOfOrNull { it.first } ?: 0,
                fightFps = if (fight.isEmpty()) 0.0 else fight.sumOf { it.second } / fight.size,
                menuAvg = if (menu.isEmpty()) 0 else menu.sum() / menu.size,
                lines = recent.toList(),
            )
        }
    }
}
