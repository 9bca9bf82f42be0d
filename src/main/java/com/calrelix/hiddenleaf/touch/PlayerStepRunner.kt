package com.calrelix.hiddenleaf.touch

/**
 * Lecteur de macro : espacement par postDelayed. Boucle la séquence tant que
 * `repeat` est vrai ET que le contrôle est maintenu (held) ; avec `holdLast`,
 * la dernière étape reste tenue tant que le contrôle est maintenu.
 */
class PlayerStepRunner(private val player: NinjaPadView.Player, private val view: NinjaPadView) : Runnable {
    override fun run() {
        // With no steps, finish at once, since steps.last() and steps[0] below would throw.
        if (player.steps.isEmpty()) {
            player.finish()
            return
        }
        if (player.index >= player.steps.size) {
            // This keeps the final mask and does not repost, so playback stays here for as long as
            // the control is held.
            if (player.holdLast && player.held) {
                player.holdingLast = true
                player.mask = player.steps.last().buttons
                view.recompute()
                return
            }
            if (!player.repeat || !player.held) {
                player.finish()
                return
            }
            player.index = 0
        }
        val st = player.steps[player.index++]
        player.mask = st.buttons
        view.recompute()
        view.handler.postDelayed(this, st.ms.toLong().coerceAtLeast(MacroSim.FRAME_MS)) // ~60Hz minimum
    }
}
