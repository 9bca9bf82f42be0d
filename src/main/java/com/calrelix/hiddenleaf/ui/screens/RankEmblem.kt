package com.calrelix.hiddenleaf.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.calrelix.hiddenleaf.ui.theme.Konoha

/**
 * Colour of a ranked tier as the server names it ("Genin", "Chunin", ...); the match ignores case
 * and any division suffix. Unknown or empty tiers are grey.
 */
fun rankTierColor(tier: String): Color {
    val t = tier.lowercase()
    return when {
        "kage" in t -> Konoha.chakraAmber
        "sannin" in t -> Color(0xFFB388FF)
        "anbu" in t -> Konoha.headbandSteel
        "jonin" in t || "jounin" in t -> Konoha.leeGreenLight
        "chunin" in t || "chuunin" in t -> Konoha.chakraBlue
        "genin" in t -> Konoha.narutoOrange
        else -> Color(0xFF8A8F9C)
    }
}

/** The tier's badge: a diamond in the tier colour with a dark rim and a light core. */
@Composable
fun RankEmblem(tier: String, sizeDp: Int = 24, modifier: Modifier = Modifier) {
    val color = rankTierColor(tier)
    Canvas(modifier.size(sizeDp.dp)) {
        val c = center
        val r = size.minDimension / 2f
        val diamond = Path().apply {
            moveTo(c.x, c.y - r); lineTo(c.x + r, c.y); lineTo(c.x, c.y + r); lineTo(c.x - r, c.y); close()
        }
        drawPath(diamond, color)
        drawPath(diamond, Konoha.narutoBlack.copy(alpha = .6f), style = Stroke(width = r * .14f))
        drawCircle(Color.White.copy(alpha = .55f), r * .22f, Offset(c.x, c.y))
    }
}
