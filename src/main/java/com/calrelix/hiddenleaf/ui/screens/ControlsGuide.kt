/*
 * Builds the touch-controls help screens: a per-scene list of controls with explanation strings, a
 * settings section for the pro touch options, and a full-screen dialog of illustrated tips. Every
 * control picture comes from one NinjaPadView made by rememberPadPainter, which paints through
 * paintSample onto the native canvas behind a Compose Canvas. ButtonGuide pairs guideItems(scene)
 * with PadIcon rows. TouchProSection never mutates the config; it hands a copied TouchConfig to
 * onChange and opens ProGuide from local state. ProGuideContent pairs each title and text with a
 * DrawScope routine by list index, and those routines size shapes from the canvas height through
 * u.
 */
package com.calrelix.hiddenleaf.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.TouchApp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.touch.Ctl
import com.calrelix.hiddenleaf.touch.Macro
import com.calrelix.hiddenleaf.touch.MacroStep
import com.calrelix.hiddenleaf.touch.NinjaPadView
import com.calrelix.hiddenleaf.touch.PadScene
import com.calrelix.hiddenleaf.touch.ProTouch
import com.calrelix.hiddenleaf.touch.Ps2
import com.calrelix.hiddenleaf.touch.TouchConfig
import com.calrelix.hiddenleaf.touch.TouchMode
import com.calrelix.hiddenleaf.ui.components.SectionCard
import com.calrelix.hiddenleaf.ui.theme.Konoha
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * GuideBg is the backdrop shared by the small icons and the tip canvases; Thumb colours the
 * fingertip, Soft the dots and lines, and Dim the muted shapes.
 */
private val GuideBg = Color(0xFF151A2C)
private val Thumb = Color(0xFFE8C4A0)
private val Soft = Color(0xFFB8C0E0)
private val Dim = Color(0xFF3A4060)

// Painter for sample controls; always visible, rebuilt only when skin or style change.
@Composable
fun rememberPadPainter(c: TouchConfig): NinjaPadView {
    val ctx = LocalContext.current
    // The copy overrides only mode and showNames, so samples show with labels even when the
    // player's own settings hide or fade controls.
    val cfg = c.copy(mode = TouchMode.ALWAYS, showNames = true)
    // Only skin and style are keys, so a change to any other field, or a new context, keeps the
    // painter built from the first cfg.
    return remember(cfg.skin, cfg.style) { NinjaPadView(ctx, cfg) }
}

/**
 * Draws one control, or a macro button when ctl is null, as a 54 dp rounded tile; scene defaults
 * to FIGHT.
 */
@Composable
fun PadIcon(
    painter: NinjaPadView,
    ctl: Ctl?,
    macro: Macro? = null,
    scene: PadScene = PadScene.FIGHT,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier = modifier
            .size(54.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(GuideBg)
    ) {
        // The sample is centred and sized to 86 % of the shorter side; at 2x density the tile is
        // 108 px, so the size passed is about 92.9 px.
        painter.paintSample(
            drawContext.canvas.nativeCanvas, ctl, macro,
            size.width / 2f, size.height / 2f, size.minDimension * 0.86f, scene,
        )
    }
}

/**
 * Returns, for each scene, the controls to explain with a title and a text string resource; order
 * here is the order of rows on screen.
 */
fun guideItems(scene: PadScene): List<GuideItem> = when (scene) {
    // The last FIGHT entry has no Ctl and carries a sample Macro instead, so PadIcon paints a
    // macro button for it.
    PadScene.FIGHT -> listOf(
        GuideItem(Ctl.DPAD, R.string.tc_g_dpad_t, R.string.tc_g_dpad),
        GuideItem(Ctl.ATTACK, R.string.tc_g_attack_t, R.string.tc_g_attack),
        GuideItem(Ctl.JUMP, R.string.tc_g_jump_t, R.string.tc_g_jump),
        GuideItem(Ctl.CHAKRA, R.string.tc_g_chakra_t, R.string.tc_g_chakra),
        GuideItem(Ctl.ITEM, R.string.tc_g_item_t, R.string.tc_g_item),
        GuideItem(Ctl.ITEM_PREV, R.string.tc_g_items_t, R.string.tc_g_items),
        GuideItem(Ctl.GUARD, R.string.tc_g_guard_t, R.string.tc_g_guard),
        GuideItem(Ctl.JUTSU, R.string.tc_g_jutsu_t, R.string.tc_g_jutsu),
        GuideItem(Ctl.OUGI, R.string.tc_g_ougi_t, R.string.tc_g_ougi),
        GuideItem(Ctl.SPECIAL_UP, R.string.tc_g_sp_up_t, R.string.tc_g_sp_up),
        GuideItem(Ctl.SPECIAL_DOWN, R.string.tc_g_sp_down_t, R.string.tc_g_sp_down),
        GuideItem(Ctl.AWAKEN, R.string.tc_g_awaken_t, R.string.tc_g_awaken),
        GuideItem(Ctl.START, R.string.tc_g_start_t, R.string.tc_g_start),
        GuideItem(Ctl.MENU, R.string.tc_g_menu_t, R.string.tc_g_menu),
        GuideItem(null, R.string.tc_g_macro_t, R.string.tc_g_macro,
            Macro("guide", "M1", listOf(MacroStep(Ps2.CIRCLE, 60)))),
    )
    // The same Ctl values reappear here with other strings, because the campaign scene gives those
    // buttons different roles.
    PadScene.CAMPAIGN -> listOf(
        GuideItem(Ctl.STICK, R.string.tc_g_stick_t, R.string.tc_g_stick),
        GuideItem(Ctl.ATTACK, R.string.tc_g_talk_t, R.string.tc_g_talk),
        GuideItem(Ctl.JUMP, R.string.tc_g_cjump_t, R.string.tc_g_cjump),
        GuideItem(Ctl.CHAKRA, R.string.tc_g_cother_t, R.string.tc_g_cother),
        GuideItem(Ctl.SELECT, R.string.tc_g_select_t, R.string.tc_g_select),
        GuideItem(Ctl.START, R.string.tc_g_cstart_t, R.string.tc_g_cstart),
        GuideItem(Ctl.MENU, R.string.tc_g_menu_t, R.string.tc_g_menu),
    )
    // Menu scene entries reuse controls again with menu-specific strings; MENU keeps the same
    // strings in all three scenes.
    PadScene.MENU -> listOf(
        GuideItem(Ctl.DPAD, R.string.tc_g_cursor_t, R.string.tc_g_cursor),
        GuideItem(Ctl.JUMP, R.string.tc_g_ok_t, R.string.tc_g_ok),
        GuideItem(Ctl.CHAKRA, R.string.tc_g_back_t, R.string.tc_g_back),
        GuideItem(Ctl.ATTACK, R.string.tc_g_mother_t, R.string.tc_g_mother),
        GuideItem(Ctl.ITEM_PREV, R.string.tc_g_mlr_t, R.string.tc_g_mlr),
        GuideItem(Ctl.START, R.string.tc_g_mstart_t, R.string.tc_g_mstart),
        GuideItem(Ctl.MENU, R.string.tc_g_menu_t, R.string.tc_g_menu),
    )
}

@Composable
fun ButtonGuide(c: TouchConfig, scene: PadScene) {
    // One painter serves every row, so all icons in the card share skin and style.
    val painter = rememberPadPainter(c)
    SectionCard(
        stringResource(R.string.tc_guide_title), Icons.AutoMirrored.Rounded.HelpOutline,
        tint = Konoha.narutoOrange,
    ) {
        Text(
            stringResource(R.string.tc_guide_intro),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        val items = guideItems(scene)
        // A divider goes before every row but the first, so there is never one above the first
        // item or below the last.
        items.forEachIndexed { i, g ->
            if (i > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = .5f))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Passing scene lets paintSample draw each icon for the scene being explained.
                PadIcon(painter, g.ctl, g.macro, scene)
                Spacer(Modifier.size(14.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        stringResource(g.title),
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold)
                    )
                    Text(
                        stringResource(g.text),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

@Composable
fun TouchProSection(
    c: TouchConfig,
    onChange: (TouchConfig) -> Unit,
    onEditLayout: () -> Unit,
) {
    // Whether the guide dialog is open lives only in this composition and is not part of
    // TouchConfig.
    var guide by remember { mutableStateOf(false) }
    val pro = c.pro
    // Every edit goes through this helper: it copies c with a new pro value and reports it, and
    // the screen only changes once the caller passes the updated c back.
    fun set(p: ProTouch) = onChange(c.copy(pro = p))
    SectionCard(
        stringResource(R.string.tp_title), Icons.Rounded.TouchApp,
        tint = Konoha.sharinganRed,
    ) {
        Text(
            stringResource(R.string.tp_intro),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedButton(
            onClick = { guide = true }, modifier = Modifier.fillMaxWidth(),
            content = {
                Icon(Icons.AutoMirrored.Rounded.HelpOutline, null)
                Spacer(Modifier.size(8.dp))
                Text(stringResource(R.string.tp_guide))
            }
        )
        ToggleRow(
            stringResource(R.string.tp_on), stringResource(R.string.tp_on_text), pro.on
        ) { set(pro.copy(on = it)) }
        // The finer settings show only while pro mode is on; when it is off their values stay in
        // pro, untouched.
        if (pro.on) {
            HorizontalDivider()
            ToggleRow(
                stringResource(R.string.tp_slide), stringResource(R.string.tp_slide_text),
                pro.slideAll
            ) { set(pro.copy(slideAll = it)) }
            // The slider holds padSize divided by 5, so 16..32 covers 80 % to 160 %; a stored 83
            // reads as 16 and is written back as 80, since integer division drops the remainder.
            HorizontalDivider()
            // Pad size and hit area are stepped in units of 5 %.
            StepSlider(
                stringResource(R.string.tp_pad_size), { "${it * 5}%" },
                pro.padSize / 5, 16..32, { set(pro.copy(padSize = it * 5)) }
            )
            Text(
                stringResource(R.string.tp_pad_size_text),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Dead zone is shown and stored as a plain percentage from 0 to 40, with no scaling.
            StepSlider(
                stringResource(R.string.tp_dead), { "$it%" }, pro.dead, 0..40,
                { set(pro.copy(dead = it)) }
            )
            Text(
                stringResource(R.string.tp_dead_text),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            HorizontalDivider()
            // Hit area uses the same divide-by-5 steps, so 20..32 means 100 % to 160 %.
            StepSlider(
                stringResource(R.string.tp_hit), { "${it * 5}%" },
                pro.hit / 5, 20..32, { set(pro.copy(hit = it * 5)) }
            )
            Text(
                stringResource(R.string.tp_hit_text),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The layout editor entry sits outside the pro.on check, so it is always offered.
        HorizontalDivider()
        Text(
            stringResource(R.string.tp_custom_text),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedButton(onEditLayout, Modifier.fillMaxWidth(), content = {
            Icon(Icons.Rounded.EditNote, null)
            Spacer(Modifier.size(8.dp))
            Text(stringResource(R.string.touch_edit_layout))
        })
    }
    // The dialog is composed outside the card while the flag is set; both dismissal paths clear
    // it.
    if (guide) ProGuide(c) { guide = false }
}

@Composable
fun ProGuide(c: TouchConfig, onDismiss: () -> Unit) {
    // Turning off the platform default width lets ProGuideContent's fillMaxSize cover the whole
    // screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        ProGuideContent(c, onDismiss)
    }
}

@Composable
fun ProGuideContent(c: TouchConfig, onDismiss: () -> Unit) {
    // The dialog remembers its own painter, keyed the same way as the one in ButtonGuide.
    val painter = rememberPadPainter(c)
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 720 dp cap matches the cards below, so header and cards line up and stay centred
            // on wide screens.
            Row(
                Modifier.widthIn(max = 720.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.tpg_title),
                        style = MaterialTheme.typography.headlineSmall,
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                    Text(
                        stringResource(R.string.tpg_intro),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The close button calls the same onDismiss as a back press or outside tap.
                IconButton(onDismiss, content = {
                    Icon(Icons.Rounded.Close, null)
                })
            }
            // Each pair is a title and a body string; the list must stay in the same order as
            // draws.
            val frames: List<Pair<Int, Int>> = listOf(
                R.string.tpg_slide to R.string.tpg_slide_text,
                R.string.tpg_dpad to R.string.tpg_dpad_text,
                R.string.tpg_dead to R.string.tpg_dead_text,
                R.string.tpg_hit to R.string.tpg_hit_text,
                R.string.tpg_specials to R.string.tpg_specials_text,
                R.string.tpg_macros to R.string.tpg_macros_text,
                R.string.tpg_layout to R.string.tpg_layout_text,
            )
            // Each entry draws the picture for the frame at the same index.
            val draws: List<DrawScope.() -> Unit> = listOf(
                { drawSlide(painter) },
                { drawFixedDpad(painter) },
                { drawDead() },
                { drawHit(painter) },
                { drawSpecials(painter) },
                { drawMacro(painter) },
                { drawLayout(painter) },
            )
            // Pairing is by index: draws[i] throws if draws is shorter than frames, and extra draw
            // entries are never used.
            frames.forEachIndexed { i, (t, txt) ->
                GuideCard(t, txt, draws[i])
            }
        }
    }
}

@Composable
private fun GuideCard(titleRes: Int, textRes: Int, draw: DrawScope.() -> Unit) {
    Card(
        Modifier
            .widthIn(max = 720.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            MaterialTheme.colorScheme.surfaceContainer
        ),
    ) {
        // The picture is as wide as the card with a 16:7 aspect, so a 700 px wide card gets a 300
        // px tall canvas; only the top corners are rounded to meet the card edge.
        Canvas(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 7f)
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(GuideBg)
        ) { draw() }
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                stringResource(titleRes),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                stringResource(textRes),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// Length relative to the canvas height.
private fun DrawScope.u(f: Float) = size.height * f

/**
 * Paints a sample control centred at at with size d on the native canvas; unlike PadIcon it passes
 * no scene.
 */
private fun DrawScope.drawControl(
    painter: NinjaPadView, ctl: Ctl?, at: Offset, d: Float,
    macro: Macro? = null,
) = painter.paintSample(drawContext.canvas.nativeCanvas, ctl, macro, at.x, at.y, d)

/**
 * The fingertip is an oval 1.6r wide and 2.6r tall, from r above at down to 1.6r below it, with a
 * 0.9r white highlight near its top.
 */
private fun DrawScope.drawThumb(at: Offset, r: Float) {
    drawOval(
        Thumb.copy(alpha = .92f), Offset(at.x - r * .8f, at.y - r), Size(r * 1.6f, r * 2.6f)
    )
    drawOval(
        Color.White.copy(alpha = .35f), Offset(at.x - r * .45f, at.y - r * .8f),
        Size(r * .9f, r * .9f)
    )
}

/**
 * Draws a round-capped shaft, then a filled triangular head whose size grows with the stroke width
 * w.
 */
private fun DrawScope.drawArrow(from: Offset, to: Offset, color: Color, w: Float) {
    drawLine(color, from, to, w, StrokeCap.Round)
    val dx = to.x - from.x
    val dy = to.y - from.y
    // Clamping the length to at least 1 avoids dividing by zero when from and to coincide.
    val len = kotlin.math.hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(1f)
    val hx = dx / len * w * 3.2f
    val hy = dy / len * w * 3.2f
    // (hx, hy) runs along the arrow and (-hy, hx) across it; for w = 4 pointing right, hx = 12.8
    // and hy = 0, giving a tip 7.68 px past to and base corners 12.8 px back, 8.96 px to either
    // side.
    val p = Path().apply {
        moveTo(to.x + hx * .6f, to.y + hy * .6f)
        lineTo(to.x - hx - hy * .7f, to.y - hy + hx * .7f)
        lineTo(to.x - hx + hy * .7f, to.y - hy - hx * .7f)
        close()
    }
    drawPath(p, color)
}

/**
 * Dash 3 % and gap 2 % of the canvas height; on a 300 px canvas that is 9 px on and 6 px off.
 */
private fun DrawScope.dashes(): PathEffect =
    PathEffect.dashPathEffect(floatArrayOf(u(.03f), u(.02f)), 0f)

/**
 * Shows a finger sliding across three buttons in a row.
 */
private fun DrawScope.drawSlide(painter: NinjaPadView) {
    val y = u(.52f)
    val xs = listOf(size.width * .28f, size.width * .5f, size.width * .72f)
    val ctls = listOf(Ctl.ATTACK, Ctl.JUTSU, Ctl.SPECIAL_UP)
    xs.forEachIndexed { i, x -> drawControl(painter, ctls[i], Offset(x, y), u(.42f)) }
    // Two cubic segments with control points 0.32 of the height above and below give an S-shaped
    // wave through the button centres, starting just below the first one.
    val path = Path().apply {
        moveTo(xs[0], y + u(.02f))
        cubicTo(xs[0] + u(.2f), y - u(.32f), xs[1] - u(.2f), y + u(.32f), xs[1], y)
        cubicTo(xs[1] + u(.2f), y - u(.32f), xs[2] - u(.2f), y + u(.32f), xs[2], y)
    }
    drawPath(
        path, Color.White.copy(alpha = .85f),
        style = Stroke(width = u(.014f), pathEffect = dashes())
    )
    // The thumb ends just past the last button, where the slide finishes.
    drawThumb(Offset(xs[2] + u(.05f), y + u(.1f)), u(.07f))
}

private fun DrawScope.drawFixedDpad(painter: NinjaPadView) {
    val c = Offset(size.width * .5f, u(.5f))
    val r = u(.56f)
    // half is 0.75r, so the dashed square is 1.5 times the size passed to drawControl for the
    // d-pad.
    val half = r / 2 * 1.5f
    drawRect(
        Konoha.chakraAmber.copy(alpha = .1f), Offset(c.x - half, c.y - half),
        Size(half * 2, half * 2)
    )
    drawRect(
        Konoha.chakraAmber, Offset(c.x - half, c.y - half), Size(half * 2, half * 2),
        style = Stroke(width = u(.012f), pathEffect = dashes())
    )
    drawControl(painter, Ctl.DPAD, c, r)
    // The thumb sits near the square's top-right corner, inside the square.
    drawThumb(Offset(c.x + half * .82f, c.y - half * .78f), u(.07f))
}

/**
 * Shows an outer blue circle, a dashed amber inner circle of 0.3r and four direction dots.
 */
private fun DrawScope.drawDead() {
    val c = Offset(size.width * .5f, u(.5f))
    val r = u(.4f)
    drawCircle(Konoha.chakraBlue.copy(alpha = .1f), r, c)
    drawCircle(
        Konoha.chakraBlue.copy(alpha = .6f), r, c, style = Stroke(width = u(.012f))
    )
    drawCircle(Konoha.chakraAmber.copy(alpha = .25f), r * .3f, c)
    drawCircle(
        Konoha.chakraAmber, r * .3f, c, style = Stroke(width = u(.012f), pathEffect = dashes())
    )
    for (i in 0..3) {
        // Angles step by a quarter turn from 0, so dots land right, below, left and above the
        // centre at 0.68r, since y grows downward.
        val a = i * PI / 2
        val px = c.x + (cos(a) * r * .68f).toFloat()
        val py = c.y + (sin(a) * r * .68f).toFloat()
        drawCircle(Soft.copy(alpha = .8f), u(.035f), Offset(px, py))
    }
    // The thumb is offset about 0.16r from the centre, inside the 0.3r inner circle.
    drawThumb(Offset(c.x + r * .12f, c.y + r * .1f), u(.06f))
}

/**
 * The dashed ring of 1.35r surrounds a control drawn at size 2r.
 */
private fun DrawScope.drawHit(painter: NinjaPadView) {
    val c = Offset(size.width * .5f, u(.5f))
    val r = u(.24f)
    drawCircle(Konoha.chakraAmber.copy(alpha = .12f), r * 1.35f, c)
    drawCircle(
        Konoha.chakraAmber, r * 1.35f, c, style = Stroke(width = u(.012f), pathEffect = dashes())
    )
    drawControl(painter, Ctl.ATTACK, c, r * 2f)
    // The thumb is about 1.37r from the centre, just outside the dashed ring.
    drawThumb(Offset(c.x + r * 1.15f, c.y + r * .75f), u(.07f))
}

/**
 * Each special button is followed by its key sequence, starting 13 % of the width to its right.
 */
private fun DrawScope.drawSpecials(painter: NinjaPadView) {
    val y = u(.5f)
    drawControl(painter, Ctl.SPECIAL_UP, Offset(size.width * .12f, y), u(.5f))
    drawSequence(listOf("↑", "↑", "○"), size.width * .25f, y)
    drawControl(painter, Ctl.SPECIAL_DOWN, Offset(size.width * .6f, y), u(.5f))
    drawSequence(listOf("↓", "↓", "○"), size.width * .73f, y)
}

/**
 * Draws square key caps of side s from x0 rightwards, one glyph centred in each.
 */
private fun DrawScope.drawSequence(keys: List<String>, x0: Float, y: Float) {
    val s = u(.13f)
    val c = drawContext.canvas
    // A new Paint is built on each call, at 70 % of the cap size.
    val pt = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        textSize = s * .7f
        textAlign = android.graphics.Paint.Align.CENTER
        typeface = android.graphics.Typeface.DEFAULT_BOLD
    }
    keys.forEachIndexed { i, key ->
        val x = x0 + i * s * 1.35f
        drawRoundRect(
            Color(0xFF262C45), Offset(x, y - s / 2), Size(s, s), CornerRadius(s * .2f)
        )
        val fm = pt.fontMetrics
        // ascent is negative, so subtracting the mean of ascent and descent puts the glyph's
        // visual centre on y.
        c.nativeCanvas.drawText(key, x + s / 2, y - (fm.ascent + fm.descent) / 2, pt)
    }
}

/**
 * Shows a macro button beside a timeline of three coloured spans.
 */
private fun DrawScope.drawMacro(painter: NinjaPadView) {
    val y = u(.5f)
    drawControl(
        painter, null, Offset(size.width * .14f, y), u(.5f),
        Macro("g", "M1", listOf(MacroStep(Ps2.CIRCLE, 60)))
    )
    // The timeline runs from 30 % to 94 % of the width.
    val tx = size.width * .3f
    val tw = size.width * .94f - tx
    drawLine(
        Soft.copy(alpha = .6f), Offset(tx, y + u(.2f)), Offset(tx + tw, y + u(.2f)),
        u(.008f)
    )
    // Each triple is start fraction, end fraction and colour; the muted middle span sits between
    // the two coloured ones.
    listOf(
        Triple(0f, .22f, Konoha.chakraBlue),
        Triple(.30f, .38f, Dim),
        Triple(.46f, .80f, Konoha.narutoOrange),
    ).forEach { (l, rr, col) ->
        drawRoundRect(
            col.copy(alpha = .85f), Offset(tx + tw * l, y - u(.12f)),
            Size(tw * (rr - l), u(.24f)), CornerRadius(u(.04f))
        )
    }
    val pt = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.rgb(20, 18, 16)
        textSize = u(.13f)
        textAlign = android.graphics.Paint.Align.CENTER
        typeface = android.graphics.Typeface.DEFAULT_BOLD
    }
    // The labels sit at 0.11 and 0.63 of the timeline, the midpoints of the first (0 to 0.22) and
    // third (0.46 to 0.80) spans.
    val fm = pt.fontMetrics
    drawContext.canvas.nativeCanvas.drawText(
        "△", tx + tw * .11f, y - (fm.ascent + fm.descent) / 2, pt
    )
    drawContext.canvas.nativeCanvas.drawText(
        "△ + ○", tx + tw * .63f, y - (fm.ascent + fm.descent) / 2, pt
    )
    // The thumb is placed on the macro button at 14 % of the width.
    drawThumb(Offset(size.width * .14f + u(.12f), y + u(.14f)), u(.06f))
}

/**
 * Shows a screen outline 76 % wide and 80 % tall with a button moved from one spot to another.
 */
private fun DrawScope.drawLayout(painter: NinjaPadView) {
    val x = size.width * .12f
    val y = u(.1f)
    val w = size.width * .76f
    val h = u(.8f)
    drawRoundRect(
        Color(0xFF1C2238), Offset(x, y), Size(w, h), CornerRadius(u(.04f))
    )
    drawRoundRect(
        Soft.copy(alpha = .5f), Offset(x, y), Size(w, h), CornerRadius(u(.04f)),
        style = Stroke(width = u(.008f))
    )
    drawControl(painter, Ctl.DPAD, Offset(x + w * .14f, y + h * .62f), u(.34f))
    // at is the dashed old position; jut is where the JUTSU control now sits.
    val at = Offset(x + w * .62f, y + h * .66f)
    val jut = Offset(x + w * .84f, y + h * .42f)
    drawCircle(
        Dim, u(.10f), at, style = Stroke(width = u(.01f), pathEffect = dashes())
    )
    // The arrow ends 0.12 of the height left of and 0.08 below jut, so the head stops short of the
    // control.
    drawArrow(
        at, Offset(jut.x - u(.12f), jut.y + u(.08f)), Konoha.chakraAmber, u(.012f)
    )
    drawControl(painter, Ctl.JUTSU, jut, u(.30f))
    // The dashed orange ring of 0.19 of the height wraps the JUTSU control, drawn at 0.30.
    drawCircle(
        Konoha.narutoOrange, u(.19f), jut,
        style = Stroke(width = u(.01f), pathEffect = dashes())
    )
}
