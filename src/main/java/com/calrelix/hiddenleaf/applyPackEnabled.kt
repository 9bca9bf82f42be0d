package com.calrelix.hiddenleaf

import com.calrelix.hiddenleaf.data.ActivityLog
import com.calrelix.hiddenleaf.data.TexturePack

internal suspend fun AppViewModel.applyPackEnabled(pack: TexturePack, on: Boolean) {
    // Reread the list after setEnabled so observers see the stored state.
    ActivityLog.info("textures", "${pack.name}: ${if (on) "on" else "off"}"); packs.setEnabled(pack, on); _packs.value = packs.list()
}
