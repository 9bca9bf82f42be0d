/*
 * Turns controller input into a button bitmask and four stick bytes. key() tracks pressed keys,
 * and axes() rebuilds the hat and trigger keys and the stick values on each scan. buttons() maps
 * both key sets through the current PadMap.
 */
package com.calrelix.hiddenleaf.touch

import android.view.KeyEvent
import kotlin.math.abs

/** Traduce teclas físicas y ejes del mando al bitmap de botones y a los
 *  valores de los sticks. */
class PadTranslator(map: PadMap) {
    /**
     * Mutable so that a new mapping applies on the next buttons() call without clearing held keys.
     */
    var map = map
    private val held = HashSet<Int>()
    /** Teclas emuladas por el hat y los gatillos. Se rehacen en cada axes(),
     *  así un eje que vuelve a 0 no deja una dirección pegada. */
    private val fromAxes = HashSet<Int>()
    /**
     * Stick values run from 0 to 255, with 128 as the centre that reset() restores.
     */
    var lx = 128
        private set
    var ly = 128
        private set
    var rx = 128
        private set
    var ry = 128
        private set

    /** Registra una tecla pulsada o soltada. false = no-mapeable. */
    fun key(keyCode: Int, down: Boolean): Boolean {
        if (!PadMap.bindable(keyCode)) return false
        if (down) held.add(keyCode) else held.remove(keyCode)
        return true
    }

    /** scan de ejes (hat + gatillos) y scan de los sticks. */
    fun axes(hatX: Float, hatY: Float, lTrigger: Float, rTrigger: Float,
             x: Float, y: Float, z: Float, rz: Float) {
        fromAxes.clear()
        if (hatX < -0.5f) fromAxes.add(KeyEvent.KEYCODE_DPAD_LEFT)
        if (hatX > 0.5f) fromAxes.add(KeyEvent.KEYCODE_DPAD_RIGHT)
        if (hatY < -0.5f) fromAxes.add(KeyEvent.KEYCODE_DPAD_UP)
        if (hatY > 0.5f) fromAxes.add(KeyEvent.KEYCODE_DPAD_DOWN)
        if (lTrigger > 0.5f) fromAxes.add(KeyEvent.KEYCODE_BUTTON_L2)
        if (rTrigger > 0.5f) fromAxes.add(KeyEvent.KEYCODE_BUTTON_R2)
        lx = stick(x); ly = stick(y); rx = stick(z); ry = stick(rz)
    }

    /** Bitmap actual: OR de los bits de las teclas pulsadas y de los ejes. */
    fun buttons(): Int {
        var bits = 0
        // Keys with no binding add nothing, since bitOf returns 0 for them.
        for (k in held) bits = bits or map.bitOf(k)
        for (k in fromAxes) bits = bits or map.bitOf(k)
        return bits
    }

    /** Whether every one of [keys] is held down. */
    fun holdsAll(keys: Set<Int>): Boolean = held.containsAll(keys)

    fun reset() { held.clear(); fromAxes.clear(); lx = 128; ly = 128; rx = 128; ry = 128 }

    /** Eje [-1, 1] a 0..255 con zona muerta centrada en 128. */
    private fun stick(v: Float): Int {
        // Example: 0.1 gives 128; 0.5 gives 1.5 × 127.5 = 191.25, truncated to 191; 1 gives 255
        // and -1 gives 0.
        if (abs(v) < 0.12f) return 128
        return (((v.coerceIn(-1f, 1f) + 1f) * 127.5f).toInt()).coerceIn(0, 255)
    }
}
