/*
 * Builds a scrollable debug page from AppViewModel state. It collects the GPU name, the engine
 * settings map and the perf report as lifecycle-aware state, and asks the view model to refresh
 * the report once when the screen enters composition. Option rows read settings keys with
 * fallbacks and write changes back through vm.setting, so the map alone drives what is displayed.
 * The perf card picks a colour and verdict from the report's fight figures and lists only its
 * newest lines. InfoLine lays out label/value rows, and tierName turns a tier number into a label.
 */
package com.calrelix.hiddenleaf.ui.screens

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoFixHigh
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.calrelix.hiddenleaf.AppViewModel
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.data.GpuProfiles
import com.calrelix.hiddenleaf.data.PerfReport
import com.calrelix.hiddenleaf.ui.components.SectionCard
import com.calrelix.hiddenleaf.ui.theme.Konoha

/** More → Debug: device info, debug options, GPU optimization, perf log and the event log. */
@Composable
fun DebugScreen(back: () -> Unit, vm: AppViewModel) {
    val gpu by vm.gpuName.collectAsStateWithLifecycle()
    val s by vm.engineSettings.collectAsStateWithLifecycle()
    val perf by vm.perf.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // Keyed on Unit, so it runs once per entry into composition and not on every recomposition;
    // the refresh button further down repeats the same call on demand.
    LaunchedEffect(Unit) { vm.refreshPerf() }

    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        BackTitle(back, stringResource(R.string.nav_debug), stringResource(R.string.ln_more_debug))

        // ---- Устройство ----------------------------------------------------------------------
        SectionCard(stringResource(R.string.debug_device), Icons.Rounded.PhoneAndroid, tint = Konoha.chakraBlue) {
            // remember keeps the figure across recompositions, so the system service is queried
            // only once. totalMem is in bytes and the division truncates, e.g. 8,000,000,000
            // becomes 7629.
            val ramMb = remember {
                val mi = ActivityManager.MemoryInfo()
                (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
                mi.totalMem / (1024 * 1024)
            }
            // Derived from the collected name, so the tier row updates whenever gpuName emits a
            // new value.
            val tier = GpuProfiles.tierOf(gpu)
            InfoLine(stringResource(R.string.debug_model), "${Build.MANUFACTURER} ${Build.MODEL}")
            // The SOC fields exist only from API 31, and the guard keeps older devices from
            // touching them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) InfoLine("SoC", "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}")
            InfoLine("Android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            InfoLine("RAM", "$ramMb MB")
            InfoLine("GPU", gpu.ifEmpty { "?" })
            InfoLine(stringResource(R.string.debug_tier), tierName(tier))
            // A missing gpu_api key or any value other than 1 is shown as Vulkan.
            InfoLine(stringResource(R.string.renderer),
                if (s["gpu_api"] == 1) "OpenGL ES" else "Vulkan")
        }

        // ---- Опции отладки -------------------------------------------------------------------
        SectionCard(stringResource(R.string.ln_debug_options), Icons.Rounded.Science,
            tint = Konoha.sasukeBlueLight) {
            Text(stringResource(R.string.ln_meter), style = MaterialTheme.typography.titleSmall)
            val meterOpts = listOf(
                stringResource(R.string.ln_meter_off) to 0,
                "FPS" to 1,
                stringResource(R.string.ln_meter_time) to 2,
                stringResource(R.string.ln_meter_full) to 3,
            )
            // A missing meter key counts as 0, and stored values outside 0..3 are clamped, e.g. 7
            // shows as 3 and -1 as 0. The chosen option's number is written back under the same
            // key.
            ChipRow(meterOpts, (s["meter"] ?: 0).coerceIn(0, 3)) { vm.setting("meter", it) }
            Text(stringResource(R.string.ln_meter_text), style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Stored as 0/1. A missing key reads as off.
            ToggleRow(
                stringResource(R.string.native_render),
                stringResource(R.string.native_render_text),
                (s["native_render"] ?: 0) != 0,
            ) { vm.setting("native_render", if (it) 1 else 0) }
        }

        // ---- GPU-оптимизация -----------------------------------------------------------------
        SectionCard(stringResource(R.string.debug_gpu_opt), Icons.Rounded.AutoFixHigh,
            tint = Konoha.chakraAmber) {
            Text(stringResource(R.string.debug_gpu_opt_text), style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            FilledTonalButton(onClick = { vm.offerGpuProfile() }) {
                Text(stringResource(R.string.debug_gpu_opt_button))
            }
        }

        // ---- Perf Log ------------------------------------------------------------------------
        SectionCard(stringResource(R.string.debug_perf), Icons.Rounded.Insights, tint = Konoha.leeGreen) {
            // Unlike the other toggles, a missing perf_log key reads as on.
            ToggleRow(
                stringResource(R.string.debug_perf_log),
                stringResource(R.string.debug_perf_log_text),
                (s["perf_log"] ?: 1) != 0,
            ) { vm.setting("perf_log", if (it) 1 else 0) }

            // The local copy lets the null check smart-cast, which a delegated property would not
            // allow.
            val p = perf
            // The empty message appears when there is no report, or when the report has neither
            // fight samples nor log lines.
            if (p == null || (p.fightSamples == 0 && p.lines.isEmpty())) {
                Text(stringResource(R.string.debug_perf_none), style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                if (p.fightSamples > 0) {
                    // fightMin at or above 95 gives green whatever the average is. Otherwise an
                    // average of at least 85 gives amber and anything lower gives the error
                    // colour, e.g. avg 90 / min 80 is amber and avg 80 / min 70 is error.
                    val c = when {
                        p.fightMin >= 95 -> Konoha.leeGreen
                        p.fightAvg >= 85 -> Konoha.chakraAmber
                        else -> MaterialTheme.colorScheme.error
                    }
                    Text(stringResource(R.string.debug_perf_fight, p.fightAvg, p.fightMin, p.fightFps),
                        color = c, style = MaterialTheme.typography.titleMedium)
                    // The verdict depends only on fightMin, so avg 99 with min 94 still shows the
                    // slow text.
                    Text(stringResource(if (p.fightMin >= 95) R.string.debug_perf_ok else R.string.debug_perf_slow),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The menu line is skipped when the average is zero or negative.
                if (p.menuAvg > 0) {
                    Text(stringResource(R.string.debug_perf_menus, p.menuAvg),
                        style = MaterialTheme.typography.bodyMedium)
                }
                // Shown if either gpu or resolution is set. An empty part still prints between its
                // separators, and renderer alone never triggers the line.
                if (p.gpu.isNotEmpty() || p.resolution.isNotEmpty()) {
                    Text("${p.gpu} · ${p.renderer} · ${p.resolution}", style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                    // Only the newest six entries are shown, or all of them if there are fewer,
                    // and each is cut to two lines.
                    p.lines.takeLast(6).forEach {
                        Text(it, style = MaterialTheme.typography.labelSmall.copy(fontFamily = FontFamily.Monospace),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
                    }
                }
            }
            OutlinedButton(onClick = { vm.refreshPerf() }) {
                Text(stringResource(R.string.debug_perf_refresh))
            }
        }

        // Журнал событий — общий LogCard.
        LogCard(vm)
    }
}

@Composable
private fun InfoLine(label: String, value: String) = Row(
    Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top
) {
    // The 0.4/0.6 weights give every row the same split, so values line up in one column across
    // rows.
    Text(label, modifier = Modifier.weight(0.4f), style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
    Text(value, modifier = Modifier.weight(0.6f), style = MaterialTheme.typography.bodyMedium)
}

/**
 * Tiers 0 to 4 map to their own strings, and any other value, including negatives, maps to the
 * unknown label. It must be composable because stringResource reads the composition's resources.
 */
@Composable
fun tierName(tier: Int): String = stringResource(when (tier) {
    0 -> R.string.tier_0; 1 -> R.string.tier_1; 2 -> R.string.tier_2
    3 -> R.string.tier_3; 4 -> R.string.tier_4; else -> R.string.tier_unknown
})
