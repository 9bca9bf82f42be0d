/*
 * Renders the GPU drivers screen from four view-model flows: the installed drivers, the selected
 * driver id, the detected GPU name and a map of release lists keyed by source. Installed rows call
 * selectDriver, the zip picker calls importDriver, and the delete icon only stages a driver in
 * local state until a confirmation dialog passes it to deleteDriver. The download section first
 * picks a family, defaulting to the one matched from the GPU name. It then picks a source within
 * that family. An effect asks the view model to load that source's releases, and the screen only
 * reads the resulting map entry.
 */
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
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.DeveloperBoard
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.FolderZip
import androidx.compose.material.icons.rounded.OpenInBrowser
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calrelix.hiddenleaf.AppViewModel
import com.calrelix.hiddenleaf.AppViewModel.DriverList
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.data.DriverFamily
import com.calrelix.hiddenleaf.data.DriverSource
import com.calrelix.hiddenleaf.data.formatBytes
import com.calrelix.hiddenleaf.data.GpuDriver
import com.calrelix.hiddenleaf.ui.components.NinjaIcons
import com.calrelix.hiddenleaf.ui.components.ScreenTitle
import com.calrelix.hiddenleaf.ui.components.SectionCard
import com.calrelix.hiddenleaf.ui.theme.Konoha

/**
 * GPU drivers. Shows the detected GPU and the installed drivers, and lets you import a driver from a
 * zip file or download one in-app from the releases of a source for the chosen GPU family.
 */
@Composable
fun DriversScreen(vm: AppViewModel) {
    val drivers by vm.gpuDrivers.collectAsStateWithLifecycle()
    val selected by vm.gpuDriver.collectAsStateWithLifecycle()
    val gpu by vm.gpuName.collectAsStateWithLifecycle()
    val lists by vm.driverLists.collectAsStateWithLifecycle()
    // OpenDocument gives a null uri when the picker is cancelled, so importDriver is only reached
    // with a file the user actually chose.
    val zip = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { vm.importDriver(it) }
    }
    // mine is null when forGpu matches no family for the GPU name, and it is recomputed only when
    // the name changes.
    val mine = remember(gpu) { DriverFamily.forGpu(gpu) }
    // The family is kept as an ordinal Int so rememberSaveable can store it. Keying on mine resets
    // the choice when a different family is detected. With no detected family it starts at ordinal
    // 0.
    var fam by rememberSaveable(mine) { mutableIntStateOf(mine?.ordinal ?: 0) }
    // coerceIn keeps a stale saved ordinal inside the enum's range; with 3 entries, a saved 5
    // becomes index 2.
    val family = DriverFamily.entries[fam.coerceIn(0, DriverFamily.entries.size - 1)]
    val sources = remember(family) { DriverSource.of(family) }
    // Keyed by family, so the source index goes back to 0 whenever the family changes; an index
    // from one family's source list would point at an unrelated source in another.
    var srcIdx by rememberSaveable(family) { mutableIntStateOf(0) }
    // With an empty source list the upper bound is coerced to 0 and getOrNull(0) yields null, so
    // the whole download block below is skipped. With 3 sources, a saved index of 4 is clamped to
    // 2.
    val source = sources.getOrNull(srcIdx.coerceIn(0, (sources.size - 1).coerceAtLeast(0)))
    // Plain remember, not rememberSaveable, so a pending delete confirmation is dropped if the
    // composition is recreated.
    var toDelete by remember { mutableStateOf<GpuDriver?>(null) }
    val openUrl = LocalUriHandler.current
    // Restarts only when source changes, so recomposition alone does not trigger a reload; a null
    // source loads nothing.
    LaunchedEffect(source) { source?.let { vm.loadDrivers(it) } }

    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ScreenTitle(stringResource(R.string.nav_drivers), stringResource(R.string.drivers_sub))

        // An empty GPU name would leave the card title blank, so a placeholder is shown instead.
        SectionCard(gpu.ifEmpty { "GPU ?" }, Icons.Rounded.DeveloperBoard, tint = Konoha.chakraAmber) {
            Text(
                if (mine != null) "GPU detectada: $gpu · Família recomendada: ${mine.label} (${mine.gpuMaker})"
                else "GPU detectada: ${gpu.ifEmpty { "desconhecida" }} · Use o driver do sistema se nenhum pacote abaixo for compatível.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // ---- Installed drivers -------------------------------------------
        SectionCard(stringResource(R.string.drivers_installed), NinjaIcons.bolt, tint = Konoha.chakraBlue) {
            // The system driver is represented by a null selection. The whole row is the
            // selectable target with a radio role.
            Row(
                Modifier
                    .selectable(selected = selected == null, onClick = { vm.selectDriver(null) }, role = Role.RadioButton),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null so the button does not handle taps itself; the row's selectable
                // handles them, which avoids two click handlers for one tap.
                RadioButton(selected = selected == null, onClick = null, modifier = Modifier.padding(14.dp))
                Text(stringResource(R.string.gpu_driver_system), Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            }
            // Each installed driver is matched to the selection by id, so at most one row, or the
            // system row, shows as selected.
            drivers.forEach { g ->
                val isSel = selected == g.id
                Row(
                    Modifier
                        .selectable(selected = isSel, onClick = { vm.selectDriver(g.id) }, role = Role.RadioButton),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = isSel, onClick = null, modifier = Modifier.padding(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(g.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                        if (g.version.isNotEmpty())
                            Text(g.version, style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // Deleting is two-step: this only stores the driver in toDelete, which makes
                    // the dialog at the end of the screen appear.
                    IconButton(onClick = { toDelete = g }) {
                        Icon(Icons.Rounded.Delete, stringResource(R.string.delete))
                    }
                }
            }
            Text(stringResource(R.string.gpu_driver_text), style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Accepts both zip MIME types and generic binary, so zip files that a document
            // provider reports under any of these types can be picked.
            FilledTonalButton(onClick = {
                zip.launch(arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream"))
            }) {
                Icon(Icons.Rounded.FolderZip, null); Spacer(Modifier.size(6.dp))
                Text(stringResource(R.string.gpu_driver_import))
            }
        }

        // ---- Download in-app from releases -------------------------------
        SectionCard(stringResource(R.string.drivers_download), Icons.Rounded.CloudDownload,
            tint = Konoha.chakraAmber) {
            Text(stringResource(R.string.drivers_download_text), style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)

            // Each chip pairs a label with the family's ordinal; tapping writes that ordinal back
            // into fam. A star marks the family matched from the GPU.
            ChipRow(DriverFamily.entries.map { f ->
                ((if (f == mine) "★ " else "") + f.label + " · " + f.gpuMaker) to f.ordinal
            }, fam) { fam = it }

            // The warning appears only when a family was detected and the user picked a different
            // one; with no detected family nothing is flagged.
            if (mine != null && family != mine) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Rounded.Warning, null, Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.size(6.dp))
                    Text(
                        "Estes drivers são para GPUs ${family.gpuMaker} (seu aparelho usa $gpu).",
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error,
                    )
                }
            }

            source?.let { src ->
                if (sources.size > 1) {
                    // Source chips appear only when there is a choice. The shown index is clamped
                    // to lastIndex, matching the clamp used to pick source.
                    ChipRow(sources.mapIndexed { i, s -> s.label to i }, srcIdx.coerceIn(0, sources.lastIndex)) { srcIdx = it }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        src.repo + if (src.experimental) " · experimental" else "",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Same load as the effect above, with an extra true argument, and triggered on
                    // demand rather than by a source change.
                    IconButton(onClick = { vm.loadDrivers(src, true) }) {
                        Icon(Icons.Rounded.Refresh, stringResource(R.string.drivers_refresh))
                    }
                    // runCatching discards any exception from openUri, such as when no app can
                    // open the page, so a failed open does not crash the screen.
                    IconButton(onClick = { runCatching { openUrl.openUri(src.page) } }) {
                        Icon(Icons.Rounded.OpenInBrowser, stringResource(R.string.drivers_open_page))
                    }
                }
                // A source with no map entry yet is shown exactly like one that is loading. This
                // covers the frame before the effect's load has recorded any state.
                when (val s = lists[src]) {
                    null, DriverList.Loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.size(10.dp))
                        Text(stringResource(R.string.drivers_loading), style = MaterialTheme.typography.bodyMedium)
                    }
                    DriverList.Failed -> Text(stringResource(R.string.drivers_failed),
                        style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
                    is DriverList.Loaded -> {
                        // With no releases, only this message shows, because the loop below draws
                        // nothing.
                        if (s.releases.isEmpty()) Text(stringResource(R.string.drivers_none),
                            style = MaterialTheme.typography.bodyMedium)
                        s.releases.forEachIndexed { i, rel ->
                            if (i > 0) HorizontalDivider()
                            Text(rel.title, style = MaterialTheme.typography.titleSmall)
                            Text("${rel.tag} · ${rel.date}", style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                            rel.assets.forEach { a ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(a.name, style = MaterialTheme.typography.bodyMedium,
                                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                                        // The size line is hidden when the size is zero or less.
                                        if (a.size > 0) Text(a.size.formatBytes(),
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                    TextButton(onClick = { vm.downloadDriver(a) }) {
                                        Icon(Icons.Rounded.Download, null); Spacer(Modifier.size(4.dp))
                                        Text(stringResource(R.string.drivers_install))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is placed outside the scrolling column and is shown only while a driver is
    // staged. Every button and a dismiss clear toDelete, and only confirm deletes.
    toDelete?.let { g ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            confirmButton = { TextButton(onClick = { toDelete = null; vm.deleteDriver(g) }) {
                Text(stringResource(R.string.delete)) } },
            dismissButton = { TextButton(onClick = { toDelete = null }) {
                Text(stringResource(R.string.cancel)) } },
            title = { Icon(Icons.Rounded.Delete, null, tint = MaterialTheme.colorScheme.error) },
            text = { Text(g.name) },
        )
    }
}
