/*
 * Unit tests for the input rules. PadTranslator turns Android key codes and joystick axes into Ps2
 * button bits and stick bytes. PadMap remaps keys and reads itself back from JSON, and PadMapStore
 * and TouchStore save to a folder and clamp values on load. Each store gets a TemporaryFolder so
 * no test sees another's files. Robolectric supplies working Android classes such as KeyEvent and
 * org.json on the JVM.
 */
package com.calrelix.hiddenleaf.touch

import android.view.KeyEvent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TouchRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun translatorMapsKeysHatTriggersAndSticks() {
        val t = PadTranslator(PadMap())
        assertTrue(t.key(KeyEvent.KEYCODE_BUTTON_B, true))
        // A keyboard key with no binding in the default PadMap gives false and sets no bit, so
        // buttons() still holds only circle.
        assertFalse(t.key(KeyEvent.KEYCODE_A, true))
        assertEquals(Ps2.CIRCLE, t.buttons())
        // Hat x -1 gives LEFT and hat y 1 gives DOWN; a left trigger at 0.9 sets L2, while a right
        // trigger at 0 sets nothing.
        t.axes(hatX = -1f, hatY = 1f, lTrigger = 0.9f, rTrigger = 0f, x = 0.1f, y = 0.5f, z = -1f, rz = 1f)
        assertEquals(Ps2.CIRCLE or Ps2.LEFT or Ps2.DOWN or Ps2.L2, t.buttons())
        // Sticks map -1..1 onto 0..255: z -1 gives 0, rz 1 gives 255 and y 0.5 gives 191, while x
        // 0.1 stays at the centre 128, so a small deflection counts as rest.
        assertEquals(listOf(128, 191, 0, 255), listOf(t.lx, t.ly, t.rx, t.ry))
        // The hat returning to the centre leaves no direction behind.
        t.axes(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
        t.key(KeyEvent.KEYCODE_BUTTON_B, false)
        assertEquals(0, t.buttons())
    }

    @Test
    fun remappingMovesAKeyToItsNewButton() {
        val t = PadTranslator(PadMap())
        t.key(KeyEvent.KEYCODE_BUTTON_A, true)
        assertEquals(Ps2.CROSS, t.buttons())
        // One key per button and one button per key: B loses circle, A is free.
        val map = PadMap().bind(Ps2.CROSS, KeyEvent.KEYCODE_BUTTON_B)
        assertEquals(listOf(KeyEvent.KEYCODE_BUTTON_B), map.keysFor(Ps2.CROSS))
        assertEquals(emptyList<Int>(), map.keysFor(Ps2.CIRCLE))
        // Swapping the map on a live translator drops the held A: under the new map A is bound to
        // nothing, so buttons() reads 0.
        t.map = map
        assertEquals(0, t.buttons())
        t.key(KeyEvent.KEYCODE_BUTTON_B, true)
        assertEquals(Ps2.CROSS, t.buttons())
        // bind marks the map as custom.
        assertTrue(map.custom)
    }

    @Test
    fun padMapPersistsAndDropsBadEntries() {
        val store = PadMapStore(tmp.root)
        val map = PadMap().bind(Ps2.SQUARE, KeyEvent.KEYCODE_BUTTON_L1).copy(menuCombo = MenuCombo.values().last())
        store.save(map)
        assertEquals(map, store.load())
        // Of these entries only BUTTON_B's survives fromJson: the non-numeric key "x" and the
        // BUTTON_A and KEYCODE_A entries are all dropped.
        val bad = JSONObject("""{"keys":{"${KeyEvent.KEYCODE_BUTTON_A}":48,"${KeyEvent.KEYCODE_A}":8192,
            "x":16,"${KeyEvent.KEYCODE_BUTTON_B}":8192},"menuCombo":"NOPE"}""")
        val loaded = PadMap.fromJson(bad)
        // The unknown combo name "NOPE" does not fail the load; it falls back to SELECT_START.
        assertEquals(mapOf(KeyEvent.KEYCODE_BUTTON_B to Ps2.CIRCLE), loaded.keys)
        assertEquals(MenuCombo.SELECT_START, loaded.menuCombo)
        // A file that is not valid JSON makes load give the default PadMap instead of throwing.
        store.file.writeText("{broken")
        assertEquals(PadMap(), store.load())
    }

    @Test
    fun touchConfigPersistsAndClamps() {
        val store = TouchStore(tmp.root)
        // With no file saved yet, load gives the defaults.
        assertEquals(TouchConfig(), store.load())
        val macro = Macro("m0", "M1", listOf(MacroStep(Ps2.CIRCLE, 40), MacroStep(0, 16)), repeat = true)
        val config = TouchConfig(opacity = 40, scale = 1.5f, showNames = true, macros = listOf(macro),
            places = mapOf("FIGHT.ATTACK" to Placement(0.5f, 0.5f, scale = 1.2f)))
        store.save(config)
        assertEquals(config, store.load())

        val raw = JSONObject(config.toJson().toString())
        // Out-of-range values are clamped on load: opacity 5 goes up to 10, scale 3.0 comes down
        // to 2.0, and a 9000 ms step comes down to 5000.
        raw.put("opacity", 5).put("scale", 3.0)
        // Each step is stored as an array whose index 1 holds the duration in ms, which is what
        // the steps[0].ms assert below reads.
        raw.getJSONArray("macros").getJSONObject(0).getJSONArray("steps").getJSONArray(0).put(1, 9000)
        val clamped = TouchConfig.fromJson(raw)
        assertEquals(10, clamped.opacity)
        assertEquals(2.0f, clamped.scale)
        assertEquals(5000, clamped.macros[0].steps[0].ms)
        // Places from before version 3 fall back to the scene defaults.
        assertTrue(TouchConfig.fromJson(raw.put("version", 2)).places.isEmpty())
    }
}
