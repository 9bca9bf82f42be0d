/*
 * Finds out whether a newer app build is published on GitHub and gathers its release notes. check
 * first scans the releases API through bestFromApi; if that throws or finds nothing, a non-dev
 * build falls back to bestFromAtom, which reads the releases atom feed and the expanded-assets
 * HTML. A candidate that is not a nightly must still compare higher than the current version name.
 * Nightly notes are the release body, while other notes come from fetchChangelog, which tries raw
 * changelog files at the tag and then at main before falling back to the body. versionOf, parse,
 * compare and compareVersions share one rule: a dot-separated numeric core before the first '-'.
 */
package com.calrelix.hiddenleaf.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Locale

/** `owner/name` of the app's GitHub repository. */
const val REPO: String = "example-dev/HiddenLeaf"

/** Web link to the app's GitHub repository. */
const val REPO_URL: String = "https://github.com/$REPO"

object AppUpdates {

    suspend fun check(currentName: String, currentCode: Int, lang: String = Locale.getDefault().language): UpdateInfo? {
        // A name containing "-dev" marks a dev build, which only follows the android-nightly
        // release and never uses the atom fallback.
        val dev = currentName.contains("-dev")
        // Any error from the API path, such as a network or JSON failure, becomes null so that the
        // atom path can still run.
        val candidate = try {
            bestFromApi(dev, currentCode)
        } catch (_: Throwable) {
            null
        } ?: if (dev) null else bestFromAtom()
        if (candidate == null) return null
        // Nightlies skip this test because bestFromApi has already checked their dev.N number
        // against currentCode.
        if (!candidate.nightly && compareVersions(candidate.version, currentName) <= 0) return null

        val notes = if (candidate.nightly) candidate.body
        else fetchChangelog(candidate.tag, candidate.version, lang, candidate.body)
        return UpdateInfo(candidate.version, notes, candidate.apkUrl, candidate.size, candidate.nightly)
    }

    /**
     * Varre a lista de releases (per_page=30) uma vez e devolve a melhor:
     *  - mainline: release estável mais alta com .apk;
     *  - dev: o android-nightly se o marcador dev.N passou do build atual.
     */
    private suspend fun bestFromApi(dev: Boolean, currentCode: Int): Candidate? {
        // Only one page of at most 30 releases is read, so older releases are never considered.
        val releases = JSONArray(Net.getText("https://api.github.com/repos/$REPO/releases?per_page=30"))
        var best: Candidate? = null
        for (i in 0 until releases.length()) {
            val r = releases.getJSONObject(i)
            if (r.optBoolean("draft")) continue
            val tag = r.optString("tag_name")
            // A release with no .apk asset is skipped even if its tag is the newest.
            val asset = apkAsset(r) ?: continue
            if (dev) {
                // Para quem usa dev só conta o android-nightly; o número vem do marcador dev.N do body.
                if (tag != "android-nightly") continue
                // The first dev.N in the body gives the build number, and a nightly without one
                // ends the whole scan with null. For example, a body with "dev.57" and currentCode
                // 56 yields "0.0.0-dev.57".
                val n = Regex("dev\\.(\\d+)").find(r.optString("body"))
                    ?.groupValues?.get(1)?.toIntOrNull() ?: return null
                if (n > currentCode) {
                    return Candidate("0.0.0-dev.$n", tag, "", asset.first, asset.second, nightly = true)
                }
                // The scan ends at the first android-nightly release that has an .apk, whether or
                // not it is newer.
                return null // sem dev novo; mainline não se aplica a quem usa dev
            }
            // A bare tag such as "1.2" equals its own version string, so versionOf rejects it and
            // the release is skipped.
            val ver = versionOf(tag) ?: continue
            // Only a strictly greater version replaces best, so on a tie the earlier release in
            // API order is kept.
            if (best == null || compareVersions(ver, best.version) > 0) {
                best = Candidate(ver, tag, r.optString("body").trim().take(12000),
                    asset.first, asset.second, nightly = false)
            }
        }
        return best
    }

    /**
     * Descoberta pelo atom: escolhe a versão mais alta entre as tags;
     * o .apk vem do HTML do expanded_assets.
     */
    private suspend fun bestFromAtom(): Candidate? {
        val atom = Net.getText("https://github.com/$REPO/releases.atom")
        var best: Pair<String, String>? = null
        for (t in parseAtomTags(atom)) {
            val v = versionOf(t) ?: continue
            // As in bestFromApi, ties keep the tag seen first in the feed.
            if (best != null && compareVersions(v, best.first) <= 0) continue
            best = v to t
        }
        val (ver, tag) = best ?: return null
        // URLEncoder writes spaces as "+", so they are turned into %20 to form a valid path
        // segment.
        val enc = URLEncoder.encode(tag, "UTF-8").replace("+", "%20")
        val html = Net.getText("https://github.com/$REPO/releases/expanded_assets/$enc")
        // Takes the first case-insensitive href to an .apk under this repository's download path;
        // the HTML gives no size, so the candidate carries -1.
        val rel = Regex("""href="(/${Regex.escape(REPO)}/releases/download/[^"]+\.apk)"""",
            RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1) ?: return null
        return Candidate(ver, tag, "", "https://github.com$rel", -1L, nightly = false)
    }

    /**
     * toSet removes tags that the feed links more than once while keeping their first-seen order.
     */
    internal fun parseAtomTags(xml: String): List<String> =
        Regex("/releases/tag/([^\"<\\s]+)").findAll(xml).map { it.groupValues[1] }.toSet().toList()

    /**
     * Changelog do app (raw do repo) no idioma escolhido; se não houver arquivo
     * traduzido, extrai a seção do idioma do body da release; em último caso o body.
     */
    private suspend fun fetchChangelog(tag: String, version: String, lang: String, fallbackBody: String): String {
        // The translated file is tried before the English one for the same ref.
        val codes = when (lang.lowercase()) {
            "pt" -> listOf("CHANGELOG.pt-BR.md", "CHANGELOG.md")
            "es" -> listOf("CHANGELOG.es.md", "CHANGELOG.md")
            else -> listOf("CHANGELOG.md")
        }
        // distinct avoids fetching the same files twice when the tag is itself "main".
        for (ref in listOf(tag, "main").distinct()) {
            val base = "https://raw.githubusercontent.com/$REPO/$ref"
            for (code in codes) {
                val text = fetchOrEmpty("$base/$code")
                if (text.isNotBlank()) {
                    // section falls back to the first "## " block when no heading names the
                    // version, so any file with a heading returns text.
                    val sec = section(text, version)
                    if (sec.isNotBlank()) return sec
                }
            }
        }
        val byLang = extractBodyForLanguage(fallbackBody, lang)
        return byLang.ifBlank { fallbackBody.trim().take(8000) }
    }

    /**
     * Any failure yields "", which the caller treats like a missing file.
     */
    private suspend fun fetchOrEmpty(url: String): String =
        try { Net.getText(url) } catch (_: Throwable) { "" }

    /** Notas empacotadas no APK (assets/changelog/). */
    fun loadBundledNotes(context: Context, version: String, lang: String = Locale.getDefault().language): String {
        val names = when (lang.lowercase()) {
            "pt" -> listOf("changelog/CHANGELOG.pt-BR.md", "changelog/CHANGELOG.md")
            "es" -> listOf("changelog/CHANGELOG.es.md", "changelog/CHANGELOG.md")
            else -> listOf("changelog/CHANGELOG.md")
        }
        for (name in names) {
            val text = try {
                // A missing asset throws, so this becomes "" and the next name is tried.
                context.assets.open(name).bufferedReader().use { it.readText() }
            } catch (_: Throwable) {
                ""
            }
            if (text.isNotBlank()) {
                val sec = section(text, version)
                if (sec.isNotBlank()) return sec
            }
        }
        return ""
    }

    /** Tira o prefixo "android-" da tag; null se não houver prefixo ou o resto não for versão. */
    internal fun versionOf(tag: String): String? {
        // For example, "android-1.2.3" and "v1.2" map to "1.2.3" and "1.2".
        val v = tag.removePrefix("android-").removePrefix("v")
        return v.takeIf { parse(it) != null && it != tag }
    }

    /** versionCode esperado de um vName. */
    internal fun expectedVersionCode(vName: String): Int {
        // Core parts that are not numbers count as 0.
        val core = vName.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        val pre = vName.substringAfter('-', "")
        // A stable name gets 99; a pre-release gets its first number clamped to 1..98, or 1 if it
        // has none. For example, "1.4.2-beta.3" gives 1040203 and "1.4.2" gives 1040299.
        val n = if (pre.isEmpty()) 99
            else (Regex("\\d+").find(pre)?.value?.toIntOrNull() ?: 1).coerceIn(1, 98)
        return ((core.getOrElse(0) { 0 } * 10000 +
                core.getOrElse(1) { 0 } * 100 +
                core.getOrElse(2) { 0 }) * 100 + n).coerceAtLeast(1)
    }

    /** Bloco do changelog até o próximo cabeçalho; prefere o da versão pedida. */
    internal fun section(changelog: String, version: String? = null): String {
        // Carriage returns are removed so that CRLF text splits the same way as LF text.
        val lines = changelog.replace("\r", "").lines()
        var start = lines.indexOfFirst { it.startsWith("## ") }
        if (!version.isNullOrBlank()) {
            val i = lines.indexOfFirst { it.startsWith("## ") && it.contains(version) }
            if (i >= 0) start = i
        }
        if (start < 0) return ""
        val end = (start + 1 until lines.size).firstOrNull { lines[it].startsWith("## ") } ?: lines.size
        // The heading line is left out and the result is capped at 8000 characters.
        return lines.subList(start + 1, end).joinToString("\n").trim().take(8000)
    }

    internal fun extractBodyForLanguage(body: String, lang: String): String {
        if (body.isBlank()) return ""
        val lines = body.replace("\r", "").lines()
        val markers = when (lang.lowercase()) {
            "pt" -> listOf("Português")
            "es" -> listOf("Español")
            else -> listOf("English")
        }
        val start = lines.indexOfFirst { ln ->
            ln.startsWith("## ") && markers.any { ln.contains(it, ignoreCase = true) }
        }
        // When the body has no heading for the language, the whole body is used instead.
        if (start < 0) return body.trim().take(8000)
        val end = (start + 1 until lines.size).firstOrNull { lines[it].startsWith("## ") } ?: lines.size
        return lines.subList(start + 1, end).joinToString("\n").trim().take(8000)
    }

    /** Compara versões: núcleo numérico, depois a parte de pré-release; estável > pré-release. */
    internal fun compareVersions(a: String, b: String): Int {
        // Names with an unparseable core compare as version 0.
        val ca = parse(a) ?: listOf(0)
        val cb = parse(b) ?: listOf(0)
        val d = compare(ca, cb)
        if (d != 0) return d
        val pa = a.substringAfter('-', "")
        val pb = b.substringAfter('-', "")
        return when {
            pa.isEmpty() && pb.isEmpty() -> 0
            // With equal cores, a stable build ranks above a pre-release, so "1.2.0" >
            // "1.2.0-rc.1".
            pa.isEmpty() -> 1
            pb.isEmpty() -> -1
            else -> {
                val xa = pa.split('.')
                val xb = pb.split('.')
                for (i in 0 until minOf(xa.size, xb.size)) {
                    val na = xa[i].toIntOrNull()
                    val nb = xb[i].toIntOrNull()
                    // Numeric identifiers compare as numbers, so "rc.10" > "rc.9"; any other pair
                    // compares as text.
                    val c = if (na != null && nb != null) na.compareTo(nb) else xa[i].compareTo(xb[i])
                    if (c != 0) return c
                }
                // When one pre-release is a prefix of the other, the longer one ranks higher.
                xa.size - xb.size
            }
        }
    }

    private fun apkAsset(r: JSONObject): Pair<String, Long>? {
        val assets = r.optJSONArray("assets") ?: return null
        for (i in 0 until assets.length()) {
            val asset = assets.getJSONObject(i)
            val name = asset.optString("name")
            // The .apk match is case-sensitive, and a missing size becomes -1.
            if (name.endsWith(".apk")) {
                return asset.getString("browser_download_url") to asset.optLong("size", -1L)
            }
        }
        return null
    }

    private fun parse(v: String): List<Int>? {
        // A single part that is not a number makes the whole version unparseable, so "1.2.x" gives
        // null.
        val nums = v.substringBefore('-').split('.').map { it.toIntOrNull() ?: return null }
        return nums.ifEmpty { null }
    }

    private fun compare(a: List<Int>, b: List<Int>): Int {
        for (i in 0 until maxOf(a.size, b.size)) {
            // Missing parts count as 0, so "1.2" equals "1.2.0".
            val d = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (d != 0) return d
        }
        return 0
    }

    /**
     * Holds the chosen release; size is -1 when unknown, and body is empty for atom candidates.
     */
    private data class Candidate(
        val version: String,
        val tag: String,
        val body: String,
        val apkUrl: String,
        val size: Long,
        val nightly: Boolean,
    )
}
