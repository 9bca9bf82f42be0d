/*
 * Draws the graphics settings menu: a wooden panel that slides in from the left edge, with a fixed
 * help bar along the bottom. GraphicsMenuContent holds the per-screen state (fonts, a focus
 * requester, a shared pulsing glow value) and hands it, together with the settings map and
 * callbacks, to the panel composable. WoodBoard and WoodOptionRow are the wooden controls, and
 * both use that glow to tint their focused border. The label helpers turn stored integer setting
 * values into display text, and unknown values fall back to a localized default.
 */
package com.calrelix.hiddenleaf.engine

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrelix.hiddenleaf.R

/**
 * Wood shades shared by both controls: the three stops form the vertical gradient, and the edge
 * shade is the border drawn when a control is not focused.
 */
private val G_WOOD_TOP = Color(0xFF7D4B24)
private val G_WOOD_MID = Color(0xFF5B3418)
private val G_WOOD_BOT = Color(0xFF3E220E)
private val G_WOOD_EDGE = Color(0xFF231107)
internal val G_GOLD = Color(0xFFFFE7A3)
private val G_ORANGE = Color(0xFFFF7A1A)
private val G_ORANGE_DEEP = Color(0xFFD94D08)
internal val G_CREAM = Color(0xFFF3ECE2)
internal val G_INK = Color(0xFF241208)

private val G_HELP_BG = Color(0xD8254252)

@Composable
internal fun GraphicsMenuContent(
    settings: Map<String, Int>,
    rendererInUse: String,
    page: Int,
    onPage: (Int) -> Unit,
    onSet: (key: String, value: Int) -> Unit,
    onBack: () -> Unit,
) {
    // Fonts and the requester are remembered so recompositions reuse the same instances instead of
    // rebuilding them.
    val shojumaru = remember { FontFamily(Font(R.font.shojumaru_regular)) }
    val kanit = remember { FontFamily(Font(R.font.kanit_semibold)) }
    val firstItem = remember { FocusRequester() }

    // Animar la aparición un frame después
    var showPanel by remember { mutableStateOf(false) }
    // Runs once on first composition. Because showPanel starts false, AnimatedVisibility gets a
    // false-to-true change and plays its enter transition; starting at true would show the panel
    // with no animation.
    LaunchedEffect(Unit) { showPanel = true }

    // Runs again whenever the page changes, so focus goes back to the first item of each page,
    // and once the panel is shown, since the requester is attached only then. requestFocus
    // throws if the requester is not attached yet, and runCatching drops that failure, leaving
    // focus where it was.
    LaunchedEffect(page, showPanel) { if (showPanel) runCatching { firstItem.requestFocus() } }

    // One transition drives every focus highlight. glow swings between 0.55 and 1.0, taking 900 ms
    // each way, and is passed down as state so only readers of its value recompose.
    val pulse = rememberInfiniteTransition(label = "un5_gfx_pulse")
    val glow = pulse.animateFloat(
        initialValue = 0.55f, targetValue = 1.00f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "glow"
    )

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Check if we are in landscape mode to dynamically adjust menu width
        val isLandscape = maxWidth > maxHeight
        // The panel width is a fraction of the screen width. For example, a 900×400 dp screen is
        // landscape and gets a panel about 468 dp wide, while a portrait 400×900 screen gets 368
        // dp.
        val menuWidthFraction = if (isLandscape) 0.52f else 0.92f

        // The enter slide starts at minus half the panel's own width, so the panel moves in
        // halfway from the left while fading in over 180 ms.
        AnimatedVisibility(
            visible = showPanel,
            enter = slideInHorizontally(tween(220)) { full -> -full / 2 } + fadeIn(tween(180)),
            modifier = Modifier
                .align(Alignment.CenterStart)
                .fillMaxWidth(menuWidthFraction)
                .fillMaxHeight()
        ) {
            // The panel gets the page, callbacks and settings unchanged; this composable keeps no
            // copy of the settings itself.
            GraphicsMenuContentPanel(page, shojumaru, rendererInUse, kanit, glow, firstItem, onPage, onBack, onSet, settings)
        }

        // Help bar
        Box(modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(34.dp)
            .background(G_HELP_BG)
            .padding(horizontal = 20.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The bar is declared after the panel, so it draws on top of the full-height panel's
            // bottom 34 dp.
            Text(text = stringResource(R.string.un5_gfx_help), style = TextStyle(color = G_CREAM, fontSize = 13.sp, fontFamily = kanit))
        }
    }
}

/** A scale in quarter steps of the native 512×448 picture as a factor: 4 → "1x", 6 → "1.5x". */
internal fun scaleLabel(scale4: Int): String = (scale4 / 4f).toString().removeSuffix(".0") + "x"

/**
 * The keys are the aspect ratio times a thousand, rounded (16/9 ≈ 1.778 → 1778). Any other value,
 * including 0, shows the localized screen-fit label.
 */
@Composable
internal fun aspectName(v: Int) = when(v) { 1333 -> "4:3"; 1778 -> "16:9"; 2222 -> "20:9"; else -> stringResource(R.string.aspect_screen) }

/**
 * Values 1 to 3 map to named filters, and 0 or any unlisted value shows the localized bilinear
 * label.
 */
@Composable
internal fun filterName(v: Int) = when(v) { 1 -> stringResource(R.string.filter_sharp); 2 -> "FXAA"; 3 -> "CAS"; else -> stringResource(R.string.filter_bilinear) }

@Composable
internal fun WoodBoard(
    title: String, subtitle: String?, font: FontFamily, subFont: FontFamily, glow: Float,
    modifier: Modifier = Modifier, onClick: () -> Unit
) {
    // This interaction source is also passed to clickable, so focused follows the board's own
    // click target. With indication = null there is no ripple, and the border, tint and marker are
    // the only focus feedback.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = remember { CutCornerShape(topStart = 10.dp, bottomEnd = 10.dp) }
    val woodBrush = remember { Brush.verticalGradient(listOf(G_WOOD_TOP, G_WOOD_MID, G_WOOD_BOT)) }

    // The padding comes after clickable, so the padded area can be clicked too. When focused, the
    // overlay alpha is glow × 0.14, which pulses between about 0.077 and 0.14.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(woodBrush, shape)
            .border(if (focused) 2.5.dp else 1.5.dp, if (focused) G_ORANGE.copy(alpha = glow) else G_WOOD_EDGE, shape)
            .drawBehind { if (focused) drawRect(G_ORANGE.copy(alpha = glow * 0.14f)) }
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The marker exists only while focused, so the title shifts right when focus
                // arrives.
                if (focused) Text("▶ ", color = G_ORANGE, fontSize = 14.sp, fontWeight = FontWeight.Black)
                Text(text = title, style = TextStyle(color = if (focused) Color.White else G_GOLD, fontSize = 17.sp, fontFamily = font, shadow = Shadow(G_INK, Offset(2f, 2f), 2f)))
            }
            // If subtitle is null, the second line is left out and the board is shorter.
            if (subtitle != null) {
                Text(text = subtitle, style = TextStyle(color = G_CREAM.copy(alpha = 0.88f), fontSize = 12.sp, fontFamily = subFont))
            }
        }
    }
}

@Composable
internal fun WoodOptionRow(
    label: String, value: String, font: FontFamily, glow: Float, modifier: Modifier = Modifier,
    onPrev: () -> Unit, onNext: () -> Unit
) {
    // The focus state comes from the row-wide clickable only. The two arrow texts have their own
    // clickables and interaction sources, so focusing an arrow does not light up the row border.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = remember { RoundedCornerShape(8.dp) }
    val woodBrush = remember { Brush.verticalGradient(listOf(G_WOOD_TOP, G_WOOD_BOT)) }

    // Clicking the whole row calls onNext, so a tap or confirm on the row moves forward through
    // the values. Going back needs the ◀ arrow.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(woodBrush, shape)
            .border(if (focused) 2.dp else 1.5.dp, if (focused) G_ORANGE.copy(alpha = glow) else G_WOOD_EDGE, shape)
            .clickable(interactionSource = interaction, indication = null, onClick = onNext)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the label take all leftover width, which pushes the arrow-and-value
        // group to the right end.
        Text(label, modifier = Modifier.weight(1f), style = TextStyle(color = G_GOLD, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = font))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Unlike the row, the arrows keep the default click indication.
            Text("◀", modifier = Modifier
                .clickable(onClick = onPrev)
                .padding(horizontal=6.dp, vertical=2.dp), color = G_ORANGE, fontSize=16.sp, fontWeight=FontWeight.Bold)
            Text(value, style = TextStyle(color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = font))
            Text("▶", modifier = Modifier
                .clickable(onClick = onNext)
                .padding(horizontal=6.dp, vertical=2.dp), color = G_ORANGE, fontSize=16.sp, fontWeight=FontWeight.Bold)
        }
    }
}
