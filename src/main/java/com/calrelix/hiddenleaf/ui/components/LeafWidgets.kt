package com.calrelix.hiddenleaf.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calrelix.hiddenleaf.Busy

/** A titled card: the icon sits on a disc of [tint], the content stacks below the title. */
@Composable
fun SectionCard(
    title: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.primary,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surfaceContainer.copy(alpha = 0.92f)),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(34.dp).background(tint.copy(alpha = 0.18f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Icon(icon, null, Modifier.size(20.dp), tint = tint) }
                Spacer(Modifier.size(12.dp))
                Text(title, style = MaterialTheme.typography.titleMedium)
            }
            content()
        }
    }
}

/** Page heading in the brush face, with an optional line below it. */
@Composable
fun ScreenTitle(title: String, subtitle: String? = null) {
    Column(Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 4.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.primary)
        if (!subtitle.isNullOrEmpty()) Text(
            subtitle, style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** What runs in the background, with an indeterminate bar; nothing while [busy] is null. */
@Composable
fun BusyBar(busy: Busy?) {
    if (busy == null) return
    Surface(color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        Column(Modifier.fillMaxWidth()) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(busy.title, style = MaterialTheme.typography.labelLarge, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                if (busy.detail.isNotEmpty()) Text(
                    busy.detail, style = MaterialTheme.typography.bodySmall, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

// Where the faint leaves lie: x, y as fractions of the size, angle in degrees, size factor.
private val leaves = listOf(
    floatArrayOf(.08f, .12f, -30f, 1.2f), floatArrayOf(.86f, .08f, 40f, .9f),
    floatArrayOf(.64f, .34f, 110f, .7f), floatArrayOf(.14f, .58f, 200f, 1f),
    floatArrayOf(.90f, .66f, -70f, 1.3f), floatArrayOf(.42f, .88f, 15f, .8f),
)

/**
 * Backdrop: a glow of [a] from the top-left and of [b] from the bottom-right, with a few faint
 * leaves in both colours.
 */
fun Modifier.leafBackground(a: Color, b: Color): Modifier = drawWithCache {
    val r = size.maxDimension.coerceAtLeast(1f)
    val glowA = Brush.radialGradient(listOf(a.copy(alpha = .14f), Color.Transparent), Offset.Zero, r * .7f)
    val glowB = Brush.radialGradient(
        listOf(b.copy(alpha = .10f), Color.Transparent), Offset(size.width, size.height), r * .7f,
    )
    val len = 28.dp.toPx()
    // One leaf pointing right, centred on the origin: two arcs from tip to tip.
    val leaf = Path().apply {
        moveTo(-len / 2, 0f)
        quadraticTo(0f, -len * .42f, len / 2, 0f)
        quadraticTo(0f, len * .42f, -len / 2, 0f)
        close()
    }
    onDrawBehind {
        drawRect(glowA)
        drawRect(glowB)
        leaves.forEachIndexed { i, (x, y, deg, k) ->
            translate(size.width * x, size.height * y) {
                rotate(deg, Offset.Zero) {
                    scale(k, Offset.Zero) {
                        drawPath(leaf, (if (i % 2 == 0) a else b).copy(alpha = .07f))
                    }
                }
            }
        }
    }
}
