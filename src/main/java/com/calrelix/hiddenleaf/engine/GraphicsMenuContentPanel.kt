/*
 * Draws a four-page graphics settings menu as a Compose column: a fixed header with the page title
 * and the renderer string, then a scrolling body chosen by `page`. Page 0 shows summary boards
 * that switch pages through `onPage`. Pages 1 to 3 show option rows whose arrow callbacks work out
 * the neighbouring value and pass it to `onSet` under a string key. Every value is read from
 * `settings`, with a default when the key is missing, so the panel keeps no state and only changes
 * when the caller supplies a new map.
 */
package com.calrelix.hiddenleaf.engine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.data.EngineSettings

/** Reads an integer setting, falling back to [default] when it is not set. */
private fun settingOf(settings: Map<String, Int>, key: String, default: Int): Int = settings[key] ?: default

/** Graphics menu content: home, video, filters and engine pages. */
@Composable
internal fun GraphicsMenuContentPanel(
    page: Int, shojumaru: FontFamily, rendererInUse: String, kanit: FontFamily, pulse: State<Float>,
    firstFocus: FocusRequester, onPage: (Int) -> Unit, onBack: () -> Unit,
    onSet: (String, Int) -> Unit, settings: Map<String, Int>,
) {
    // The background fades from a mostly opaque dark tone on the left to transparent on the right.
    // The larger bottom padding keeps the last board clear of the lower edge.
    Column(
        Modifier
            .fillMaxSize()
            .background(
                Brush.horizontalGradient(
                    listOf(Color(0xD6120B06), Color(0xA6120B06), Color.Transparent)
                )
            )
            .padding(start = 18.dp, top = 16.dp, end = 24.dp, bottom = 46.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Any page number outside 1 to 3, including the home page 0, gets the general menu title.
        val title = when (page) {
            1 -> stringResource(R.string.un5_gfx_video)
            2 -> stringResource(R.string.un5_gfx_filters)
            3 -> stringResource(R.string.un5_gfx_engine)
            else -> stringResource(R.string.un5_gfx_title)
        }
        Text(title, style = TextStyle(
            color = G_GOLD, fontSize = 22.sp, fontFamily = shojumaru,
            shadow = Shadow(color = G_INK, offset = Offset(2f, 3f), blurRadius = 3f),
        ))
        // Subtitle: the renderer actually in use.
        Text(
            stringResource(R.string.gm_renderer_now, rendererInUse),
            style = TextStyle(
                color = G_CREAM.copy(alpha = 0.85f), fontSize = 12.sp, fontFamily = kanit
            ),
        )

        // `weight(1f)` gives the body only the height left under the header, so the options scroll
        // while the title and renderer line stay in place.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when (page) {
                0 -> {
                    // These defaults match the ones used on pages 1 and 2, so a missing key shows
                    // the same value on the summary and on the detail page.
                    val s4 = settingOf(settings, "scale4", 4)
                    val ar = settingOf(settings, "aspect_milli", 0)
                    val f = settingOf(settings, "filter", 0)
                    // Unlike page 2, this value is not forced to 30 or 50; a stored 60 reads "60
                    // FPS" here but "50 FPS" on the filters page.
                    val fps = settingOf(settings, "fps_mode", 50)
                    val light = settingOf(settings, "light_mode", 0) == 1
                    // Only the first board carries `firstFocus`; each of pages 0 to 3 attaches it
                    // to its first control, and any other page attaches it to nothing.
                    WoodBoard(
                        stringResource(R.string.un5_gfx_video), "${scaleLabel(s4)} · ${aspectName(ar)}",
                        shojumaru, kanit, pulse.value, Modifier.focusRequester(firstFocus),
                    ) { onPage(1) }
                    WoodBoard(stringResource(R.string.un5_gfx_filters), "${filterName(f)} · $fps FPS",
                        shojumaru, kanit, pulse.value) { onPage(2) }
                    // The engine summary names light mode when `light_mode` is 1 and otherwise
                    // shows fixed text, whatever `dr_renderer` holds.
                    WoodBoard(stringResource(R.string.un5_gfx_engine),
                        if (light) stringResource(R.string.light_mode) else "Vulkan / GS",
                        shojumaru, kanit, pulse.value) { onPage(3) }
                    // Cancel calls `onBack` directly and does not go through `onPage`.
                    WoodBoard(stringResource(R.string.cancel), null, shojumaru, kanit, pulse.value, onClick = onBack)
                }
                1 -> {
                    // The label computes the pixel size from the scale step, for example 4 gives
                    // 512×448. Back wraps from the first step to the last. Forward wraps from the
                    // last step to the first. A value missing from `SCALE_STEPS` (index -1) goes
                    // to the last step on back and to the first step on forward.
                    val s4 = settingOf(settings, "scale4", 4)
                    val ar = settingOf(settings, "aspect_milli", 0)
                    WoodOptionRow(stringResource(R.string.resolution),
                        "${scaleLabel(s4)} (${s4 * 128}×${s4 * 112}) · reinicie", kanit, pulse.value,
                        Modifier.focusRequester(firstFocus),
                        onPrev = {
                            val scaleSteps = EngineSettings.Keys.SCALE_STEPS
                            val idx = scaleSteps.indexOf(s4)
                            onSet("scale4", scaleSteps[if (idx <= 0) scaleSteps.lastIndex else idx - 1])
                        },
                        onNext = {
                            val scaleSteps = EngineSettings.Keys.SCALE_STEPS
                            val idx = scaleSteps.indexOf(s4)
                            onSet("scale4", scaleSteps[if (idx < 0 || idx >= scaleSteps.lastIndex) 0 else idx + 1])
                        })
                    // Aspect ratios are stored in thousandths. The arrows cycle through this list
                    // in order: forward from 2222 gives 0, and back from 0 gives 2222. An unlisted
                    // value such as 1500 goes to 0 on forward and to 2222 on back.
                    val aspects = listOf(0, 1333, 1778, 2222)
                    WoodOptionRow(stringResource(R.string.aspect), aspectName(ar), kanit, pulse.value,
                        onPrev = {
                            val idx = aspects.indexOf(ar)
                            onSet("aspect_milli", aspects[if (idx <= 0) aspects.lastIndex else idx - 1])
                        },
                        onNext = {
                            val idx = aspects.indexOf(ar)
                            onSet("aspect_milli", aspects[if (idx < 0 || idx >= aspects.lastIndex) 0 else idx + 1])
                        })
                    WoodBoard(stringResource(R.string.cancel), null, shojumaru, kanit, pulse.value, onClick = onBack)
                }
                // The filters page holds three option rows and a cancel board.
                2 -> {
                    val f = settingOf(settings, "filter", 0)
                    // Any stored value other than 30 is treated as 50, so the limit row only ever
                    // moves between 30 and 50.
                    val fps = settingOf(settings, "fps_mode", 50).let { if (it == 30) 30 else 50 }
                    val zeroFg = settingOf(settings, "zero_fg", 0)
                    // The filter cycles through 0 to 3. Adding 3 modulo 4 steps back one place, so
                    // 0 goes to 3. An out-of-range value such as 5 goes to 2 on forward and to 0
                    // on back.
                    WoodOptionRow(stringResource(R.string.screen_filter), filterName(f), kanit, pulse.value,
                        Modifier.focusRequester(firstFocus),
                        onPrev = { onSet("filter", (f + 3) % 4) },
                        onNext = { onSet("filter", (f + 1) % 4) })
                    // Both arrows run the same toggle, because there are only two choices.
                    WoodOptionRow(stringResource(R.string.panel_fps_limit), "$fps FPS", kanit, pulse.value,
                        onPrev = { onSet("fps_mode", if (fps == 30) 50 else 30) },
                        onNext = { onSet("fps_mode", if (fps == 30) 50 else 30) })
                    // Frame Generation (ZeroFG): OFF/2x/3x/4x.
                    WoodOptionRow(
                        "Frame Gen (ZeroFG · Offline)",
                        if (zeroFg == 0) "Desligado" else "${zeroFg}x (Vulkan 1.3)",
                        kanit, pulse.value,
                        onPrev = {
                            val steps = listOf(0, 2, 3, 4)
                            val idx = steps.indexOf(zeroFg)
                            onSet("zero_fg", steps[if (idx <= 0) steps.lastIndex else idx - 1])
                        },
                        onNext = {
                            val steps = listOf(0, 2, 3, 4)
                            val idx = steps.indexOf(zeroFg)
                            onSet("zero_fg", steps[if (idx < 0 || idx >= steps.lastIndex) 0 else idx + 1])
                        })
                    // Each detail page ends with a cancel board wired to `onBack`.
                    WoodBoard(stringResource(R.string.cancel), null, shojumaru, kanit, pulse.value, onClick = onBack)
                }
                3 -> {
                    // `light_mode` and `native_render` count as on only when they equal exactly 1.
                    // Any other stored number reads as off, and the next toggle writes 1.
                    val meter = settingOf(settings, "meter", 0)
                    val drRenderer = settingOf(settings, "dr_renderer", 0)
                    val light = settingOf(settings, "light_mode", 0) == 1
                    val nativeRender = settingOf(settings, "native_render", 0) == 1
                    // Both arrows flip between 0 and 1.
                    WoodOptionRow(stringResource(R.string.light_mode),
                        if (light) "ON" else "OFF", kanit, pulse.value,
                        Modifier.focusRequester(firstFocus),
                        onPrev = { onSet("light_mode", if (light) 0 else 1) },
                        onNext = { onSet("light_mode", if (light) 0 else 1) })
                    WoodOptionRow(stringResource(R.string.native_render),
                        if (nativeRender) "ON" else "OFF", kanit, pulse.value,
                        onPrev = { onSet("native_render", if (nativeRender) 0 else 1) },
                        onNext = { onSet("native_render", if (nativeRender) 0 else 1) })
                    // Only 2 shows OpenGL ES; 0, 1 and anything else show Vulkan. A toggle writes
                    // 1 or 2, so the default 0 becomes 2 on the first press.
                    WoodOptionRow(stringResource(R.string.renderer),
                        if (drRenderer == 2) "OpenGL ES" else "Vulkan", kanit, pulse.value,
                        onPrev = { onSet("dr_renderer", if (drRenderer == 2) 1 else 2) },
                        onNext = { onSet("dr_renderer", if (drRenderer == 2) 1 else 2) })
                    // Values 3 and above, and negatives, all show "Full".
                    val modeLabel = when (meter) {
                        0 -> "OFF"; 1 -> "FPS"; 2 -> "FPS+ms"; else -> "Full"
                    }
                    // The meter arrows wrap modulo 4 just like the filter row, so forward from 3
                    // goes to 0 and back from 0 goes to 3.
                    WoodOptionRow(stringResource(R.string.show_fps), modeLabel, kanit, pulse.value,
                        onPrev = { onSet("meter", (meter + 3) % 4) },
                        onNext = { onSet("meter", (meter + 1) % 4) })
                    WoodBoard(stringResource(R.string.cancel), null, shojumaru, kanit, pulse.value, onClick = onBack)
                }
                else -> {}
            }
        }
    }
}
