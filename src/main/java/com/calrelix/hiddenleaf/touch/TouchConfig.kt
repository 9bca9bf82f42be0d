/*
 * Holds the touch-pad settings and converts them to and from JSON. toJson writes every field along
 * with version 5. fromJson reads each field back with a default, clamps numbers into fixed ranges,
 * and falls back to the default enum value when a stored name is missing or unknown. placeOf
 * resolves one button's placement by checking the player's overrides before the scene defaults.
 * Placements in both maps and in macros pass through the private helpers json and placement, so
 * writing and reading share the same short keys.
 */
package com.calrelix.hiddenleaf.touch

import org.json.JSONArray
import org.json.JSONObject

/**
 * The full touch-pad configuration. Per-button look (position, scale,
 * opacity, visibility) lives in [places], keyed by "<SCENE>.<control>",
 * and falls back to the scene [PadDefaults] until the player overrides it.
 */
data class TouchConfig(
    val mode: TouchMode = TouchMode.AUTO,
    val skin: PadSkin = PadSkin.PLAYSTATION,
    val style: PadStyle = PadStyle.INK,
    /** pad opacity, percent */
    val opacity: Int = 75,
    /** button scale */
    val scale: Float = 1f,
    val haptics: Boolean = true,
    val sticksFloat: Boolean = true,
    /** per-button overrides, key = "<SCENE>.<control>" */
    val places: Map<String, Placement> = emptyMap(),
    /** which pad layout to draw */
    val layout: TouchLayout = TouchLayout.MOBILE,
    val autoMode: Boolean = true,
    /** the classic-pad arrangement, saved separately from [places] */
    val classicPlaces: Map<String, Placement> = emptyMap(),
    /** the player's touch macros */
    val macros: List<Macro> = emptyList(),
    val menuTouch: Boolean = false,
    val showNames: Boolean = false,
    val pro: ProTouch = ProTouch(),
) {
    /**
     * Looks up a key such as "<scene name>.<control name>" in places, and only if that is absent
     * falls back to the scene default; the result can still be null when the scene has no default
     * for that control.
     */
    fun placeOf(scene: PadScene, c: Ctl): Placement? =
        places[scene.name + "." + c.name] ?: PadDefaults.of(scene)[c]

    fun toJson(): JSONObject = JSONObject().apply {
        // fromJson reads places only when the version is at least 3, and menuGestures only when it
        // is at least 5, so this number must stay at 5 or above for both to round-trip.
        put("version", 5)
        put("mode", mode.name)
        put("skin", skin.name)
        put("style", style.name)
        put("opacity", opacity)
        put("scale", scale.toDouble())
        put("haptics", haptics)
        put("sticksFloat", sticksFloat)
        put("places", JSONObject().apply {
            for ((k, p) in places) put(k, p.json())
        })
        put("layout", layout.name)
        put("autoMode", autoMode)
        // menuTouch is stored under the key "menuGestures", and fromJson reads it back under that
        // same key.
        put("menuGestures", menuTouch)
        put("showNames", showNames)
        put("pro", pro.json())
        put("classicPlaces", JSONObject().apply {
            for ((k, p) in classicPlaces) put(k, p.json())
        })
        put("macros", JSONArray().apply {
            for (m in macros) put(JSONObject().apply {
                put("id", m.id)
                put("name", m.name)
                put("repeat", m.repeat)
                m.place?.let { put("place", it.json()) }
                put("steps", JSONArray().apply {
                    // Each step is stored as a two-element array of buttons then ms, the index
                    // order fromJson reads back.
                    for (s in m.steps) put(JSONArray().put(s.buttons).put(s.ms))
                })
            })
        })
    }

    companion object {
        /**
         * Uses the short keys x, y, s, v and o, which placement reads back.
         */
        private fun Placement.json(): JSONObject = JSONObject()
            .put("x", x.toDouble())
            .put("y", y.toDouble())
            .put("s", scale.toDouble())
            .put("v", visible)
            .put("o", opacity)

        /**
         * Missing keys default to the centre 0.5, scale 1 and full opacity; out-of-range values
         * are clamped, so x 1.3 becomes 1, scale 3.0 becomes 2.5 and opacity 5 becomes 10.
         */
        private fun placement(j: JSONObject): Placement = Placement(
            x = j.optDouble("x", 0.5).toFloat().coerceIn(0f, 1f),
            y = j.optDouble("y", 0.5).toFloat().coerceIn(0f, 1f),
            scale = j.optDouble("s", 1.0).toFloat().coerceIn(0.4f, 2.5f),
            visible = j.optBoolean("v", true),
            opacity = j.optInt("o", 100).coerceIn(10, 100),
        )

        /**
         * An empty or unknown enum name makes valueOf throw, and runCatching turns that into the
         * default. Top-level opacity clamps to 10..100 and scale to 0.5..2.0, a narrower scale
         * range than per-button placements allow.
         */
        fun fromJson(o: JSONObject): TouchConfig = TouchConfig(
            mode = runCatching { TouchMode.valueOf(o.optString("mode")) }
                .getOrDefault(TouchMode.AUTO),
            skin = runCatching { PadSkin.valueOf(o.optString("skin")) }
                .getOrDefault(PadSkin.PLAYSTATION),
            style = runCatching { PadStyle.valueOf(o.optString("style")) }
                .getOrDefault(PadStyle.INK),
            opacity = o.optInt("opacity", 75).coerceIn(10, 100),
            scale = o.optDouble("scale", 1.0).toFloat().coerceIn(0.5f, 2.0f),
            haptics = o.optBoolean("haptics", true),
            sticksFloat = o.optBoolean("sticksFloat", true),
            places = buildMap {
                // Data without a version counts as version 1, so its places are ignored and every
                // button uses the scene defaults.
                if (o.optInt("version", 1) >= 3) {
                    val pl = o.optJSONObject("places")
                    if (pl != null) {
                        val it = pl.keys()
                        while (it.hasNext()) {
                            val k = it.next()
                            // Keys whose value is not a JSON object are skipped rather than
                            // failing the load.
                            pl.optJSONObject(k)?.let { put(k, placement(it)) }
                        }
                    }
                }
            },
            layout = runCatching { TouchLayout.valueOf(o.optString("layout")) }
                .getOrDefault(TouchLayout.MOBILE),
            autoMode = o.optBoolean("autoMode", true),
            classicPlaces = buildMap {
                o.optJSONObject("classicPlaces")?.let { cp ->
                    val keys = cp.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        cp.optJSONObject(k)?.let { put(k, placement(it)) }
                    }
                }
            },
            macros = buildList {
                // When the macros array is absent, the result is an empty list.
                val arr = o.optJSONArray("macros") ?: return@buildList
                for (i in 0 until arr.length()) {
                    val mo = arr.optJSONObject(i) ?: continue
                    val steps = buildList {
                        val sa = mo.optJSONArray("steps")
                        if (sa != null) for (k in 0 until sa.length()) {
                            val st = sa.optJSONArray(k) ?: continue
                            // A step missing its duration gets 100 ms, and durations clamp to
                            // 16..5000, so 10 becomes 16; a missing button mask becomes 0.
                            add(MacroStep(st.optInt(0), st.optInt(1, 100).coerceIn(16, 5000)))
                        }
                    }
                    // An empty or missing id or name falls back to its array position, so the
                    // third macro becomes "m2" with name "M3".
                    add(Macro(id = mo.optString("id").ifEmpty { "m$i" },
                        name = mo.optString("name").ifEmpty { "M${i + 1}" },
                        steps = steps,
                        repeat = mo.optBoolean("repeat"),
                        place = mo.optJSONObject("place")?.let { placement(it) }))
                }
            },
            menuTouch = if (o.optInt("version", 1) >= 5) o.optBoolean("menuGestures", false) else false,
            showNames = o.optBoolean("showNames", false),
            pro = o.optJSONObject("pro")?.let { ProTouch.fromJson(it) } ?: ProTouch(),
        )
    }
}
