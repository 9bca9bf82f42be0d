/*
 * Lists the classic pad's controls. Each entry pairs a kind and button bit with a size, a start
 * position x, y (every value between 0 and 1), an offset dx, dy, and whether it shows by default.
 */
package com.calrelix.hiddenleaf.touch

/** Contrôles du « pad classique » avec positions de DÉPART. */
enum class ClassicCtl(
    val kind: ClassicKind,
    val bit: Int,
    val size: Float,
    val x: Float,
    val y: Float,
    val dx: Float = 0f,
    val dy: Float = 0f, // offset bouton autour du centre de groupe
    val shownByDefault: Boolean = true
) {
    /**
     * DPAD, both sticks, MENU and OPTIONS carry bit 0, so they set no single button bit.
     */
    DPAD(ClassicKind.DPAD, 0, 128f, 0.10f, 0.40f),
    STICK_L(ClassicKind.STICK_L, 0, 150f, 0.19f, 0.74f),
    STICK_R(ClassicKind.STICK_R, 0, 110f, 0.66f, 0.80f, shownByDefault = false),
    /**
     * The four face buttons share the centre (0.86, 0.64); their 62 offsets place each one below,
     * right of, left of or above it.
     */
    CROSS(ClassicKind.BUTTON, 1 shl 14, 66f, 0.86f, 0.64f, 0f, 62f),        // ✕ bas
    CIRCLE(ClassicKind.BUTTON, 1 shl 13, 66f, 0.86f, 0.64f, 62f, 0f),       // ○ droite
    SQUARE(ClassicKind.BUTTON, 1 shl 15, 66f, 0.86f, 0.64f, -62f, 0f),      // □ gauche
    TRIANGLE(ClassicKind.BUTTON, 1 shl 12, 66f, 0.86f, 0.64f, 0f, -62f),    // △ haut
    L1(ClassicKind.SHOULDER, 1 shl 10, 84f, 0.17f, 0.12f),
    L2(ClassicKind.SHOULDER, 1 shl 8, 84f, 0.07f, 0.12f),
    R1(ClassicKind.SHOULDER, 1 shl 11, 84f, 0.83f, 0.12f),
    R2(ClassicKind.SHOULDER, 1 shl 9, 84f, 0.93f, 0.12f),
    L3(ClassicKind.BUTTON, 1 shl 1, 50f, 0.30f, 0.60f, shownByDefault = false),
    R3(ClassicKind.BUTTON, 1 shl 2, 50f, 0.56f, 0.70f, shownByDefault = false),
    SELECT(ClassicKind.PILL, 1 shl 0, 70f, 0.42f, 0.92f),
    START(ClassicKind.PILL, 1 shl 3, 70f, 0.58f, 0.92f),
    // capsules système, en haut au centre par défaut
    MENU(ClassicKind.SYSTEM, 0, 40f, 0.47f, 0.07f),
    OPTIONS(ClassicKind.SYSTEM, 0, 40f, 0.53f, 0.07f);
}
