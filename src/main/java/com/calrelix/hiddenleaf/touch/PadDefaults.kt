/*
 * Holds the unified pad's starting layouts, one ordered map from Ctl to Placement for each
 * PadScene, each ending with the shared top row. `of` picks a scene's map, and macroPlace lays
 * macros in three columns that step left by 0.075 and rows that step up by 0.14. For example, i =
 * 4 is column 1, row 1, which gives (0.465, 0.26).
 */
package com.calrelix.hiddenleaf.touch

/** Positions de départ du pad unifié, par scène. */
object PadDefaults {

    /** La ligne système du haut, partagée par toutes les scènes. */
    private val top = listOf(
        Ctl.MENU to Placement(0.44f, 0.075f),
        Ctl.START to Placement(0.56f, 0.075f),
        Ctl.SCENE to Placement(0.68f, 0.075f),
    )

    /**
     * linkedMapOf keeps insertion order, and adding top appends MENU, START and SCENE after the
     * scene's own entries; a key already present would take top's placement.
     */
    val FIGHT: Map<Ctl, Placement> = linkedMapOf(
        Ctl.DPAD to Placement(0.13f, 0.68f),
        Ctl.ATTACK to Placement(0.84f, 0.74f),
        Ctl.JUMP to Placement(0.955f, 0.60f),
        Ctl.CHAKRA to Placement(0.86f, 0.49f),
        Ctl.ITEM to Placement(0.725f, 0.82f),
        Ctl.JUTSU to Placement(0.73f, 0.58f),
        Ctl.OUGI to Placement(0.80f, 0.29f),
        Ctl.SPECIAL_UP to Placement(0.68f, 0.30f),
        Ctl.SPECIAL_DOWN to Placement(0.63f, 0.47f),
        Ctl.GUARD to Placement(0.955f, 0.83f),
        Ctl.AWAKEN to Placement(0.955f, 0.38f, visible = true),
        Ctl.ITEM_PREV to Placement(0.07f, 0.20f),
        Ctl.ITEM_NEXT to Placement(0.93f, 0.17f),
    ) + top

    /**
     * Uses STICK in place of DPAD, drops the macros, GUARD and AWAKEN, and adds SELECT.
     */
    val CAMPAIGN: Map<Ctl, Placement> = linkedMapOf(
        Ctl.STICK to Placement(0.15f, 0.70f),
        Ctl.ATTACK to Placement(0.84f, 0.74f),
        Ctl.JUMP to Placement(0.955f, 0.60f),
        Ctl.CHAKRA to Placement(0.86f, 0.49f),
        Ctl.ITEM to Placement(0.725f, 0.82f),
        Ctl.ITEM_PREV to Placement(0.07f, 0.20f),
        Ctl.ITEM_NEXT to Placement(0.93f, 0.17f),
        Ctl.SELECT to Placement(0.27f, 0.075f),
    ) + top

    /**
     * Only this layout sets scale, shrinking ATTACK to 0.72 and CHAKRA and JUMP to 0.95.
     */
    val MENU: Map<Ctl, Placement> = linkedMapOf(
        Ctl.DPAD to Placement(0.14f, 0.62f),
        Ctl.CHAKRA to Placement(0.855f, 0.43f, scale = 0.95f),
        Ctl.ATTACK to Placement(0.935f, 0.62f, scale = 0.72f),
        Ctl.JUMP to Placement(0.855f, 0.81f, scale = 0.95f),
        Ctl.ITEM to Placement(0.775f, 0.62f, scale = 1.0f),
        Ctl.ITEM_PREV to Placement(0.07f, 0.20f),
        Ctl.ITEM_NEXT to Placement(0.93f, 0.20f),
        Ctl.SELECT to Placement(0.27f, 0.075f),
    ) + top

    /** Plan d'origine d'une scène, sans la moindre retouche. */
    fun of(scene: PadScene): Map<Ctl, Placement> = when (scene) {
        // Each branch returns the stored map itself, so every caller shares one instance per
        // scene.
        PadScene.FIGHT -> FIGHT
        PadScene.CAMPAIGN -> CAMPAIGN
        PadScene.MENU -> MENU
    }

    /** Place par défaut de la macro d'indice [i] : grille de trois colonnes. */
    fun macroPlace(i: Int): Placement =
        Placement(0.54f - (i % 3) * 0.075f, 0.40f - (i / 3) * 0.14f)
}
