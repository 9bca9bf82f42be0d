package com.calrelix.hiddenleaf.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddToHomeScreen
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calrelix.hiddenleaf.AppViewModel
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.data.InstallState
import com.calrelix.hiddenleaf.data.formatBytes
import com.calrelix.hiddenleaf.ui.components.NinjaIcons
import com.calrelix.hiddenleaf.ui.components.ScreenTitle
import com.calrelix.hiddenleaf.ui.components.SectionCard
import com.calrelix.hiddenleaf.ui.theme.Konoha

/** Home: the game data (install from the player's disc image, progress, remove) and Play. */
@Composable
fun HomeScreen(vm: AppViewModel) {
    val install by vm.install.collectAsStateWithLifecycle()
    val mods by vm.fileMods.collectAsStateWithLifecycle()
    // The system's document picker hands back the image's Uri, or null when cancelled.
    val iso = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { vm.installFromIso(it) }
    }
    val pick = { iso.launch(arrayOf("application/octet-stream", "application/x-iso9660-image", "*/*")) }
    var confirmRemove by remember { mutableStateOf(false) }
    val modsOn = mods.any { it.enabled }

    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ScreenTitle(stringResource(R.string.app_name), stringResource(R.string.tagline))

        SectionCard(stringResource(R.string.game_data), NinjaIcons.disc, tint = Konoha.chakraBlue) {
            when (val s = install) {
                InstallState.NotInstalled -> {
                    Hint(stringResource(R.string.game_data_intro))
                    Button(onClick = pick) { Text(stringResource(R.string.pick_iso)) }
                }
                is InstallState.Working -> {
                    Text(s.step, style = MaterialTheme.typography.titleSmall)
                    LinearProgressIndicator(progress = { s.progress }, modifier = Modifier.fillMaxWidth())
                    if (s.detail.isNotEmpty()) Hint(s.detail)
                    OutlinedButton(onClick = { vm.cancelInstall() }) { Text(stringResource(R.string.cancel)) }
                }
                is InstallState.Installed -> {
                    Text(
                        stringResource(if (modsOn) R.string.game_data_ok_mod else R.string.game_data_ok),
                        style = MaterialTheme.typography.titleSmall, color = Konoha.leeGreen,
                    )
                    Hint(stringResource(R.string.game_data_ok_text))
                    Hint("${stringResource(R.string.tab_files)}: ${s.files} · ${formatBytes(s.bytes)}")
                    if (s.modified) Hint(stringResource(R.string.game_data_modified))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = pick) { Text(stringResource(R.string.pick_other_iso)) }
                        TextButton(onClick = { confirmRemove = true }) {
                            Text(stringResource(R.string.remove_game_data))
                        }
                    }
                }
                is InstallState.Failed -> {
                    Text(s.reason, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = pick) { Text(stringResource(R.string.pick_other_iso)) }
                        TextButton(onClick = { vm.dismissInstallError() }) { Text(stringResource(R.string.close)) }
                    }
                }
            }
        }

        if (install is InstallState.Installed) {
            if (modsOn) Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(NinjaIcons.scroll, null, Modifier.size(18.dp), tint = Konoha.chakraAmber)
                Spacer(Modifier.size(6.dp))
                Text(
                    stringResource(R.string.home_mods_on) + ": " + mods.filter { it.enabled }.joinToString { it.name },
                    style = MaterialTheme.typography.bodySmall, color = Konoha.chakraAmber,
                )
            }
            if (!vm.engineAvailable) Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.Warning, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
                Spacer(Modifier.size(6.dp))
                Text(stringResource(R.string.engine_missing), style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error)
            }
            Button(onClick = { vm.playOffline() }, Modifier.fillMaxWidth()) {
                Icon(Icons.Rounded.PlayArrow, null); Spacer(Modifier.size(6.dp))
                Text(stringResource(R.string.play))
            }
            SectionCard(stringResource(R.string.shortcut_add), Icons.Rounded.AddToHomeScreen, tint = Konoha.leeGreen) {
                Hint(stringResource(R.string.shortcut_add_text))
                FilledTonalButton(onClick = { vm.createPlayShortcut() }) { Text(stringResource(R.string.shortcut_add)) }
            }
        }
    }

    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = { TextButton(onClick = { confirmRemove = false; vm.removeGameData() }) {
                Text(stringResource(R.string.remove)) } },
            dismissButton = { TextButton(onClick = { confirmRemove = false }) {
                Text(stringResource(R.string.cancel)) } },
            icon = { Icon(Icons.Rounded.Delete, null, tint = MaterialTheme.colorScheme.error) },
            title = { Text(stringResource(R.string.remove_game_data_q)) },
            text = { Text(stringResource(R.string.remove_game_data_text)) },
        )
    }
}

/** A line of secondary text, the small print under a card's title. */
@Composable
internal fun Hint(text: String) = Text(
    text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
)
