package com.calrelix.hiddenleaf.engine

/**
 * What the touch pad and the online match read from the engine library: the current pad scene,
 * the meaning of a one-finger tap in a menu and the state of the fight. Like OnlineBridge, every
 * call falls back to a neutral answer while the library is not loaded, so nothing throws on the
 * main thread.
 */
object TouchBridge {
    @JvmStatic external fun nativeScene(): Int
    @JvmStatic external fun nativeMenuTap(x: Float, y: Float): Int
    @JvmStatic external fun nativeMatchResult(): String

    /** The engine's pad scene; 0 (no switch) without the library. */
    fun scene(): Int = try { nativeScene() } catch (_: UnsatisfiedLinkError) { 0 }

    /** What a tap at (x, y), as 0..1 fractions of the view, means in the engine's menu; 0 without it. */
    fun menuTap(x: Float, y: Float): Int = try { nativeMenuTap(x, y) } catch (_: UnsatisfiedLinkError) { 0 }

    /** fight, win_fight and winner from the engine's "key=value;..." answer; empty without it. */
    fun matchResult(): Map<String, Int> {
        val raw = try { nativeMatchResult() } catch (_: UnsatisfiedLinkError) { "" }
        return OnlineBridge.parse(raw).mapNotNull { (k, v) -> v.toIntOrNull()?.let { k to it } }.toMap()
    }
}
