package com.calrelix.hiddenleaf.data

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ActivityLog {

    private const val TAG = "HiddenLeaf"
    private const val KEEP = 3000

    private var file: File?   = null
    /**
     * Counts writes since process start and is changed only under the write lock.
     */
    private var writes        = 0
    /**
     * Not thread-safe on its own, so it is used only inside the synchronized write.
     */
    private val stamp         = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)


    /**
     * Points the log at "app_activity.txt" under the app's data root.
     */
    fun init(paths: GamePaths) {
        file = File(paths.root, "app_activity.txt")
    }

    /** The activity file, or null before [init]. */
    fun file(): File? = file

    // Lean helpers for the common levels.
    fun info(area: String, text: String) = write("I", area, text)
    fun warn(area: String, text: String) = write("W", area, text)

    /**
     * Error-level entry. When `e` is supplied, up to 40 lines of its stack
     * trace are appended underneath.
     */
    fun fail(area: String, text: String, e: Throwable? = null) {
        write("E", area, if (e != null) "$text: ${e.javaClass.name}: ${e.message}" else text)
        if (e != null) {
            val trace = Log.getStackTraceString(e)
                .trimEnd().lines().take(40)
                .joinToString("\n    ", prefix = "    ")
            // The whole trace is one entry, with each line indented four spaces.
            write("E", area, trace)
        }
    }

    @Suppress("TooGenericExceptionCaught")
    fun describe(resolver: ContentResolver, uri: Uri) = runCatching {
        // A null cursor, an empty cursor or any exception falls back to the raw URI string.
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { c ->
                if (!c.moveToFirst()) return@use null
                val name = c.getString(0) ?: "?"
                // A null size becomes -1, which is shown as "size unknown".
                val size = if (c.isNull(1)) -1L else c.getLong(1)
                "\"$name\", ${if (size >= 0) "$size bytes" else "size unknown"}, ${uri.authority}"
            }
    }.getOrNull() ?: uri.toString()

    /** Every line goes to logcat and, once [init] has run, to the activity file. */
    @Synchronized
    private fun write(level: String, area: String, text: String) {
        when (level) {
            "E"  -> Log.e(TAG, "[$area] $text")
            "W"  -> Log.w(TAG, "[$area] $text")
            else -> Log.i(TAG, "[$area] $text")
        }

        val f = file ?: return            // not initialised yet
        // A failed file write is dropped, so logging never throws, and logcat already has the
        // line.
        runCatching {
            f.appendText("${stamp.format(Date())} $level [$area] $text\n")
            // Cheap size cap so this can't fill storage: every 200 writes,
            // if it's over 600 000 bytes, keep just the newest KEEP lines.
            if (++writes % 200 == 0 && f.length() > 600_000) {
                val lines = f.readLines()
                // A file over 600 000 bytes with at most KEEP lines stays as it is. The trailing
                // newline keeps the next append on its own line.
                if (lines.size > KEEP) f.writeText(lines.takeLast(KEEP).joinToString("\n", postfix = "\n"))
            }
        }
    }

    /** The newest [lines] entries, or an empty list if none can be read. */
    fun tail(lines: Int): List<String> = runCatching { file?.readLines()?.takeLast(lines) }.getOrNull().orEmpty()
}
