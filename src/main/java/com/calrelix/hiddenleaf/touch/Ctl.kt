package com.calrelix.hiddenleaf.touch

/** Catalogue des contrôles rendus par le moteur unifié. */
enum class Ctl(
    val kind: CtlKind,
    val bit: Int,
    val size: Float,
    val steps: List<MacroStep> = emptyList(),
    val holdLast: Boolean = false
) {
    /**
     * Bit 0 means the control has no button bit of its own; MACRO entries press buttons only
     * through their steps.
     */
    DPAD(CtlKind.DPAD, 0, 140f),
    STICK(CtlKind.STICK, 0, 150f),
    /**
     * The JUTSU and OUGI steps reuse the ATTACK and CHAKRA bits.
     */
    ATTACK(CtlKind.BUTTON, 1 shl 13, 88f),
    JUMP(CtlKind.BUTTON, 1 shl 14, 66f),
    CHAKRA(CtlKind.BUTTON, 1 shl 12, 64f),
    ITEM(CtlKind.BUTTON, 1 shl 15, 62f),
    // Les macros jouent une séquence d'étapes (masque de boutons, durée en ms).
    JUTSU(CtlKind.MACRO, 0, 60f,
        listOf(MacroStep(1 shl 12, 70), MacroStep(0, 50), MacroStep(1 shl 13, 90))),
    // chakra, relâcher, chakra, relâcher, attaque
    OUGI(CtlKind.MACRO, 0, 60f,
        listOf(MacroStep(1 shl 12, 70), MacroStep(0, 50),
            MacroStep(1 shl 12, 70), MacroStep(0, 50),
            MacroStep(1 shl 13, 90))),
    // touches spéciales X+↑ / X+↓ : la dernière étape reste tenue tant que le contrôle est maintenu
    SPECIAL_UP(CtlKind.MACRO, 0, 56f,
        listOf(MacroStep(1 shl 4, 60), MacroStep(0, 45),
            MacroStep(1 shl 4, 45), MacroStep(0x2010, 90)), holdLast = true),
    /**
     * 0x2040 is ATTACK's 1 shl 13 plus 1 shl 6, and 0x2010 above is 1 shl 13 plus 1 shl 4;
     * holdLast keeps that last mask pressed.
     */
    SPECIAL_DOWN(CtlKind.MACRO, 0, 56f,
        listOf(MacroStep(1 shl 6, 60), MacroStep(0, 45),
            MacroStep(1 shl 6, 45), MacroStep(0x2040, 90)), holdLast = true),
    GUARD(CtlKind.BUTTON, 1 shl 9, 60f),
    AWAKEN(CtlKind.BUTTON, 1 shl 2, 52f),
    ITEM_PREV(CtlKind.SHOULDER, 1 shl 10, 72f),
    ITEM_NEXT(CtlKind.SHOULDER, 1 shl 11, 72f),
    START(CtlKind.PILL, 1 shl 3, 56f),
    SELECT(CtlKind.PILL, 1 shl 0, 56f),
    MENU(CtlKind.SYSTEM, 0, 40f),
    OPTIONS(CtlKind.SYSTEM, 0, 40f),
    SCENE(CtlKind.SYSTEM, 0, 44f)
}
