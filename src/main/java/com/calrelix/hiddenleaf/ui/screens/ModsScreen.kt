package com.calrelix.hiddenleaf.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import com.calrelix.hiddenleaf.data.FileMod
import com.calrelix.hiddenleaf.data.InstallState
import com.calrelix.hiddenleaf.data.formatBytes
import com.calrelix.hiddenleaf.ui.components.NinjaIcons
import com.calrelix.hiddenleaf.ui.components.SectionCard
import com.calrelix.hiddenleaf.ui.theme.Konoha

/** More → Mods: add a mod from a modded disc image, turn mods on/off, order and delete them. */
@Composable
fun ModsScreen(back: () -> Unit, vm: AppViewModel) {
    val mods by vm.fileMods.collectAsStateWithLifecycle()
    val install by vm.install.collectAsStateWithLifecycle()
    val iso = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { vm.importModIso(it) }
    }
    var toDelete by remember { mutableStateOf<FileMod?>(null) }

    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        BackTitle(back, stringResource(R.string.mods_title), stringResource(R.string.mods_sub))

        SectionCard(stringResource(R.string.mods_how_title), Icons.Rounded.Info, tint = Konoha.chakraBlue) {
            Hint(stringResource(R.string.mods_how))
            // Mods are kept as their differences from the installed game, so they need it first.
            if (install !is InstallState.Installed) {
                Text(stringResource(R.string.mods_need_base), color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium)
            }
            FilledTonalButton(onClick = { iso.launch(arrayOf("application/octet-stream", "*/*")) },
                enabled = install is InstallState.Installed) {
                Icon(NinjaIcons.disc, null); Spacer(Modifier.size(6.dp))
                Text(stringResource(R.string.mods_add_iso))
            }
        }

        SectionCard(stringResource(R.string.mods_order), NinjaIcons.scroll, tint = Konoha.chakraAmber) {
            if (mods.isEmpty()) {
                Text(stringResource(R.string.mods_empty_title), style = MaterialTheme.typography.titleSmall)
                Hint(stringResource(R.string.mods_empty_text))
            } else Hint(stringResource(R.string.mods_subtitle))
            mods.forEachIndexed { i, m ->
                if (i > 0) HorizontalDivider()
                ToggleRow(m.name, stringResource(if (m.changesCode) R.string.mod_kind_code else R.string.mod_kind_data) +
                    " · " + formatBytes(m.bytes), m.enabled) { vm.setModEnabled(m, it) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Spacer(Modifier.weight(1f))
                    IconButton(onClick = { vm.moveMod(m, -1) }, enabled = i > 0) {
                        Icon(Icons.Rounded.KeyboardArrowUp, stringResource(R.string.move_up))
                    }
                    IconButton(onClick = { vm.moveMod(m, 1) }, enabled = i < mods.lastIndex) {
                        Icon(Icons.Rounded.KeyboardArrowDown, stringResource(R.string.move_down))
                    }
                    IconButton(onClick = { toDelete = m }) { Icon(Icons.Rounded.Delete, stringResource(R.string.delete)) }
                }
            }
        }
    }

    toDelete?.let { m ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            confirmButton = { TextButton(onClick = { toDelete = null; vm.deleteMod(m) }) {
                Text(stringResource(R.string.delete)) } },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.mod_delete_q)) },
            text = { Text(m.name + "\n" + stringResource(R.string.mod_delete_text)) },
        )
    }
}
