/*
 * Holds the controller mapping from Android key codes to single-bit button values, plus the menu
 * combo, as an immutable value: bind returns a new PadMap instead of changing this one.
 * PadTranslator reads bitOf on every buttons() call. PadMapStore saves with toJson and loads with
 * fromJson, which drops bad entries instead of failing. bindable decides what fromJson accepts and
 * what PadTranslator records.
 */
package com.calrelix.hiddenleaf.touch

import android.view.KeyEvent
import org.json.JSONObject

/**
 * Mapa de controles: tecla física de Android -> bit de botón.
 */
data class PadMap(
    val keys: Map<Int, Int> = DEFAULT_KEYS,
    val menuCombo: MenuCombo = MenuCombo.SELECT_START
) {
    /** Bit asignado a la tecla, 0 si no tiene ninguno. */
    fun bitOf(keyCode: Int): Int = keys[keyCode] ?: 0

    /** Teclas asignadas a un botón, ordenadas. */
    fun keysFor(bit: Int): List<Int> = keys.filterValues { it == bit }.keys.sorted()

    /** Bindea la tecla al botón, quitándole la anterior del botón y la tecla al
     *  resto: una tecla = un botón, un botón = una tecla. */
    fun bind(bit: Int, keyCode: Int): PadMap {
        // Drops every key already bound to this bit, so the button keeps one key. Example: from
        // {A→16384, B→8192}, bind(16384, B) gives {B→8192} here, {} after the remove, then
        // {B→16384}.
        val k = keys.filterValues { it != bit }.toMutableMap()
        k.remove(keyCode)
        k[keyCode] = bit
        return copy(keys = k)
    }

    /**
     * JSON names must be strings, so key codes are written as decimal strings; fromJson turns them
     * back with toIntOrNull.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("version", 1)
        put("menuCombo", menuCombo.name)
        put("keys", JSONObject().apply { keys.forEach { (k, v) -> put(k.toString(), v) } })
    }

    companion object {
        /**
         * A linked map, so iteration and toJson keep this order; the sixteen values are distinct
         * single bits up to 32768, the same set as BUTTONS.
         */
        val DEFAULT_KEYS: Map<Int, Int> = linkedMapOf(
            KeyEvent.KEYCODE_BUTTON_A to Ps2.CROSS,
            KeyEvent.KEYCODE_BUTTON_B to Ps2.CIRCLE,
            KeyEvent.KEYCODE_BUTTON_X to Ps2.SQUARE,
            KeyEvent.KEYCODE_BUTTON_Y to Ps2.TRIANGLE,
            KeyEvent.KEYCODE_BUTTON_L1 to Ps2.L1,
            KeyEvent.KEYCODE_BUTTON_R1 to Ps2.R1,
            KeyEvent.KEYCODE_BUTTON_L2 to Ps2.L2,
            KeyEvent.KEYCODE_BUTTON_R2 to Ps2.R2,
            KeyEvent.KEYCODE_BUTTON_THUMBL to Ps2.L3,
            KeyEvent.KEYCODE_BUTTON_THUMBR to Ps2.R3,
            KeyEvent.KEYCODE_BUTTON_START to Ps2.START,
            KeyEvent.KEYCODE_BUTTON_SELECT to Ps2.SELECT,
            KeyEvent.KEYCODE_DPAD_UP to Ps2.UP,
            KeyEvent.KEYCODE_DPAD_DOWN to Ps2.DOWN,
            KeyEvent.KEYCODE_DPAD_LEFT to Ps2.LEFT,
            KeyEvent.KEYCODE_DPAD_RIGHT to Ps2.RIGHT,
        )

        /** Bits de los botones remapeables. */
        val BUTTONS = listOf(Ps2.CIRCLE, Ps2.CROSS, Ps2.TRIANGLE, Ps2.SQUARE, Ps2.R2, Ps2.L2, Ps2.L1,
            Ps2.R1, Ps2.R3, Ps2.L3, Ps2.START, Ps2.SELECT, Ps2.UP, Ps2.DOWN, Ps2.LEFT, Ps2.RIGHT)

        /**
         * The else branch strips both prefixes from the platform name, so a code with no case of
         * its own still gets a short label.
         */
        fun keyLabel(code: Int): String = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> "↑"; KeyEvent.KEYCODE_DPAD_DOWN -> "↓"
            KeyEvent.KEYCODE_DPAD_LEFT -> "←"; KeyEvent.KEYCODE_DPAD_RIGHT -> "→"
            KeyEvent.KEYCODE_BUTTON_A -> "A"; KeyEvent.KEYCODE_BUTTON_B -> "B"
            KeyEvent.KEYCODE_BUTTON_C -> "C"
            KeyEvent.KEYCODE_BUTTON_X -> "X"; KeyEvent.KEYCODE_BUTTON_Y -> "Y"
            KeyEvent.KEYCODE_BUTTON_Z -> "Z"
            KeyEvent.KEYCODE_BUTTON_L1 -> "L1"; KeyEvent.KEYCODE_BUTTON_R1 -> "R1"
            KeyEvent.KEYCODE_BUTTON_L2 -> "L2"; KeyEvent.KEYCODE_BUTTON_R2 -> "R2"
            KeyEvent.KEYCODE_BUTTON_THUMBL -> "L3"; KeyEvent.KEYCODE_BUTTON_THUMBR -> "R3"
            KeyEvent.KEYCODE_BUTTON_START -> "START"; KeyEvent.KEYCODE_BUTTON_SELECT -> "SELECT"
            else -> KeyEvent.keyCodeToString(code).removePrefix("KEYCODE_").removePrefix("BUTTON_")
        }

        /** Bindeable: cualquier botón de gamepad salvo MODE, más el D-pad. */
        fun bindable(code: Int): Boolean =
            (KeyEvent.isGamepadButton(code) && code != KeyEvent.KEYCODE_BUTTON_MODE) || code in setOf(
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT)

        fun fromJson(o: JSONObject): PadMap {
            val km = mutableMapOf<Int, Int>()
            o.optJSONObject("keys")?.let { j ->
                val it = j.keys()
                while (it.hasNext()) {
                    val s = it.next()
                    // Names that are not integers are skipped rather than failing the whole load.
                    val k = s.toIntOrNull() ?: continue
                    // optInt gives 0 for a non-numeric value, which the v != 0 test drops; v and
                    // (v - 1) is 0 only when one bit is set, so 48 is rejected because 48 and 47
                    // is 32.
                    val v = j.optInt(s)
                    // Una tecla no-mapeable, o un valor que no es un bit válido,
                    // se descarta: un mapping corrupto no rompe el perfil.
                    if (bindable(k) && v != 0 && (v and (v - 1)) == 0 && v <= 32768) km[k] = v
                }
            }
            // si el perfil TENÍA "keys" pero todo se descartó = custom vacío, NO los default
            val keys: Map<Int, Int> = if (o.has("keys")) km else DEFAULT_KEYS
            // A missing or unknown name makes valueOf throw, caught here so the combo falls back
            // to SELECT_START.
            val combo = runCatching { MenuCombo.valueOf(o.optString("menuCombo")) }
                .getOrDefault(MenuCombo.SELECT_START)
            return PadMap(keys, combo)
        }
    }

    /**
     * Map equality compares contents, not order, so a loaded map equal to the defaults is not
     * custom.
     */
    val custom get() = keys != DEFAULT_KEYS
}
