package com.calrelix.hiddenleaf

import com.calrelix.hiddenleaf.data.ActivityLog
import com.calrelix.hiddenleaf.data.FileMod

// Enable or disable one mod, then refresh the mod list.

internal suspend fun AppViewModel.applyModEnabled(mod: FileMod, on: Boolean) {
    // Refresh only after setEnabled returns, so the list shows the new state.
    ActivityLog.info("mods", "${mod.name}: ${if (on) "on" else "off"}"); mods.setEnabled(mod, on); refreshMods()
}
