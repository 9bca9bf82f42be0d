package com.calrelix.hiddenleaf.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.SaveAlt
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calrelix.hiddenleaf.AppViewModel
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.data.EngineSettings
import com.calrelix.hiddenleaf.data.Renderer
import com.calrelix.hiddenleaf.data.SaveManager
import com.calrelix.hiddenleaf.ui.components.NinjaIcons
import com.calrelix.hiddenleaf.ui.components.ScreenTitle
import com.calrelix.hiddenleaf.ui.components.SectionCard
import com.calrelix.hiddenleaf.ui.theme.Konoha
import com.calrelix.hiddenleaf.ui.theme.ThemeMode
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Settings: appearance, language, renderer, engine options and the saves. */
@Composable
fun SettingsScreen(vm: AppViewModel) {
    val ui by vm.uiState.collectAsStateWithLifecycle()
    val s by vm.engineSettings.collectAsStateWithLifecycle()

    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ScreenTitle(stringResource(R.string.settings_title), stringResource(R.string.settings_sub))

        SectionCard(stringResource(R.string.appearance), Icons.Rounded.Palette, tint = Konoha.narutoOrange) {
            Text(stringResource(R.string.theme))
            ChipRow(listOf(
                stringResource(R.string.theme_system) to ThemeMode.SYSTEM,
                stringResource(R.string.theme_dark) to ThemeMode.DARK,
                stringResource(R.string.theme_light) to ThemeMode.LIGHT,
            ), ui.theme) { vm.setTheme(it) }
            ToggleRow(stringResource(R.string.material_you), stringResource(R.string.material_you_text),
                ui.dynamicColor) { vm.setDynamicColor(it) }
            // The app's own language exists from API 33; an empty tag follows the system.
            if (vm.canPickLanguage) {
                HorizontalDivider()
                var lang by remember { mutableStateOf(vm.language()) }
                Text(stringResource(R.string.language))
                ChipRow(listOf(
                    stringResource(R.string.lang_system) to "",
                    "English" to "en", "Português (Brasil)" to "pt-BR", "Español" to "es",
                ), lang) { lang = it; vm.setLanguage(it) }
            }
        }

        SectionCard(stringResource(R.string.renderer), NinjaIcons.engine, tint = Konoha.chakraAmber) {
            ChipRow(listOf(
                stringResource(R.string.renderer_auto) to Renderer.RENDERER_AUTO,
                "Vulkan" to Renderer.RENDERER_VULKAN,
                "OpenGL ES" to Renderer.RENDERER_GL,
                stringResource(R.string.gpu_driver) to Renderer.RENDERER_CUSTOM,
            ), s["dr_renderer"] ?: 0) { vm.setRenderer(it) }
            Hint(stringResource(R.string.renderer_text))
        }

        SectionCard(stringResource(R.string.video), Icons.Rounded.Tv, tint = Konoha.chakraBlue) {
            val steps = EngineSettings.Keys.SCALE_STEPS
            val s4 = s["scale4"] ?: 4
            val res = LocalContext.current.resources
            StepSlider(stringResource(R.string.resolution),
                { res.getString(R.string.gm_resolution_px, steps[it] * 128, steps[it] * 112) },
                steps.indexOf(s4).coerceAtLeast(0), 0..steps.lastIndex) { vm.setting("scale4", steps[it]) }
            Hint(stringResource(R.string.resolution_hint))
            HorizontalDivider()
            Text(stringResource(R.string.aspect))
            ChipRow(listOf(
                stringResource(R.string.aspect_screen) to 0, "4:3" to 1333,
                stringResource(R.string.aspect_wide) to 1778, stringResource(R.string.aspect_ultrawide) to 2222,
            ), s["aspect_milli"] ?: 0) { vm.setting("aspect_milli", it) }
            Hint(stringResource(R.string.aspect_hint))
            HorizontalDivider()
            Text(stringResource(R.string.screen_filter))
            ChipRow(listOf(
                stringResource(R.string.filter_bilinear) to 0, stringResource(R.string.filter_sharp) to 1,
                "FXAA" to 2, "CAS" to 3,
            ), s["filter"] ?: 0) { vm.setting("filter", it) }
            Hint(stringResource(R.string.screen_filter_hint))
            HorizontalDivider()
            ToggleRow(stringResource(R.string.light_mode), stringResource(R.string.light_mode_text),
                (s["light_mode"] ?: 0) == 1) { vm.setting("light_mode", if (it) 1 else 0) }
        }

        SavesSection(vm)
    }
}

/**
 * The saves under paths.saves: list, import a card file (or .zip) or a folder, export to a card
 * file or a folder, the backups taken before each change, and the completed save.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SavesSection(vm: AppViewModel) {
    val ctx = LocalContext.current
    val mgr = remember { SaveManager(ctx.applicationContext, vm.paths) }
    val scope = rememberCoroutineScope()
    var saves by remember { mutableStateOf(emptyList<Pair<String, Long>>()) }
    var backups by remember { mutableStateOf(emptyList<File>()) }
    var confirm100 by remember { mutableStateOf(false) }

    suspend fun reload() = withContext(Dispatchers.IO) { saves = mgr.saves(); backups = mgr.backupList() }
    // Runs one save job off the main thread, then lists again and tells how it went.
    fun run(done: Int = R.string.saves_done, job: () -> Unit) = scope.launch {
        val r = runCatching { withContext(Dispatchers.IO) { job() } }
        reload()
        vm.say(r.fold({ ctx.getString(done) }, { ctx.getString(R.string.saves_failed) + " " + (it.message ?: "") }))
    }
    LaunchedEffect(Unit) { reload() }

    val importFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri?.let { run { mgr.importFile(it) } }
    }
    val importFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        uri?.let { run { mgr.importFolder(it) } }
    }
    val exportFile = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri: Uri? -> uri?.let { run { mgr.exportCard(it) } } }
    val exportFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        uri?.let { run { mgr.exportFolder(it) } }
    }

    SectionCard(stringResource(R.string.saves_title), Icons.Rounded.SaveAlt, tint = Konoha.leeGreen) {
        if (saves.isEmpty()) Hint(stringResource(R.string.saves_empty))
        saves.forEach { (name, kb) ->
            Row {
                Text(name, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                Hint("$kb KB")
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { importFile.launch(arrayOf("*/*")) }) { Text(stringResource(R.string.saves_import_file)) }
            OutlinedButton(onClick = { importFolder.launch(null) }) { Text(stringResource(R.string.saves_import_folder)) }
            OutlinedButton(onClick = { exportFile.launch("HiddenLeaf.ps2") }, enabled = saves.isNotEmpty()) {
                Text(stringResource(R.string.saves_export_file))
            }
            OutlinedButton(onClick = { exportFolder.launch(null) }, enabled = saves.isNotEmpty()) {
                Text(stringResource(R.string.saves_export_folder))
            }
            OutlinedButton(onClick = { confirm100 = true }) { Text(stringResource(R.string.saves_install_100)) }
        }
        HorizontalDivider()
        Hint(stringResource(R.string.saves_backup_hint))
        backups.forEach { Hint(it.name) }
    }

    if (confirm100) {
        AlertDialog(
            onDismissRequest = { confirm100 = false },
            confirmButton = { TextButton(onClick = {
                confirm100 = false
                run(R.string.saves_100_done) { mgr.install100PercentSave() }
            }) { Text(stringResource(android.R.string.ok)) } },
            dismissButton = { TextButton(onClick = { confirm100 = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.saves_install_100)) },
            text = { Text(stringResource(R.string.saves_100_confirm)) },
        )
    }
}
