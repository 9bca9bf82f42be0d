/*
 * Builds a plain-text support report and can save it as a file in the public Downloads collection.
 * build() writes its sections in a fixed order: device and memory facts, the tail of ActivityLog,
 * a listing of paths.root with a few config files, the game's current run log and up to two older
 * ones, then a logcat dump. saveToDownloads() first creates the MediaStore entry and only then
 * calls build(), so each saved file holds a freshly gathered report.
 */
package com.calrelix.hiddenleaf.data

import android.app.ActivityManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Gathers a support log: device facts, the rolling activity log (what the app did), the
 * game's own debug log, and a logcat dump.
 */
class LogExport(private val context: Context, private val paths: GamePaths) {

    /** Builds the full report as text. */
    fun build(): String = buildString {
        val pm = context.packageManager
        // If the package lookup throws or versionName is null, the header shows "?" instead.
        val versionName = runCatching { pm.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull() ?: "?"
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())

        appendLine("Hidden Leaf log  $time")
        appendLine("app ${context.packageName} $versionName")
        appendLine("device ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE}), Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            appendLine("SoC ${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}")
        }
        appendLine("hardware ${Build.HARDWARE}, board ${Build.BOARD}, ABIs ${Build.SUPPORTED_ABIS.joinToString()}")
        val mem = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mem)
        // totalMem is in bytes and the integer division truncates, so 3,900,000,000 bytes prints
        // as 3719 MB.
        appendLine("memory ${mem.totalMem / (1024 * 1024)} MB")
        // The marker file is flattened onto one line, and any failure to read it, a missing file
        // included, is reported as "not installed".
        val marker = runCatching { paths.installedMarker.readText().replace('\n', ' ') }.getOrNull()
        appendLine("game data: ${if (marker != null) marker else "not installed"}")
        appendLine()
        appendLine("===== app_activity.txt (what the app did: installs, packs, mods, drivers, updates, errors) =====")
        val activity = ActivityLog.tail(1500)
        if (activity.isEmpty()) appendLine("(empty)") else activity.forEach { appendLine(it) }

        appendLine()
        appendLine("===== the game folder =====")
        // A failure partway through ends the listing with a note, and lines already appended stay
        // in the report.
        runCatching {
            paths.root.listFiles()?.sortedBy { it.name }?.forEach { entry ->
                if (entry.isDirectory) {
                    // Each top-level folder is summed over all nested files, and its MB figure
                    // truncates, so a folder under 1 MB shows 0.
                    val files = entry.walkTopDown().filter { it.isFile }.toList()
                    appendLine("${entry.name}/  ${files.size} files, ${files.sumOf { it.length() } / (1024 * 1024)} MB")
                    // For these three folders only, the names of their direct subfolders are
                    // listed, one level deep.
                    if (entry.name == "textures" || entry.name == "textures_off" || entry.name == "modlib") {
                        entry.listFiles()?.filter { it.isDirectory }?.sortedBy { it.name }?.forEach { sub ->
                            appendLine("    ${sub.name}/")
                        }
                    }
                } else {
                    appendLine("${entry.name}  ${entry.length()} bytes")
                }
            }
        }.onFailure { appendLine("(could not be listed: ${it.message})") }
        listOf("un5_settings.txt", "un5_mods.txt", "hl_env.txt", "gpu_name.txt").forEach { name ->
            val f = File(paths.root, name)
            if (f.exists()) {
                appendLine("--- $name")
                // At most 200 lines are copied, and a read error leaves just the "---" header.
                runCatching { f.readLines().take(200).forEach { appendLine(it) } }
            }
        }

        appendLine()
        appendLine("===== un5_log.txt (the game's last run) =====")
        val runLog = File(paths.root, "un5_log.txt")
        if (runLog.exists()) {
            // Unlike the other file reads, this one is not wrapped in runCatching, so an I/O error
            // here leaves build() with an exception.
            val lines = runLog.readLines()
            // For example, a 3500-line log prints "(500 earlier lines left out)" and then its last
            // 3000 lines.
            if (lines.size > 3000) appendLine("(${lines.size - 3000} earlier lines left out)")
            lines.takeLast(3000).forEach { append(it).append('\n') }
        } else {
            appendLine("(none: the game has not been started yet)")
        }
        // Logs of earlier runs, if present.
        listOf("un5_log.1.txt" to "the run before", "un5_log.2.txt" to "two runs before")
            .forEach { (name, label) ->
                val old = File(paths.root, name)
                if (old.exists()) {
                    appendLine()
                    // The timestamp uses the device's default locale format, unlike the fixed
                    // pattern in the report header.
                    appendLine("===== $name ($label, ${DateFormat.getDateTimeInstance().format(Date(old.lastModified()))}) =====")
                    val lines = runCatching { old.readLines() }.getOrDefault(emptyList())
                    if (lines.size > 600) appendLine("(${lines.size - 600} earlier lines left out)")
                    lines.takeLast(600).forEach { appendLine(it) }
                }
            }

        appendLine()
        appendLine("===== logcat (this app) =====")
        append(logcat("main,system,crash", 4000))
    }

    /**
     * The -d flag dumps the log and exits, -b selects the buffers and -t keeps the last N lines;
     * stderr is merged so that logcat's own error text also lands in the report.
     */
    private fun logcat(buffers: String, lines: Int): String = runCatching {
        val proc = ProcessBuilder(
            "logcat", "-d", "-v", "threadtime", "-b", buffers, "-t", lines.toString()
        ).redirectErrorStream(true).start()
        // All output is read before waitFor(), so the process cannot stall on a full output pipe.
        val text = proc.inputStream.bufferedReader().readText()
        proc.waitFor()
        text
    }.getOrElse { "(logcat could not be read: ${it.message})\n" }

    /** Saves the report to the public Downloads folder. */
    @Throws(IOException::class)
    fun saveToDownloads(): Pair<Uri, String> {
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
        val name = "HiddenLeaf-log-$stamp.txt"
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, "text/plain")
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        // If insert returns null, error() throws IllegalStateException with this message.
        val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: error("Downloads is not available")
        // When openOutputStream returns null, nothing is written, but the uri and name are still
        // returned.
        context.contentResolver.openOutputStream(uri)?.use { out ->
            out.write(build().toByteArray())
        }
        return uri to name
    }
}
