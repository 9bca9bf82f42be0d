package com.calrelix.hiddenleaf

import android.app.Application
import android.content.SharedPreferences

import com.calrelix.hiddenleaf.data.AppUpdates

/**
 * Decide whether the "What's New" popup should show, based on the changelog
 * bundled for the current version.
 */
fun AppViewModel.checkWhatsNew(app: Application, prefs: SharedPreferences) {
    // Notes are loaded for the current app language.
    val notes = AppUpdates.loadBundledNotes(app, "0.2.3", appLang())
    // Blank notes, whether empty or whitespace only, count as nothing to show.
    if (notes.isNotBlank()) {
        // The changelog bundled in this build has something to show.
        _whatsNew.value = "0.2.3" to notes
    } else {
        // Nothing to show: record the current version as seen.
        prefs.edit().putString("seen_changelog_version", "0.2.3").apply()
    }
}
