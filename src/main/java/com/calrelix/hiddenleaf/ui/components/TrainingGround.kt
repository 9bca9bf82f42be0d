/*
 * Draws an animated training-ground backdrop. A frame loop advances a float time state, and a
 * draw-with-cache block builds the static sky, sun, posts, ground and grass once. Each draw pass
 * then reads that time and adds shurikens and falling leaves on top. Variation comes from rnd, a
 * stateless integer hash, so each leaf and throw is a pure function of time and its indices and
 * needs no stored particle state. Shuriken lanes map one-to-one onto the post list. drawShuriken
 * and drawLeaf rotate the canvas, restore it in a finally block, and reuse a shared or passed-in
 * Path.
 */
package com.calrelix.hiddenleaf.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp

import com.calrelix.hiddenleaf.ui.theme.Konoha

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.sin

/**
 * Geometry of one log post in pixels: x is the horizontal centre, top and bottom the vertical
 * extent, w the width. The left edge is computed as x - w/2 wherever it is used.
 */
private class Post(
    val x: Float,
    val top: Float,
    val bottom: Float,
    val w: Float,
)

/** A stylized training ground: carved wooden log posts under a sunset sky,
 *  leaves drifting on the wind, and, while [active], shurikens thrown into
 *  the posts.
 */
@Composable
fun TrainingGround(active: Boolean, modifier: Modifier = Modifier) {
    // Scene time in seconds; each frame step is clamped to 0.1 s so it
    // never jumps after a pause, and runs at 55% while inactive.
    val time = remember { mutableFloatStateOf(0f) }
    /**
     * rememberUpdatedState lets the loop below, which is started once and never restarted, read
     * the current pace after active changes.
     */
    val pace = rememberUpdatedState(if (active) 1f else 0.55f)
    /**
     * Keyed on Unit, so the loop lives as long as the composable and ends when leaving composition
     * cancels it at its next frame suspension.
     */
    LaunchedEffect(Unit) {
        // 0 means no previous frame, so the first callback only records a timestamp and adds no
        // time.
        var last = 0L
        while (true) {
            withFrameNanos { now ->
                if (last != 0L) {
                    // Example: a 16.7 ms frame adds about 0.0167 s while active and 0.0092 s while
                    // inactive. A 2 s stall between frames adds only 0.1 s or 0.055 s.
                    time.floatValue += ((now - last) / 1_000_000_000f).coerceAtMost(0.1f) * pace.value
                }
                last = now
            }
        }
    }
    // The scene animation is driven by `time` inside the draw phase, so only
    // the draw pass is invalidated each frame (no recomposition, no layout).
    Box(
        modifier.graphicsLayer().drawWithCache {
            // dim multiplies nearly every alpha below, so the inactive scene is the same picture,
            // fainter. The night stop of the ground gradient keeps a fixed 0.9.
            val dim = if (active) 1f else 0.55f
            val w0 = size.width
            val h0 = size.height

            // --- Static scene geometry & brushes, built once per size and reused
            // by every frame. Only `time` (throws/leaves) recomputes each draw.
            val r = 26f * density
            val sky = Brush.verticalGradient(
                0f to Konoha.sasukeBlue.copy(alpha = 0.55f * dim),
                0.55f to Konoha.sasukePurple.copy(alpha = 0.28f * dim),
                1f to Konoha.narutoOrangeDeep.copy(alpha = 0.42f * dim),
            )
            val sunCenter = Offset(w0 * 0.5f, h0 * 0.86f)
            // Held at no less than 1 so the radial gradient keeps a positive radius when the width
            // is zero.
            val sunRadius = (w0 * 0.45f).coerceAtLeast(1f)
            val sun = Brush.radialGradient(
                0f to Konoha.chakraAmber.copy(alpha = 0.55f * dim),
                1f to Color.Transparent,
                center = sunCenter,
                radius = sunRadius,
            )
            // Horizon line at 80% of the height: posts stand on it, and the ground and grass start
            // from it.
            val gy = h0 * 0.80f
            val groundBrush = Brush.verticalGradient(
                0f to Konoha.leeGreenDeep.copy(alpha = 0.85f * dim),
                1f to Konoha.night.copy(alpha = 0.9f),
                startY = gy, endY = h0
            )
            // Width is 7.5% of the box width, held between 14% and 26% of its height. Example:
            // 1000×200 px gives 75, lowered to 52; a 300×200 box gives 22.5, raised to 28.
            val postW = (w0 * 0.075f).coerceIn(h0 * 0.14f, h0 * 0.26f)
            // Four posts at 12%, 37%, 63% and 88% of the width, with staggered tops. Their list
            // order is the lane index used by shurikenLane and throwOne.
            val posts = listOf(
                Post(w0 * 0.12f, h0 * 0.18f, gy, postW),
                Post(w0 * 0.37f, h0 * 0.06f, gy, postW * 1.08f),
                Post(w0 * 0.63f, h0 * 0.12f, gy, postW),
                Post(w0 * 0.88f, h0 * 0.24f, gy, postW * 0.94f),
            )
            val barkBrushes = posts.map { p ->
                val left = p.x - p.w / 2f
                // The gradient spans exactly the post's own left-to-right extent, so the light
                // stop at 35% lands at the same relative place on every post.
                Brush.horizontalGradient(
                    0f to Konoha.woodDark,
                    0.35f to Konoha.woodLight,
                    0.7f to Konoha.wood,
                    1f to Konoha.woodDark,
                    startX = left,
                    endX = left + p.w,
                )
            }
            // Each post gets one Path holding three grain curves, built once here and only stroked
            // on each frame.
            val grainPaths = posts.map { p ->
                val left = p.x - p.w / 2f
                val plank = p.bottom - p.top
                // Grain starts one cap height (0.32 × width) below the top, under the cap oval
                // that is drawn over it.
                val startY = p.top + p.w * 0.32f
                val path = Path()
                for (g in 1..3) {
                    // g = 1, 2, 3 places the lines at 45%, 70% and 95% of the width from the left
                    // edge.
                    val gx = left + p.w * (0.2f + g * 0.25f)
                    path.moveTo(gx, startY)
                    // Control points swing 6% of the width left, then right, at 35% and 65% of the
                    // height, so each line wavers and ends slightly left at the ground.
                    path.cubicTo(
                        gx - p.w * 0.06f, p.top + plank * 0.35f,
                        gx + p.w * 0.06f, p.top + plank * 0.65f,
                        gx - p.w * 0.02f, p.bottom
                    )
                }
                path
            }
            // Grass: two layers of blades on the same per-column seeds.
            val tuftsPath = Path()
            val secondBladesPath = Path()
            run {
                val grassTop = gy + 1f
                // 27 columns, with i running 0..26, so blades sit on both the left and right
                // edges.
                for (i in 0..26) {
                    val tx = w0 * i / 26f
                    // seed cycles 0, 2, 4, 1, 3 as i goes 0..4, so heights vary without
                    // randomness. gh runs from 2.5% (seed 0) to 4.5% (seed 4) of the height.
                    val seed = (i * 7) % 5
                    val gh = h0 * (0.025f + seed * 0.02f / 4f)
                    // The front blade rises from just below the horizon and leans right by 0.3 ×
                    // its height.
                    tuftsPath.moveTo(tx, grassTop); tuftsPath.lineTo(tx + gh * 0.3f, gy - gh)
                    // The second blade starts 4 dp to the right, leans left and reaches 80% of the
                    // front blade's height.
                    val px = tx + (density * 4f)
                    secondBladesPath.moveTo(px, grassTop)
                    secondBladesPath.lineTo(tx + density * 2f - gh * 0.25f, gy - gh * 0.8f)
                }
            }
            val grainColor = Konoha.woodDark.copy(alpha = 0.45f * dim)
            val grainStroke = Stroke(width = 1.2f * density)
            val tuftsStroke = Stroke(width = 2f * density, cap = StrokeCap.Round)
            val secondBladesStroke = Stroke(width = 1.5f * density, cap = StrokeCap.Round)

            // One Path is shared by every leaf in a frame; drawLeaf resets it before each use.
            val leafReuse = Path()

            // Drawing order sets the layering: sky, sun, posts, ground, grass, shurikens, then
            // leaves on top. The ground rectangle covers the lower half of each post's contact
            // shadow.
            onDrawBehind {
                // Scene time; the clock above runs slower while inactive.
                val t = time.floatValue

                // Sky band
                drawRoundRect(brush = sky, cornerRadius = CornerRadius(r))

                // Sunset halo low on the horizon
                drawCircle(brush = sun, radius = sunRadius, center = sunCenter)

                // Wooden posts with cached bark/grain
                for (i in posts.indices) {
                    drawPostCached(
                        p = posts[i],
                        bark = barkBrushes[i],
                        grainPath = grainPaths[i],
                        grainColor = grainColor,
                        grainStroke = grainStroke,
                        dim = dim,
                    )
                }

                // Grass band + blades
                drawRect(
                    brush = groundBrush,
                    topLeft = Offset(0f, gy), size = Size(w0, h0 - gy)
                )
                drawPath(tuftsPath,
                    Konoha.leeGreen.copy(alpha = 0.7f * dim),
                    style = tuftsStroke)
                drawPath(secondBladesPath,
                    Konoha.leeGreenLight.copy(alpha = 0.45f * dim),
                    style = secondBladesStroke)

                // Shurikens: one lane per post, only while active.
                if (active) {
                    // Lane index equals post index, so each post receives its own stream of
                    // throws.
                    for (lane in posts.indices) {
                        shurikenLane(t, lane, posts)
                    }
                }

                // Leaves on the wind, sharing one reusable Path.
                leaves(t, dim, leafReuse)
            }
        }
    )
}

/* ----------------------------------------------------------------------
 * Posts
 * -------------------------------------------------------------------- */

private fun DrawScope.posts(): List<Post> {
    // Recomputes the same four posts as the cached block, from the current draw size.
    val w = size.width; val h = size.height
    val postW = (w * 0.075f).coerceIn(h * 0.14f, h * 0.26f)
    val gy = h * 0.80f
    return listOf(
        Post(w * 0.12f, h * 0.18f, gy, postW),
        Post(w * 0.37f, h * 0.06f, gy, postW * 1.08f),
        Post(w * 0.63f, h * 0.12f, gy, postW),
        Post(w * 0.88f, h * 0.24f, gy, postW * 0.94f),
    )
}

// Draws one post from its cached bark brush and grain path: shadow, trunk,
// grain, two rope bands and the cut top with its rings.
private fun DrawScope.drawPostCached(
    p: Post,
    bark: Brush,
    grainPath: Path,
    grainColor: Color,
    grainStroke: Stroke,
    dim: Float,
) {
    val left = p.x - p.w / 2f
    val plank = p.bottom - p.top
    // Cap height is 32% of the width, and the shadow, trunk and rings are placed relative to it.
    // The shadow is 1.5 × the width, centred on the post and straddling its bottom.
    val capH = p.w * 0.32f
    // Contact shadow
    drawOval(
        Color.Black.copy(alpha = 0.28f * dim),
        topLeft = Offset(left - p.w * 0.25f, p.bottom - 0.4f * capH),
        size = Size(p.w * 1.5f, capH * 0.8f)
    )
    // The trunk starts half a cap height below the top, at the cap oval's centre line, so the cap
    // covers its flat upper edge.
    drawRect(
        bark,
        topLeft = Offset(left, p.top + capH / 2f),
        size = Size(p.w, plank - capH / 2f),
        alpha = dim
    )
    drawPath(grainPath, grainColor, style = grainStroke)
    for (band in listOf(0.34f, 0.46f)) {
        val by = p.top + band * plank
        drawRect(
            Konoha.scrollCream.copy(alpha = 0.75f * dim),
            topLeft = Offset(left - 1f, by),
            size = Size(p.w + 2f, p.w * 0.11f)
        )
        drawRect(
            Konoha.woodDark.copy(alpha = 0.35f * dim),
            topLeft = Offset(left - 1f, by + p.w * 0.08f),
            size = Size(p.w + 2f, p.w * 0.03f)
        )
    }
    val capTopLeft = Offset(left, p.top)
    // The cap oval comes after the trunk and grain, so it sits over them.
    drawOval(
        Konoha.woodLight.copy(alpha = dim),
        topLeft = capTopLeft,
        size = Size(p.w, capH)
    )
    // Ring insets of 0.18 and 0.36 with sizes 0.64 and 0.28 keep both rings centred on the cap,
    // since inset × 2 + size = 1.
    drawOval(
        Konoha.chakraAmber.copy(alpha = 0.35f * dim),
        topLeft = capTopLeft + Offset(p.w * 0.18f, 0.18f * capH),
        size = Size(p.w * 0.64f, 0.64f * capH),
        style = grainStroke
    )
    drawOval(
        Konoha.wood.copy(alpha = 0.8f * dim),
        topLeft = capTopLeft + Offset(p.w * 0.36f, 0.36f * capH),
        size = Size(p.w * 0.28f, capH * 0.28f),
        style = grainStroke
    )
}

/* ----------------------------------------------------------------------
 * Sky
 * -------------------------------------------------------------------- */

private fun DrawScope.sky(dim: Float) {
    // Same sky and sun as the cached block, but both gradients are rebuilt on every call.
    drawRoundRect(
        brush = Brush.verticalGradient(
            0f to Konoha.sasukeBlue.copy(alpha = 0.55f * dim),
            0.55f to Konoha.sasukePurple.copy(alpha = 0.28f * dim),
            1f to Konoha.narutoOrangeDeep.copy(alpha = 0.42f * dim),
        ),
        cornerRadius = CornerRadius(26f * density)
    )
    drawCircle(
        brush = Brush.radialGradient(
            0f to Konoha.chakraAmber.copy(alpha = 0.55f * dim),
            1f to Color.Transparent,
            center = Offset(size.width * 0.5f, size.height * 0.86f),
            radius = size.width * 0.45f,
        ),
        radius = size.width * 0.45f,
        center = Offset(size.width * 0.5f, size.height * 0.86f)
    )
}

/* ----------------------------------------------------------------------
 * Ground
 * -------------------------------------------------------------------- */

private fun DrawScope.ground(dim: Float) {
    val gy = size.height * 0.8f
    drawRect(
        brush = Brush.verticalGradient(
            0f to Konoha.leeGreenDeep.copy(alpha = 0.85f * dim),
            1f to Konoha.night.copy(alpha = 0.9f),
            startY = gy, endY = size.height
        ),
        topLeft = Offset(0f, gy), size = Size(size.width, size.height - gy)
    )
    // Draws each grass blade with drawLine instead of a path; the blade geometry matches the
    // cached front and second blades.
    for (i in 0..26) {
        val tx = size.width * i / 26
        val gh = size.height * (i * 7 % 5 * 0.02f / 4f + 0.025f)
        drawLine(
            Konoha.leeGreen.copy(alpha = 0.7f * dim),
            start = Offset(tx, gy + 1f),
            end = Offset(tx + 0.3f * gh, gy - gh),
            strokeWidth = 2f * density,
            cap = StrokeCap.Round
        )
        drawLine(
            Konoha.leeGreenLight.copy(alpha = 0.45f * dim),
            start = Offset(tx + 4f * density, gy + 1f),
            end = Offset(tx + 2f * density - 0.25f * gh, gy - gh * 0.8f),
            strokeWidth = 1.5f * density,
            cap = StrokeCap.Round
        )
    }
}

/* ----------------------------------------------------------------------
 * Shurikens
 * -------------------------------------------------------------------- */

private const val FLIGHT = 0.42f
/**
 * Each lane throws once every 3.6 s. A throw lives until 1.9 × that, so at most two throws per
 * lane are on screen at once.
 */
private const val THROW_PERIOD = 3.6f
/**
 * Hit points stay above 60% of the height, less the shuriken radius.
 */
private const val VISIBLE_BOTTOM = 0.6f

// Throws on one lane are staggered across lanes; the previous throw stays
// visible while it fades out.
private fun DrawScope.shurikenLane(t: Float, lane: Int, posts: List<Post>) {
    // Lanes are offset by THROW_PERIOD / number of posts, plus 0.3 s. With four posts, lanes 0 to
    // 3 start at 0.3, 1.2, 2.1 and 3.0 s.
    val pt = t - (lane * THROW_PERIOD / posts.size + 0.3f)
    if (pt < 0f) return
    // k is the newest throw. Only it and the one before can still be alive, since throws end at
    // 1.9 periods.
    val k = floor(pt / THROW_PERIOD).toInt()
    // Example: pt = 6.0 gives k = 1. Throw 0 has age 6.0 and is fading, and throw 1 has age 2.4
    // and is stuck in the post.
    for (kk in maxOf(0, k - 1)..k) {
        val age = pt - kk * THROW_PERIOD
        // Ages above 6.84 s are skipped. The newest throw's age is always below 3.6 s, so it
        // always passes.
        if (age in 0f..THROW_PERIOD * 1.9f) throwOne(age, lane, kk, posts[lane])
    }
}

// One throw: flight along an arc into the post, then a damped wobble,
// splinters on impact, and a fade-out at the end of its life.
private fun DrawScope.throwOne(age: Float, lane: Int, k: Int, post: Post) {
    // Radius is 36% of the post width, but never below 9 dp.
    val r = (post.w * 0.36f).coerceAtLeast(9f * density)
    val topY = post.top + post.w * 0.45f
    // Taking the max with topY + 1 keeps the vertical hit range non-empty when the post top sits
    // low or the box is short.
    val bottomY = maxOf(topY + 1f, size.height * VISIBLE_BOTTOM - r)
    // Salts k*3, k*3+1 and k*3+2 differ for every throw on a lane, so successive throws pick new
    // hit points and spins. The same k reproduces the same throw on every frame.
    val seed = k * 3
    // The hit lands within a quarter of the post width either side of its centre, anywhere between
    // topY and bottomY.
    val hit = Offset(
        post.x + (rnd(lane, seed) - 0.5f) * post.w * 0.5f,
        topY + (bottomY - topY) * rnd(lane, seed + 1)
    )
    // Posts in the left half are approached from beyond the left edge, the others from the right,
    // three radii off screen.
    val fromLeft = post.x < size.width / 2
    // (k + lane) % 3 rotates through three approaches: from a quarter of the height above the hit,
    // from slightly below it, or down from above the top edge, shifted 18% of the width to the
    // post's side.
    val from = when ((k + lane) % 3) {
        0 -> Offset(
            if (fromLeft) -r * 3 else size.width + 3 * r,
            hit.y - size.height * 0.25f
        )
        1 -> Offset(
            if (fromLeft) -r * 3 else size.width + 3 * r,
            hit.y + size.height * 0.05f
        )
        else -> Offset(
            hit.x + (if (fromLeft) -1 else 1) * size.width * 0.18f,
            -r * 3
        )
    }
    val spin = rnd(lane, seed + 2) * 360f
    // Full opacity until 5.58 s, then a linear fade that reaches 0 at 6.84 s, matching the
    // 1.9-period lifetime in shurikenLane. Example: age 6.0 gives 1 - 0.42/1.26 ≈ 0.667.
    val fade = if (age < THROW_PERIOD * 1.55f) 1f else (1f - (age - THROW_PERIOD * 1.55f) / 1.26f).coerceIn(0f, 1f)
    if (fade <= 0f) return
    if (age < FLIGHT) {
        val u = age / FLIGHT
        // Ease-out: eased is 0.75 at u = 0.5 and approaches 1 as u approaches 1, so the shuriken
        // slows into the post.
        val eased = (2f - u) * u
        // The arc peaks at 6% of the height mid-flight and is subtracted, lifting the path upward.
        val arc = sin(u * PI.toFloat()) * size.height * 0.06f
        val pos = Offset(
            from.x + (hit.x - from.x) * eased,
            from.y + (hit.y - from.y) * eased - arc
        )
        // At release the shuriken is four full turns behind its final spin, unwinding to spin at
        // impact.
        val rot = spin - (1f - u) * 1440f
        // Motion trail
        for (i in 1 until 4) {
            val fi = i.toFloat()
            // Trail copies sit 0.06, 0.12 and 0.18 behind on the same eased path, clamped at the
            // start point. Each is fainter (alpha 0.12 / i) and 15% smaller per step.
            val back = (eased - fi * 0.06f).coerceAtLeast(0f)
            val trail = Offset(
                from.x + (hit.x - from.x) * back,
                from.y + (hit.y - from.y) * back - sin(back * PI.toFloat()) * size.height * 0.06f
            )
            drawCircle(
                Konoha.headbandSteel.copy(alpha = 0.12f / fi),
                r * (1f - fi * 0.15f),
                trail
            )
        }
        drawShuriken(pos, r, rot, 1f)
    } else {
        // Time since impact. Wobble starts at up to 9 degrees and decays by exp(-14 × stuck), so
        // at 0.1 s it is at most about 2.2 degrees.
        val stuck = age - FLIGHT
        val wobble = exp(-stuck * 14f) * 9f * sin(70f * stuck)
        if (stuck < 0.22f) {
            // Splinters burst for the first 0.22 s after impact, with progress 0..1 passed as f.
            splinters(hit, r, stuck / 0.22f, lane, k)
        }
        // The stuck shuriken is drawn at 92% size, tilted by 12 degrees one way or the other
        // depending on the side it came from.
        drawShuriken(
            hit, r * 0.92f,
            spin + wobble + (if (from.x < hit.x) -12f else 12f),
            fade
        )
    }
}

/**
 * Six wood slivers around the hit point, each at i/6 of a turn plus a hashed per-lane, per-throw
 * offset. As f goes from 0 to 1, the inner end moves from 0.6r to 1.8r, the length stays 0.5r, and
 * alpha falls linearly to 0.
 */
private fun DrawScope.splinters(at: Offset, r: Float, f: Float, lane: Int, k: Int) {
    val fade = 1f - f
    for (i in 0 until 6) {
        val a = (i / 6f + rnd(lane * 31 + i, k)) * (2f * PI.toFloat())
        val inner = (1.2f * f + 0.6f) * r
        val outer = 0.5f * r + inner
        drawLine(
            Konoha.woodLight.copy(alpha = fade * 0.9f),
            start = Offset(at.x + cos(a) * inner, at.y + sin(a) * inner),
            end = Offset(at.x + cos(a) * outer, at.y + sin(a) * outer),
            strokeWidth = 2f * density,
            cap = StrokeCap.Round
        )
    }
}

/** Reused shuriken blade path and colours. */
private val shurikenBladePath = Path()
/**
 * Fixed blade fill and rim colours; callers vary only the alpha.
 */
private val shurikenSteel = Color(0xFFC5CCD8)
private val shurikenRim = Color(0xFF2B3040)

fun DrawScope.drawShuriken(
    center: Offset,
    radius: Float,
    degrees: Float,
    alpha: Float = 1f,
) {
    // Rotate about the center, draw, then restore.
    val t = drawContext.transform
    val size = drawContext.size
    drawContext.canvas.save()
    try {
        // The canvas is rotated about the centre, so the blade geometry below is built unrotated.
        t.rotate(degrees, center)
        // The shared blade path is reset on each call so blades from a previous shuriken do not
        // accumulate.
        shurikenBladePath.reset()
        val bladeLen = radius
        // Four blades at quarter turns. Each runs from a notch along a curved edge out to the tip,
        // straight back to the other notch, then to the hub.
        for (i in 0 until 4) {
            val angle = i * (PI.toFloat() / 2f)
            val tipX = center.x + cos(angle) * bladeLen
            val tipY = center.y + sin(angle) * bladeLen
            // Notches sit at 30% of the radius, on either side of the blade's axis.
            val notchDist = bladeLen * 0.30f
            val notch1X = center.x + cos(angle - 0.7853982f) * notchDist
            val notch1Y = center.y + sin(angle - 0.7853982f) * notchDist
            val notch2X = center.x + cos(angle + 0.7853982f) * notchDist
            val notch2Y = center.y + sin(angle + 0.7853982f) * notchDist
            // Notch -> convex tip (quadratic bulge) -> notch -> hub.
            val bulgeX = center.x + cos(angle - 0.35f) * bladeLen * 0.75f
            val bulgeY = center.y + sin(angle - 0.35f) * bladeLen * 0.75f

            shurikenBladePath.moveTo(notch1X, notch1Y)
            shurikenBladePath.quadraticTo(bulgeX, bulgeY, tipX, tipY)
            shurikenBladePath.lineTo(notch2X, notch2Y)
            shurikenBladePath.lineTo(center.x, center.y)
            shurikenBladePath.close()
        }
        // Fill first, then a rim stroke 6% of the radius wide (at least 1 px), over the same path.
        drawPath(shurikenBladePath, shurikenSteel.copy(alpha = alpha))
        drawPath(
            shurikenBladePath, shurikenRim.copy(alpha = alpha * 0.8f),
            style = Stroke(width = (radius * 0.06f).coerceAtLeast(1f))
        )

        // Center ring
        drawCircle(shurikenRim.copy(alpha = alpha), radius * 0.2f, center)
        drawCircle(
            Konoha.headbandSteel.copy(alpha = alpha), radius * 0.2f, center,
            style = Stroke(width = radius * 0.07f)
        )
    } finally {
        drawContext.canvas.restore()
        drawContext.size = size
    }
}

/* ----------------------------------------------------------------------
 * Leaves
 * -------------------------------------------------------------------- */

private const val LEAVES = 18

/**
 * Takes an optional Path so callers drawing many leaves can avoid allocating; without one, a new
 * Path is made on each call.
 */
fun DrawScope.drawLeaf(
    center: Offset,
    length: Float,
    degrees: Float,
    color: Color,
    reuse: Path? = null,
) {
    val t = drawContext.transform
    val size = drawContext.size
    drawContext.canvas.save()
    try {
        t.rotate(degrees, center)
        val half = length / 2
        // The upper edge bulges 0.42 × length and the lower edge 0.9 of that, so the leaf is
        // slightly asymmetric. Both curves share a control x just left of centre.
        val bulge = 0.42f * length
        val path = reuse ?: Path()
        path.reset()
        path.moveTo(center.x - half, center.y)
        path.quadraticTo(center.x - 0.1f * half, center.y - bulge, center.x + half, center.y)
        path.quadraticTo(center.x - 0.1f * half, center.y + bulge * 0.9f, center.x - half, center.y)
        path.close()
        drawPath(path, color)
        // Midrib, a darker shade of the leaf colour
        drawLine(
            lerp(color, Color.Black, 0.35f).copy(alpha = color.alpha),
            start = Offset(center.x - 1.15f * half, center.y + 0.02f * length),
            end = Offset(center.x + half * 0.8f, center.y),
            strokeWidth = (0.05f * length).coerceAtLeast(1f)
        )
    } finally {
        drawContext.canvas.restore()
        drawContext.size = size
    }
}

private fun DrawScope.leaves(t: Float, dim: Float, reuse: Path) {
    // Base leaf length is 8.5% of the smaller side, never under 9 dp.
    val lm = (size.minDimension * 0.085f).coerceAtLeast(9f * density)
    for (i in 0 until LEAVES) {
        // i % 3 spreads leaves over three bands: left 2–18%, right 82–98% and middle 22–78% of the
        // width.
        val side = i % 3
        val leftX = when (side) {
            0 -> 0.02f + 0.16f * rnd(i, 1)
            1 -> 0.82f + 0.16f * rnd(i, 1)
            else -> 0.22f + 0.56f * rnd(i, 1)
        }
        val speed = 0.11f + rnd(i, 2) * 0.09f
        // Leaves fall at 0.11–0.20 heights per second and wrap over a 1.25 cycle, giving y from
        // -0.12 to 1.13. rnd and t are non-negative, so the remainder is never negative.
        val y = (rnd(i, 3) + t * speed) % 1.25f - 0.12f
        val swayF = 0.025f + rnd(i, 5) * 0.03f
        // Horizontal sway of 2.5–5.5% of the width. Adding i desynchronises leaves that draw
        // similar frequencies.
        val sway = sin((0.9f + rnd(i, 4)) * t + i) * size.width * swayF
        // Base angle of up to 180 degrees, plus a flutter of ±70 degrees.
        val ang = sin(t * (1.3f + rnd(i, 6)) + i * 0.7f) * 70f + rnd(i, 7) * 180f
        val lenF = 0.7f + rnd(i, 8) * 0.6f
        // i = 0, 6, 12 are orange and 3, 9, 15 amber; other even indices use the light leaf
        // colour, odd indices the leaf colour.
        val col = when {
            i % 6 == 0 -> Konoha.narutoOrange
            i % 6 == 3 -> Konoha.chakraAmber
            i % 2 == 0 -> Konoha.leafLight
            else -> Konoha.leaf
        }
        // Leaves fade in over the top 0.12 and out over the bottom 0.12 of travel. Example: y =
        // 1.07 gives (1.13 - 1.07) / 0.12 = 0.5; y between 0 and 1.01 is fully opaque.
        val fade = ((minOf(y + 0.12f, 1.13f - y)) / 0.12f).coerceIn(0f, 1f)
        // The cosine term shortens the leaf as if it turned edge-on. The factor runs 0.55–1.0 but
        // is held at no less than 0.6.
        val leafLen = lm * lenF * (0.55f + 0.45f * abs(
            cos(t * (2.2f + rnd(i, 9)) + i))).coerceAtLeast(0.6f)
        drawLeaf(
            center = Offset(size.width * leftX + sway, size.height * y),
            length = leafLen,
            degrees = ang,
            color = col.copy(alpha = 0.85f * dim * fade),
            reuse = reuse
        )
    }
}

/** Cheap deterministic 0..1 hash (no Random alloc per frame). */
private fun rnd(i: Int, salt: Int): Float {
    // Int multiplication wraps on overflow, which this mixing relies on. The same i and salt
    // always give the same value, so leaves and throws repeat exactly on every frame.
    var x = i * 374761393 + salt * 668265263
    x = (x xor (x ushr 13)) * 1274126177
    x = x xor (x ushr 16)
    // The low 24 bits divided by 2^24 - 1 give a result from 0 to 1 inclusive.
    val m = x and 0xFFFFFF
    return m / 16777215f
}
