package com.calrelix.hiddenleaf.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.FolderZip
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calrelix.hiddenleaf.AppViewModel
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.data.CatalogState
import com.calrelix.hiddenleaf.data.TexturePack
import com.calrelix.hiddenleaf.data.formatBytes
import com.calrelix.hiddenleaf.ui.components.NinjaIcons
import com.calrelix.hiddenleaf.ui.components.SectionCard
import com.calrelix.hiddenleaf.ui.theme.Konoha

/** More → Textures: the installed packs (on/off, delete), import a .zip, the catalogue and a link. */
@Composable
fun TexturesScreen(back: () -> Unit, vm: AppViewModel) {
    val packs by vm.texturePacks.collectAsStateWithLifecycle()
    val catalog by vm.catalog.collectAsStateWithLifecycle()
    val zip = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { vm.importTexturePack(it) }
    }
    var toDelete by remember { mutableStateOf<TexturePack?>(null) }
    var link by rememberSaveable { mutableStateOf("") }
    // The catalogue is fetched when the page opens, unless it is already here.
    LaunchedEffect(Unit) { if (catalog !is CatalogState.Loaded) vm.loadCatalog() }

    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        BackTitle(back, stringResource(R.string.textures_title), stringResource(R.string.textures_sub))

        SectionCard(stringResource(R.string.nav_textures), NinjaIcons.brushPen, tint = Konoha.chakraBlue) {
            if (packs.isEmpty()) {
                Text(stringResource(R.string.textures_empty), style = MaterialTheme.typography.titleSmall)
                Hint(stringResource(R.string.textures_empty_text))
            }
            packs.forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        ToggleRow(p.name, "${stringResource(R.string.stat_textures)}: ${p.textures} · ${formatBytes(p.bytes)}",
                            p.enabled) { vm.setPackEnabled(p, it) }
                    }
                    IconButton(onClick = { toDelete = p }) { Icon(Icons.Rounded.Delete, stringResource(R.string.delete)) }
                }
            }
            FilledTonalButton(onClick = {
                zip.launch(arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream"))
            }) {
                Icon(Icons.Rounded.FolderZip, null); Spacer(Modifier.size(6.dp))
                Text(stringResource(R.string.add_pack))
            }
        }

        SectionCard(stringResource(R.string.tex_dl_card), Icons.Rounded.CloudDownload, tint = Konoha.chakraAmber) {
            Hint(stringResource(R.string.tex_dl_card_text))
            Text(stringResource(R.string.tex_dl_title), style = MaterialTheme.typography.titleSmall)
            when (val c = catalog) {
                CatalogState.Loading -> Hint(stringResource(R.string.tex_dl_loading))
                CatalogState.Failed -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.tex_dl_failed), Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = { vm.loadCatalog() }) { Text(stringResource(R.string.drivers_refresh)) }
                }
                is CatalogState.Loaded -> {
                    if (c.packs.isEmpty()) Hint(stringResource(R.string.tex_dl_empty))
                    c.packs.forEachIndexed { i, p ->
                        if (i > 0) HorizontalDivider()
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(p.name, style = MaterialTheme.typography.bodyLarge)
                                if (p.description.isNotEmpty()) Hint(p.description)
                                if (p.size > 0) Hint(formatBytes(p.size))
                            }
                            TextButton(onClick = { vm.downloadTexturePack(p.url, p.name) }) {
                                Text(stringResource(R.string.tex_dl_get))
                            }
                        }
                    }
                }
            }
            HorizontalDivider()
            Text(stringResource(R.string.tex_dl_link), style = MaterialTheme.typography.titleSmall)
            OutlinedTextField(link, { link = it }, Modifier.fillMaxWidth(), singleLine = true,
                placeholder = { Text(stringResource(R.string.tex_dl_link_hint)) })
            OutlinedButton(onClick = { vm.downloadTexturePack(link, null) }, enabled = link.isNotBlank()) {
                Text(stringResource(R.string.tex_dl_button))
            }
        }
    }

    toDelete?.let { p ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            confirmButton = { TextButton(onClick = { toDelete = null; vm.deletePack(p) }) {
                Text(stringResource(R.string.delete)) } },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.delete_q)) },
            text = { Text(p.name + "\n" + stringResource(R.string.delete_pack_text)) },
        )
    }
}
