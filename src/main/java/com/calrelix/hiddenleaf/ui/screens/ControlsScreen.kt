package com.calrelix.hiddenleaf.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calrelix.hiddenleaf.AppViewModel
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.touch.NinjaPadView
import com.calrelix.hiddenleaf.touch.PadScene
import com.calrelix.hiddenleaf.touch.TouchConfig
import com.calrelix.hiddenleaf.touch.TouchLayout
import com.calrelix.hiddenleaf.touch.TouchListener
import com.calrelix.hiddenleaf.touch.TouchMode
import com.calrelix.hiddenleaf.ui.components.NinjaIcons
import com.calrelix.hiddenleaf.ui.components.ScreenTitle
import com.calrelix.hiddenleaf.ui.components.SectionCard
import com.calrelix.hiddenleaf.ui.theme.Konoha

/** Controls: the touch pad's options, the button guide per scene, the pro options and the layout editor. */
@Composable
fun ControlsScreen(vm: AppViewModel) {
    val c by vm.touch.collectAsStateWithLifecycle()
    var scene by rememberSaveable { mutableStateOf(PadScene.FIGHT) }
    var editing by rememberSaveable { mutableStateOf(false) }

    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ScreenTitle(stringResource(R.string.nav_controls), stringResource(R.string.tc_subtitle))

        SectionCard(stringResource(R.string.touch_controls), NinjaIcons.shuriken, tint = Konoha.chakraBlue) {
            ChipRow(listOf(
                stringResource(R.string.touch_auto) to TouchMode.AUTO,
                stringResource(R.string.touch_always) to TouchMode.ALWAYS,
                stringResource(R.string.touch_off) to TouchMode.OFF,
            ), c.mode) { vm.updateTouch(c.copy(mode = it)) }
            Hint(stringResource(R.string.touch_hint))
            HorizontalDivider()
            Text(stringResource(R.string.touch_layout))
            ChipRow(listOf(
                stringResource(R.string.touch_layout_mobile) to TouchLayout.MOBILE,
                stringResource(R.string.touch_layout_classic) to TouchLayout.CLASSIC,
            ), c.layout) { vm.updateTouch(c.copy(layout = it)) }
            Hint(stringResource(R.string.tc_layout_text))
            HorizontalDivider()
            ToggleRow(stringResource(R.string.touch_auto_mode), stringResource(R.string.tc_auto_mode_text), c.autoMode) {
                vm.updateTouch(c.copy(autoMode = it))
            }
            ToggleRow(stringResource(R.string.tc_show_names), stringResource(R.string.tc_show_names_text), c.showNames) {
                vm.updateTouch(c.copy(showNames = it))
            }
            ToggleRow(stringResource(R.string.tc_menu_touch), stringResource(R.string.tc_menu_touch_text), c.menuTouch) {
                vm.updateTouch(c.copy(menuTouch = it))
            }
            ToggleRow(stringResource(R.string.touch_float), stringResource(R.string.touch_float_text), c.sticksFloat) {
                vm.updateTouch(c.copy(sticksFloat = it))
            }
            ToggleRow(stringResource(R.string.touch_haptics), stringResource(R.string.touch_haptics_text), c.haptics) {
                vm.updateTouch(c.copy(haptics = it))
            }
        }

        // The guide follows the chosen scene; each scene has its own pad.
        Hint(stringResource(R.string.tc_scenes_text))
        ChipRow(listOf(
            stringResource(R.string.pad_scene_fight) to PadScene.FIGHT,
            stringResource(R.string.pad_scene_campaign) to PadScene.CAMPAIGN,
            stringResource(R.string.pad_scene_menu) to PadScene.MENU,
        ), scene) { scene = it }
        ButtonGuide(c, scene)

        TouchProSection(c, vm::updateTouch) { editing = true }
    }

    if (editing) LayoutEditor(c, vm::updateTouch) { editing = false }
}

/**
 * The pad's own editor over the whole screen: every move is saved through [onChange]; the pad's
 * Done tool or Back closes it.
 */
@Composable
private fun LayoutEditor(c: TouchConfig, onChange: (TouchConfig) -> Unit, onDone: () -> Unit) {
    Dialog(onDismissRequest = onDone, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        AndroidView(
            factory = { ctx ->
                NinjaPadView(ctx, c, editing = true).apply {
                    listener = object : TouchListener {
                        override fun onConfigChanged(config: TouchConfig) = onChange(config)
                        override fun onEditDone() = onDone()
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
