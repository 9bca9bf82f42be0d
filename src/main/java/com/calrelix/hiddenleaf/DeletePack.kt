package com.calrelix.hiddenleaf

import com.calrelix.hiddenleaf.data.ActivityLog
import com.calrelix.hiddenleaf.data.TexturePack

suspend fun AppViewModel.deletePack(pack: TexturePack) {
    ActivityLog.info("textures", "removed: ${pack.name}")
    packs.delete(pack)
    // The list is reloaded after deletion, before the user is told.
    _packs.value = packs.list()
    say(str(R.string.msg_pack_removed, pack.name))
}
