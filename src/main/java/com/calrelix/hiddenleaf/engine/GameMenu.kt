/*
 * Builds the in-game menu in Compose: GameMenu wraps everything in the menu theme, Drawer puts a
 * tab row over a scrolling page, and each tab function draws its controls from GameMenuState.
 * Values are read from the state object, and settings changes go out through GameMenuActions.
 * Local UI flags are written straight onto the state: the quit confirmation, the row being
 * captured, the open overlay and the help scene. Every touch edit rebuilds the whole TouchConfig
 * with copy and hands it to actions.touch. A single FocusRequester is attached to one item per
 * tab, so a gamepad user lands on something focusable after each tab change.
 */
package com.calrelix.hiddenleaf.engine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.data.EngineSettings
import com.calrelix.hiddenleaf.touch.Ctl
import com.calrelix.hiddenleaf.touch.Macro
import com.calrelix.hiddenleaf.touch.MacroStep
import com.calrelix.hiddenleaf.touch.MenuCombo
import com.calrelix.hiddenleaf.touch.PadDefaults
import com.calrelix.hiddenleaf.touch.PadMap
import com.calrelix.hiddenleaf.touch.PadScene
import com.calrelix.hiddenleaf.touch.PadSkin
import com.calrelix.hiddenleaf.touch.PadStyle
import com.calrelix.hiddenleaf.touch.Ps2
import com.calrelix.hiddenleaf.touch.TouchConfig
import com.calrelix.hiddenleaf.touch.TouchMode
import com.calrelix.hiddenleaf.ui.screens.PadIcon
import com.calrelix.hiddenleaf.ui.screens.guideItems
import com.calrelix.hiddenleaf.ui.screens.rememberPadPainter

/** The in-game menu: the scrim, the drawer with its tabs and the modal overlays, in the menu theme. */
@Composable
fun GameMenu(state: GameMenuState, actions: GameMenuActions) {
    // GameMenuBoxContent is built anew on each recomposition, and its Content draws the menu
    // inside the theme chosen by state.look.
    MenuTheme(state.look) { GameMenuBoxContent(state, actions).Content() }
}

/** Width of the landscape drawer for a screen [maxWidth] wide. */
internal fun drawerWidth(maxWidth: Dp): Dp = (maxWidth * 0.42f).coerceIn(280.dp, 440.dp).coerceAtMost(maxWidth)

/**
 * Shows ([enabled]) or hides the macro at [index] on the touch pad; a macro never placed gets the
 * default spot of its index, so it appears where the pad would put it.
 */
internal fun runGameMenuMacro(macro: Macro, index: Int, actions: GameMenuActions, config: TouchConfig, enabled: Boolean) {
    // An existing place keeps its position and only its visibility changes. A macro at index 2
    // that was never placed gets PadDefaults.macroPlace(2) with visible set to enabled, so hiding
    // an unplaced macro still stores a full place.
    val place = (macro.place ?: PadDefaults.macroPlace(index)).copy(visible = enabled)
    // Matches by id rather than index, so every macro sharing that id gets the new place; the rest
    // of the config is sent unchanged.
    actions.touch(config.copy(macros = config.macros.map { if (it.id == macro.id) it.copy(place = place) else it }))
}

/**
 * The position in this list is the tab number. Drawer compares it with state.tab and picks the
 * page through the GameMenuState.TAB_ constants, so this order (game, graphics, pad, touch, help)
 * and those constants have to agree.
 */
private val TABS = listOf(R.string.gm_tab_game, R.string.gp_tab_graphics, R.string.gm_tab_pad,
    R.string.gm_tab_touch, R.string.gm_tab_help)

/** The menu panel: a tab row over the selected tab's page; a narrow drawer has tighter margins. */
@Composable
internal fun Drawer(state: GameMenuState, actions: GameMenuActions, portrait: Boolean, wide: Boolean) {
    // Portrait rounds only the two top corners; landscape rounds only the two end corners.
    val shape = if (portrait) RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
        else RoundedCornerShape(topEnd = 20.dp, bottomEnd = 20.dp)
    Surface(Modifier.fillMaxSize(), shape = shape, tonalElevation = 6.dp) {
        Column {
            ScrollableTabRow(state.tab, edgePadding = 0.dp) {
                // A click passes the offset from the current tab, not the target index: from tab
                // 1, tapping tab 3 calls nextTab(2).
                TABS.forEachIndexed { i, t ->
                    Tab(state.tab == i, { state.nextTab(i - state.tab) }, text = { Text(stringResource(t), maxLines = 1) })
                }
            }
            // Opened by a gamepad, focus goes to the first item of the tab on every tab switch.
            val first = remember { FocusRequester() }
            // Reruns each time focusTick changes. runCatching stops requestFocus from throwing
            // when the requester is not attached to any item.
            LaunchedEffect(state.focusTick) { if (state.padNav) runCatching { first.requestFocus() } }
            // Each tab has its own scroll state, picked by index, so switching tabs keeps each
            // page's position. weight(1f) gives the page all the height left under the tab row.
            Column(
                Modifier.weight(1f).verticalScroll(state.scrolls[state.tab]).padding(if (wide) 16.dp else 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The same requester goes to whichever tab is shown, and each tab puts it on one
                // item of its choosing.
                val f = Modifier.focusRequester(first)
                // Any tab value other than the four named ones shows the help page.
                when (state.tab) {
                    GameMenuState.TAB_GAME -> GameTab(state, actions, f)
                    GameMenuState.TAB_GRAPHICS -> GraphicsTab(state, actions, f)
                    GameMenuState.TAB_PAD -> PadTab(state, actions, f)
                    GameMenuState.TAB_TOUCH -> TouchTab(state, actions, f)
                    else -> HelpTab(state, f)
                }
            }
        }
    }
}

@Composable
private fun Hint(id: Int) = Text(stringResource(id), style = MaterialTheme.typography.bodySmall,
    color = MaterialTheme.colorScheme.onSurfaceVariant)

@Composable
private fun Title(text: String) = Text(text, style = MaterialTheme.typography.titleMedium)

@Composable
private fun MenuButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) =
    Button(onClick, modifier.fillMaxWidth()) { Text(text) }

/**
 * Both the row click and the switch call onChange with the opposite of the current value, so
 * either one toggles.
 */
@Composable
private fun SwitchRow(title: Int, checked: Boolean, modifier: Modifier = Modifier, onChange: (Boolean) -> Unit) =
    Row(modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(title), Modifier.weight(1f))
        Switch(checked, onChange)
    }

/**
 * A chip is selected by equality with selected, so if no option equals it, no chip shows as
 * selected. Chips wrap onto new lines when a row is full.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Choices(title: String, options: List<Pair<String, T>>, selected: T, onSelect: (T) -> Unit) {
    Title(title)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((label, value) in options) FilterChip(value == selected, { onSelect(value) }, { Text(label) })
    }
}

@Composable
private fun GameTab(state: GameMenuState, actions: GameMenuActions, first: Modifier) {
    // While a match is online, the tab adds a notice and hides the button that opens the online
    // menu.
    if (state.online) {
        Title(stringResource(R.string.gm_online_running))
        Hint(R.string.gm_online_running_text)
    }
    MenuButton(stringResource(R.string.panel_resume), first) { actions.resume() }
    MenuButton(stringResource(R.string.un5_gfx_open)) { actions.openGraphicsMenu() }
    if (!state.online) MenuButton(stringResource(R.string.online_title)) { actions.openOnlineMenu() }
    HorizontalDivider()
    // Leaving takes two taps. The first only sets confirmQuit, and actions.quit runs only from the
    // confirm button; cancel brings the outlined button back.
    if (!state.confirmQuit) {
        OutlinedButton({ state.confirmQuit = true }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.gm_leave)) }
        Hint(R.string.panel_save_hint)
    } else {
        Title(stringResource(R.string.gm_quit_q))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ actions.quit() }) { Text(stringResource(R.string.gm_quit_yes)) }
            TextButton({ state.confirmQuit = false }) { Text(stringResource(R.string.cancel)) }
        }
    }
}

@Composable
private fun GraphicsTab(state: GameMenuState, actions: GameMenuActions, first: Modifier) {
    Hint(R.string.gm_live_hint)
    Text(stringResource(R.string.gm_renderer_now, state.rendererInUse))
    // Resolution is a multiplier read from the scale4 setting, 4 when unset.
    val s4 = state.get("scale4", 4)
    val steps = EngineSettings.Keys.SCALE_STEPS
    Choices(stringResource(R.string.resolution), steps.map { scaleLabel(it) to it }, s4) { actions.setting("scale4", it) }
    // The pixel size shown is the multiplier times 128 by the multiplier times 112; with the
    // default 4 it reads 512 × 448.
    Text(stringResource(R.string.gm_resolution_px, s4 * 128, s4 * 112))
    Hint(R.string.gm_restart_hint)
    // Meter levels run from 0 to 3, one chip each.
    Choices(stringResource(R.string.show_fps), listOf("OFF" to 0, "FPS" to 1, "FPS+ms" to 2, "Full" to 3),
        state.get("meter", 0)) { actions.setting("meter", it) }
    // On/off settings are stored as ints: 1 for on, 0 for off.
    SwitchRow(R.string.light_mode, state.get("light_mode", 0) == 1) { actions.setting("light_mode", if (it) 1 else 0) }
    SwitchRow(R.string.gm_renderer_native, state.get("native_render", 0) == 1) {
        actions.setting("native_render", if (it) 1 else 0)
    }
    // On this tab, gamepad focus lands on this last button rather than on the first item.
    MenuButton(stringResource(R.string.un5_gfx_open), first) { actions.openGraphicsMenu() }
}

/** The names the menu gives the game's buttons; L2 has none and shows its pad label. */
private val BUTTON_NAMES = mapOf(Ps2.CIRCLE to R.string.gm_b_attack, Ps2.CROSS to R.string.gm_b_jump,
    Ps2.TRIANGLE to R.string.gm_b_chakra, Ps2.SQUARE to R.string.gm_b_item, Ps2.R2 to R.string.gm_b_guard,
    Ps2.L1 to R.string.gm_b_prev, Ps2.R1 to R.string.gm_b_next, Ps2.R3 to R.string.gm_b_awaken, Ps2.L3 to R.string.gm_b_l3,
    Ps2.START to R.string.gm_b_start, Ps2.SELECT to R.string.gm_b_select, Ps2.UP to R.string.gm_b_up, Ps2.DOWN to R.string.gm_b_down,
    Ps2.LEFT to R.string.gm_b_left, Ps2.RIGHT to R.string.gm_b_right)

@Composable
private fun PadTab(state: GameMenuState, actions: GameMenuActions, first: Modifier) {
    // Lists the controller names the state holds, under a different title when there are none.
    Title(stringResource(if (state.controllers.isEmpty()) R.string.gm_pads_none else R.string.gm_pads_found))
    state.controllers.forEach { Text("• $it") }
    HorizontalDivider()
    val map = state.padMap
    Title(stringResource(R.string.gm_map) + " · " +
        stringResource(if (map.custom) R.string.gm_map_custom else R.string.gm_map_default))
    Hint(R.string.gm_map_hint)
    // state.capture holds the row index, not the button bit. Tapping a row only marks it for
    // capture, and that row then shows the press prompt instead of its keys.
    PadMap.BUTTONS.forEachIndexed { row, bit ->
        val name = BUTTON_NAMES[bit]?.let { stringResource(it) } ?: Ps2.label(state.touch.skin, bit)
        // Several keys for one button are joined with slashes; a button with no key shows a dash.
        val keys = if (state.capture == row) stringResource(R.string.gm_map_press)
            else map.keysFor(bit).joinToString(" / ") { PadMap.keyLabel(it) }.ifEmpty { "—" }
        // Only the first row carries the focus target.
        Row(
            (if (row == 0) first else Modifier).fillMaxWidth().clickable { state.capture = row }.padding(vertical = 6.dp),
        ) {
            // A button missing from BUTTON_NAMES falls back to its pad label as its name, so that
            // row shows the same label inside and outside the brackets.
            Text("$name (${Ps2.label(state.touch.skin, bit)})", Modifier.weight(1f))
            Text(keys, color = MaterialTheme.colorScheme.primary)
        }
    }
    // Reset builds a fresh PadMap that keeps only the current menuCombo, so the menu key survives
    // a reset of the button keys.
    OutlinedButton({ actions.padMap(PadMap(menuCombo = map.menuCombo)) }, Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.gm_map_reset))
    }
    HorizontalDivider()
    Choices(stringResource(R.string.gm_menu_key), listOf("SELECT + START" to MenuCombo.SELECT_START,
        "L3 + R3" to MenuCombo.L3_R3, stringResource(R.string.gm_menu_back_only) to MenuCombo.OFF), map.menuCombo) {
        // Changing the menu key copies the map, leaving the button keys untouched.
        actions.padMap(map.copy(menuCombo = it))
    }
    Hint(R.string.gm_menu_key_hint)
    Hint(R.string.gm_sticks_hint)
}

@Composable
private fun TouchTab(state: GameMenuState, actions: GameMenuActions, first: Modifier) {
    val t = state.touch
    // Every edit copies t, the config read at this composition, and sends the whole new config.
    fun set(c: TouchConfig) = actions.touch(c)
    MenuButton(stringResource(R.string.gp_edit_layout), first) { actions.editLayout() }
    Hint(R.string.gm_edit_hint)
    Choices(stringResource(R.string.gp_touch_mode), listOf(stringResource(R.string.touch_off) to TouchMode.OFF,
        stringResource(R.string.gp_touch_auto) to TouchMode.AUTO, stringResource(R.string.gp_touch_always) to TouchMode.ALWAYS),
        t.mode) { set(t.copy(mode = it)) }
    Text(stringResource(R.string.touch_opacity_n, t.opacity))
    // Eight steps between 10 and 100 give ten stops: 10, 20 and so on up to 100. toInt drops any
    // fraction the slider passes.
    Slider(t.opacity.toFloat(), { set(t.copy(opacity = it.toInt())) }, valueRange = 10f..100f, steps = 8)
    Text(stringResource(R.string.gp_size) + " · ${(t.scale * 100).toInt()}%")
    // Fourteen steps between 0.5 and 2 give sixteen stops 0.1 apart. The label above shows scale
    // times 100 cut to an int, so 1.5 reads 150%.
    Slider(t.scale, { set(t.copy(scale = it)) }, valueRange = 0.5f..2f, steps = 14)
    Choices(stringResource(R.string.gp_shape), listOf(stringResource(R.string.skin_playstation) to PadSkin.PLAYSTATION,
        stringResource(R.string.skin_xbox) to PadSkin.XBOX, stringResource(R.string.skin_nintendo) to PadSkin.NINTENDO),
        t.skin) { set(t.copy(skin = it)) }
    Choices(stringResource(R.string.gp_style), listOf(stringResource(R.string.gp_style_ink) to PadStyle.INK,
        stringResource(R.string.gp_style_glass) to PadStyle.GLASS), t.style) { set(t.copy(style = it)) }
    SwitchRow(R.string.gp_haptics, t.haptics) { set(t.copy(haptics = it)) }
    SwitchRow(R.string.gp_float_stick, t.sticksFloat) { set(t.copy(sticksFloat = it)) }
    SwitchRow(R.string.touch_auto_mode, t.autoMode) { set(t.copy(autoMode = it)) }
    SwitchRow(R.string.tc_menu_touch, t.menuTouch) { set(t.copy(menuTouch = it)) }
    SwitchRow(R.string.tc_show_names, t.showNames) { set(t.copy(showNames = it)) }
    // The pro switch also copies the nested pro settings, so only on changes.
    SwitchRow(R.string.tp_on, t.pro.on) { set(t.copy(pro = t.pro.copy(on = it))) }
    TextButton({ state.overlay = MenuOverlay.ProGuide }) { Text(stringResource(R.string.tp_guide)) }
    HorizontalDivider()
    Title(stringResource(R.string.mc_title))
    Hint(R.string.mc_intro)
    if (t.macros.isEmpty()) Hint(R.string.mc_empty)
    t.macros.forEachIndexed { i, m ->
        val shown = m.place?.visible != false
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).clickable { state.overlay = MenuOverlay.EditMacro(m) }) {
                Text(m.name)
                Hint(if (shown) R.string.mc_on_screen else R.string.mc_hidden)
            }
            Switch(shown, { GameMenuMacroAction(m, i, actions, t, it)() })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton({ state.overlay = MenuOverlay.EditMacro(m) }) { Text(stringResource(R.string.macro_edit)) }
            // The copy is appended at the end with a fresh id and no place, so it counts as shown
            // and has no saved spot of its own.
            TextButton({ set(t.copy(macros = t.macros + m.copy(id = newMacroId(t), place = null))) }) {
                Text(stringResource(R.string.mc_copy))
            }
            // Deletes by id, so every macro sharing that id is removed.
            TextButton({ set(t.copy(macros = t.macros.filter { it.id != m.id })) }) { Text(stringResource(R.string.mc_delete)) }
        }
    }
    OutlinedButton({
        // Nothing is added to the config here. The editor opens on a draft with a new id, a name
        // taken from the count (M3 when there are two macros) and one CIRCLE step of 100.
        state.overlay = MenuOverlay.EditMacro(Macro(newMacroId(t), "M${t.macros.size + 1}", listOf(MacroStep(Ps2.CIRCLE, 100))))
    }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.macro_add)) }
}

/** The first "m<n>" id no macro of [t] has. */
private fun newMacroId(t: TouchConfig): String =
    generateSequence(t.macros.size) { it + 1 }.map { "m$it" }.first { id -> t.macros.none { it.id == id } }

@Composable
private fun HelpTab(state: GameMenuState, first: Modifier) {
    Title(stringResource(R.string.gm_help_pad))
    Hint(R.string.gm_help_pad_menu)
    Hint(R.string.gm_help_pad_nav)
    Hint(R.string.gm_help_pad_menu_back)
    HorizontalDivider()
    // The scene chips hold the focus target, so gamepad focus starts on them.
    Row(first, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((label, scene) in listOf(R.string.gp_fight to PadScene.FIGHT, R.string.gp_campaign to PadScene.CAMPAIGN,
                R.string.gp_menus to PadScene.MENU)) {
            FilterChip(state.helpScene == scene, { state.helpScene = scene }, { Text(stringResource(label)) })
        }
    }
    // The painter is built from the touch config, so the icons follow the current pad look.
    val painter = rememberPadPainter(state.touch)
    // The guide lists the items for the chosen scene only, and picking another chip redraws the
    // list.
    for (g in guideItems(state.helpScene)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PadIcon(painter, g.ctl, g.macro, state.helpScene)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(stringResource(g.title), style = MaterialTheme.typography.titleSmall)
                Hint(g.text)
            }
        }
    }
}

/** Templates offered by the macro editor: name, steps and whether the macro repeats. */
internal val MACRO_TEMPLATES: List<Triple<Int, List<MacroStep>, Boolean>> = listOf(
    Triple(R.string.mc_t_jutsu, Ctl.JUTSU.steps, false),
    Triple(R.string.mc_t_ougi, Ctl.OUGI.steps, false),
    Triple(R.string.mc_t_up, Ctl.SPECIAL_UP.steps, false),
    Triple(R.string.mc_t_down, Ctl.SPECIAL_DOWN.steps, false),
    Triple(R.string.mc_t_combo, listOf(MacroStep(Ps2.CIRCLE, 60), MacroStep(0, 60), MacroStep(Ps2.CIRCLE, 60),
        MacroStep(0, 60), MacroStep(Ps2.CIRCLE, 60)), false),
    Triple(R.string.mc_t_turbo, listOf(MacroStep(Ps2.CIRCLE, 50), MacroStep(0, 50)), true),
    Triple(R.string.mc_t_together, listOf(MacroStep(Ps2.TRIANGLE or Ps2.CIRCLE, 100)), false),
)
