package com.calrelix.hiddenleaf

import android.app.Application
import com.calrelix.hiddenleaf.data.AppUpdates

/** Load the bundled changelog for the current version and publish it, tagged with that version. */
internal fun AppViewModel.loadCurrentChangelog(app: Application) {
    // Blank notes fall back to the empty-changelog text; keep both "0.2.3" literals matching.
    val notes = AppUpdates.loadBundledNotes(app, "0.2.3", appLang()).ifBlank { str(R.string.update_changelog_empty) }
    _whatsNew.value = "0.2.3" to notes
}
