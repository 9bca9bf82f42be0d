/*
 * Persists a PadMap as indented JSON in controller.json under the given root; load falls back to
 * defaults on any read or parse error.
 */
package com.calrelix.hiddenleaf.touch

import java.io.File
import org.json.JSONObject

/** Guarda el mapa en controller.json (escritura vía temporal + renameTo). */
class PadMapStore(root: File) {
    val file = File(root, "controller.json")

    fun load(): PadMap = runCatching {
        if (file.exists()) PadMap.fromJson(JSONObject(file.readText())) else PadMap()
    }.getOrDefault(PadMap())

    fun save(m: PadMap) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(m.toJson().toString(2))
        // If the rename fails, the contents are copied over directly and the temp file is removed.
        if (!tmp.renameTo(file)) { file.writeText(tmp.readText()); tmp.delete() }
    }
}
