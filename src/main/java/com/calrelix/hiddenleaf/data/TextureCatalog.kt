package com.calrelix.hiddenleaf.data

import org.json.JSONArray

/** The online list of texture packs, kept in the app's repository. */
object TextureCatalog {

    /** A JSON array of {"name", "description", "url", "size"}; entries without a url are left out. */
    const val URL = "https://raw.githubusercontent.com/$REPO/main/textures/catalog.json"

    suspend fun load(): List<CatalogPack> {
        val arr = JSONArray(Net.getText(URL))
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .filter { it.optString("url").isNotEmpty() }
            .map { CatalogPack(it.optString("name"), it.optString("description"), it.optString("url"), it.optLong("size")) }
    }
}
