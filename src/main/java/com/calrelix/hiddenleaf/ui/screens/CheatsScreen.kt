/*
 * Renders a scrollable settings screen with two switches backed by the view model's engine
 * settings map, where each stored value is 1 for on and 0 for off. Each switch reads its key from
 * the collected map and writes back through vm.setting, so what it shows always follows the stored
 * value. Turning the roster unlock on goes through a local confirm flag and a dialog, and only
 * that dialog's OK button stores 1.
 */
package com.calrelix.hiddenleaf.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calrelix.hiddenleaf.AppViewModel
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.ui.components.SectionCard
import com.calrelix.hiddenleaf.ui.theme.Konoha

@Composable
fun CheatsScreen(back: () -> Unit, vm: AppViewModel) {
    // The map is collected with lifecycle awareness, so the switches recompose whenever the view
    // model publishes new settings.
    val settings by vm.engineSettings.collectAsStateWithLifecycle()
    // The flag survives recomposition through remember. It is the only thing that opens the dialog
    // below.
    var confirm by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        BackTitle(
            back,
            title = stringResource(R.string.ln_nav_cheats),
            subtitle = stringResource(R.string.ln_cheats_sub),
        )

        SectionCard(
            stringResource(R.string.ln_cheat_opening),
            Icons.Rounded.FastForward, tint = Konoha.chakraBlue,
        ) {
            // A missing skip_intro key counts as on: the elvis operator gives 1, and 1 != 0 shows
            // the switch checked until a 0 is stored.
            ToggleRow(stringResource(R.string.skip_intro), stringResource(R.string.ln_skip_intro_text),
                (settings["skip_intro"] ?: 1) != 0) { vm.setting("skip_intro", if (it) 1 else 0) }
        }

        SectionCard(
            stringResource(R.string.ln_cheat_roster),
            Icons.Rounded.LockOpen, tint = Konoha.chakraAmber,
        ) {
            // Turning the unlock on asks for confirmation first; turning it off applies directly
            ToggleRow(stringResource(R.string.unlock_all), stringResource(R.string.ln_unlock_text),
                (settings["dr_unlock_all"] ?: 0) != 0) { if (it) confirm = true else vm.setting("dr_unlock_all", 0) }
        }

        SectionCard(stringResource(R.string.how_it_works), Icons.Rounded.Info,
            tint = MaterialTheme.colorScheme.secondary) {
            Text(stringResource(R.string.ln_cheats_sub), style = MaterialTheme.typography.bodyMedium)
        }
    }

    // While the dialog is open, the unlock switch still shows off, because it reads the stored
    // value and that changes only on OK. Cancel or dismiss clears the flag and stores nothing.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(onClick = { confirm = false; vm.setting("dr_unlock_all", 1) }) {
                    // The button labels come from the platform's shared string resources, not from
                    // the app's own.
                    Text(stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) { Text(stringResource(android.R.string.cancel)) }
            },
            icon = { Icon(Icons.Rounded.LockOpen, contentDescription = null) },
            title = { Text(stringResource(R.string.unlock_all)) },
            text = { Text(stringResource(R.string.ln_unlock_text)) },
        )
    }
}
