/*
 * Fetches the downloadable driver releases of a DriverSource's GitHub repo. releases tries the
 * JSON API first; if that throws anything, it falls back to reading the Atom feed and each tag's
 * expanded_assets page, capped at 8 releases. Both paths keep only .zip/.adpkg assets that
 * source.androidZip accepts and drop releases left with none. All HTTP goes through Net.getText.
 */
package com.calrelix.hiddenleaf.data

import org.json.JSONArray
import java.net.URLEncoder

object DriverSources {

    /** Releases of [source]: from the GitHub API, or from the Atom feed if that fails. */
    suspend fun releases(source: DriverSource, count: Int = 12): List<DriverRelease> =
        runCatching { releasesFromApi(source, count) }.getOrElse { releasesFromAtom(source, minOf(count, 8)) }

    /** Primary path: api.github.com JSON; drafts are skipped and only .zip/.adpkg assets kept. */
    private suspend fun releasesFromApi(source: DriverSource, count: Int): List<DriverRelease> {
        // per_page limits the response to count releases, but drafts and asset-less releases are
        // dropped afterwards, so fewer may be returned.
        val text = Net.getText("https://api.github.com/repos/${source.repo}/releases?per_page=$count")
        val arr = JSONArray(text)
        val out = ArrayList<DriverRelease>()
        for (i in 0 until arr.length()) {
            val r = arr.optJSONObject(i) ?: continue
            if (r.optBoolean("draft")) continue
            val assets = ArrayList<DriverAsset>()
            val aa = r.optJSONArray("assets")
            if (aa != null) for (j in 0 until aa.length()) {
                val a = aa.optJSONObject(j) ?: continue
                val n = a.optString("name")
                // The extension test ignores case, so "Driver.ZIP" passes; androidZip must also
                // accept the name.
                if ((n.endsWith(".zip", true) || n.endsWith(".adpkg", true)) &&
                    source.androidZip(n)) {
                    assets.add(DriverAsset(n, a.optString("browser_download_url"), a.optLong("size")))
                }
            }
            if (assets.isEmpty()) continue
            out.add(DriverRelease(
                r.optString("name").ifBlank { r.optString("tag_name") },
                r.optString("tag_name"),
                r.optString("published_at").take(10),
                assets))
        }
        return out
    }

    /** Fallback path: releases.atom lists tags; each release's assets
     *  come from its expanded_assets page. */
    private suspend fun releasesFromAtom(source: DriverSource, count: Int): List<DriverRelease> {
        val atom = Net.getText("https://github.com/${source.repo}/releases.atom")
        val entryRe = Regex("<entry>(.*?)</entry>", RegexOption.DOT_MATCHES_ALL)
        // The tag runs until a quote, '<' or whitespace ends the link.
        val tagRe = Regex("/releases/tag/([^\"<\\s]+)")
        val titleRe = Regex("<title[^>]*>(.*?)</title>", RegexOption.DOT_MATCHES_ALL)
        val updRe = Regex("<updated>([0-9]{4}-[0-9]{2}-[0-9]{2})")
        val assetRe = Regex("href=\"(/${Regex.escape(source.repo)}/releases/download/[^\"]+\\.(?:zip|adpkg))\"", RegexOption.IGNORE_CASE)
        val out = ArrayList<DriverRelease>()
        for (em in entryRe.findAll(atom)) {
            // Checked before parsing, so at most count entries are fetched and kept.
            if (out.size >= count) break
            val entry = em.groupValues[1]
            val tag = tagRe.find(entry)?.groupValues?.get(1) ?: continue
            val name = titleRe.find(entry)?.groupValues?.get(1)?.trim().let { if (it.isNullOrBlank()) tag else it }
            val date = updRe.find(entry)?.groupValues?.get(1).orEmpty()
            // URLEncoder encodes form-style, turning a space into '+'; swapping in %20 makes it a
            // path segment, so "v1 beta" becomes "v1%20beta".
            val enc = URLEncoder.encode(tag, "UTF-8").replace("+", "%20")
            val page = runCatching {
                Net.getText("https://github.com/${source.repo}/releases/expanded_assets/$enc")
            }.getOrNull() ?: continue
            val assets = ArrayList<DriverAsset>()
            val seen = HashSet<String>()
            for (hm in assetRe.findAll(page)) {
                val href = hm.groupValues[1]
                // The same download link can appear more than once on the page; a repeat makes
                // seen.add return false.
                if (!seen.add(href)) continue
                val fn = href.substringAfterLast('/')
                // Hrefs are root-relative, so the host is prefixed; the size is unknown here and
                // stored as 0.
                if (source.androidZip(fn)) assets.add(DriverAsset(fn, "https://github.com$href", 0))
            }
            if (assets.isEmpty()) continue
            out.add(DriverRelease(name, tag, date, assets))
        }
        return out
    }
}
