package com.calrelix.hiddenleaf

import com.calrelix.hiddenleaf.data.ActivityLog
import com.calrelix.hiddenleaf.data.FileMod

suspend fun AppViewModel.deleteMod(mod: FileMod) {
    ActivityLog.info("mods", "removed: ${mod.name}")
    mods.delete(mod)
    refreshMods()
    // The message is shown only after the mod list refresh finishes.
    say(str(R.string.msg_mod_removed, mod.name))
}
