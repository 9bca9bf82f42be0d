/*
 * Hands a training request from arm to consume, keeping it in memory and writing it as JSON under
 * the game root. consume prefers the memory copy and otherwise reads, deletes and age-checks the
 * file.
 */
package com.calrelix.hiddenleaf.engine

import com.calrelix.hiddenleaf.data.GamePaths
import java.io.File
import org.json.JSONObject

object TrainingQueue {
    data class Request(
        val server: String,
        val name: String,
        val fp: String,
        val inputMode: String,
        val delay: Int,
        val relay: Boolean,
    )

    @Volatile var pending: Request? = null
        private set

    fun arm(paths: GamePaths, req: Request) {
        pending = req
        runCatching {
            val dir = File(paths.root, "online"); dir.mkdirs()
            File(dir, "training.txt").writeText("1\n")
            File(dir, "training_ui.json").writeText(JSONObject()
                .put("server", req.server).put("name", req.name).put("fp", req.fp)
                .put("inputMode", req.inputMode).put("delay", req.delay).put("relay", req.relay)
                .put("at", System.currentTimeMillis() / 1000).toString())
        }
    }

    fun consume(paths: GamePaths): Request? {
        // Nulling pending makes an in-memory request deliverable once; the file arm wrote stays on
        // disk.
        pending?.let { pending = null; return it }
        val f = File(paths.root, "online/training_ui.json")
        if (!f.exists()) return null
        val text = runCatching { f.readText() }.getOrNull()
        // Deleting before parsing means a stale or malformed file is dropped, not retried.
        runCatching { f.delete() }
        if (text.isNullOrBlank()) return null
        return runCatching {
            val o = JSONObject(text)
            // Requests older than 180 s or more than 60 s in the future are stale
            val age = System.currentTimeMillis() / 1000 - o.optLong("at", 0)
            // A missing "at" defaults to 0, giving a huge age, so the request is rejected.
            if (age !in -60L..180L) return null
            // A missing server, name or fp throws, and runCatching turns that into null.
            Request(o.getString("server"), o.getString("name"), o.getString("fp"),
                o.optString("inputMode", "any"), o.optInt("delay", 0), o.optBoolean("relay", true))
        }.getOrNull()
    }

    fun clear() { pending = null }
}
