/*
 * Persists the TouchConfig as indented JSON in touch.json under the given root; load falls back to
 * defaults on any read or parse error.
 */
package com.calrelix.hiddenleaf.touch

import java.io.File
import org.json.JSONObject

class TouchStore(root: File) {
    val file = File(root, "touch.json")

    fun load(): TouchConfig = runCatching {
        if (file.exists()) TouchConfig.fromJson(JSONObject(file.readText())) else TouchConfig()
    }.getOrDefault(TouchConfig())

    fun save(c: TouchConfig) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(c.toJson().toString(2))
        if (!tmp.renameTo(file)) { file.writeText(tmp.readText()); tmp.delete() }
    }
}
