package com.calrelix.hiddenleaf

import com.calrelix.hiddenleaf.data.ActivityLog
import com.calrelix.hiddenleaf.data.AppUpdates
import com.calrelix.hiddenleaf.data.UpdateState

/**
 * Checks for a newer app release.
 *
 * A manual check ([manual] true) with no update to offer tells the user
 * whether the check found none or failed. Startup checks stay silent when
 * there is nothing to offer.
 */
suspend fun AppViewModel.checkForUpdate(manual: Boolean) {
    // runCatching turns any failure into a result, so a failed check never propagates out of this
    // function.
    val found = runCatching { AppUpdates.check("0.2.3", 20399, appLang()) }
    val err = found.exceptionOrNull()
    val info = found.getOrNull()
    if (err != null) ActivityLog.warn("update", "check failed: ${err.javaClass.simpleName}: ${err.message}")
    info?.let { ActivityLog.info("update", "available: ${it.version} (notes ${it.notes.length} chars, size ${it.size})") }
    // A failed check also sets Idle, clearing any earlier Available offer.
    _update.value = if (info != null) UpdateState.Available(info) else UpdateState.Idle
    if (manual && info == null) {
        // isSuccess separates "no update found" from "check failed".
        say(str(if (found.isSuccess) R.string.update_none else R.string.update_check_failed))
    }
}
