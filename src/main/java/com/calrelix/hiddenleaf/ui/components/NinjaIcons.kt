/*
 * Builds a fixed set of 24x24 vector icons, one per val on a singleton object, each drawn in solid
 * black from hand-written path commands. The icon helper sets the size and viewport and runs a
 * builder block. Inside that block, fill adds filled paths and line adds stroked ones. Each val is
 * built once when the object is initialized and shares no state with the others.
 */
package com.calrelix.hiddenleaf.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * 닌자 테마 벡터 아이콘 모음.
 * 모두 불투명 검정(fill/stroke)으로 직접 그리는 path-data다.
 */
object NinjaIcons {

    /**
     * The viewport matches the default size, so at 24dp one path unit is one dp and every
     * coordinate below is in the 0..24 range.
     */
    private fun icon(name: String, block: ImageVector.Builder.() -> Unit): ImageVector =
        ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply(block).build()

    /**
     * With evenOdd on, a point is filled only if it lies inside an odd number of subpaths. A
     * subpath drawn inside another therefore becomes a hole or slit. Subpaths that sit side by
     * side stay solid.
     */
    private fun ImageVector.Builder.fill(
        evenOdd: Boolean = false,
        d: PathBuilder.() -> Unit,
    ) = addPath(
        pathData = PathBuilder().apply(d).nodes,
        fillAlpha = 1f,
        fill = SolidColor(Color.Black),
        pathFillType = if (evenOdd) PathFillType.EvenOdd else PathFillType.NonZero,
    )

    /**
     * The path gets a stroke but no fill. Width is in viewport units, and the round cap and join
     * soften the ends of every segment.
     */
    private fun ImageVector.Builder.line(
        width: Float = 2f,
        d: PathBuilder.() -> Unit,
    ) = addPath(
        pathData = PathBuilder().apply(d).nodes,
        strokeAlpha = 1f,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = width,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    )

    // 두루마리: 양 끝 막대 + 가운데 펼쳐진 패널
    val scroll: ImageVector = icon("Scroll") {
        // 펼쳐진 종이(짝수홀 띠)
        fill(evenOdd = true) {
            // The outer sheet spans 4..20 by 5..19. Each bar below lies inside it, so even-odd
            // cuts the bars out as text-like slits 1.4 units tall.
            moveTo(4f, 5f); lineTo(20f, 5f); lineTo(20f, 19f); lineTo(4f, 19f); close()
            // Slit lengths shrink from 11 to 9 to 6.5 units.
            moveTo(6.5f, 8f); lineTo(17.5f, 8f); lineTo(17.5f, 9.4f); lineTo(6.5f, 9.4f); close()
            moveTo(6.5f, 11.3f); lineTo(15.5f, 11.3f); lineTo(15.5f, 12.7f); lineTo(6.5f, 12.7f); close()
            moveTo(6.5f, 14.6f); lineTo(13f, 14.6f); lineTo(13f, 16f); lineTo(6.5f, 16f); close()
        }
        // 양 끝 막대
        fill {
            // The rods overlap the sheet at x 4..5 and 19..20. They are a separate path so that
            // overlap stays filled instead of being cut out by even-odd.
            moveTo(1.5f, 3.6f); lineTo(5f, 3.6f); lineTo(5f, 20.4f); lineTo(1.5f, 20.4f); close()
            moveTo(19f, 3.6f); lineTo(22.5f, 3.6f); lineTo(22.5f, 20.4f); lineTo(19f, 20.4f); close()
        }
    }

    // 수리검 + 중앙 구멍
    val shuriken: ImageVector = icon("Shuriken") {
        fill(evenOdd = true) {
            // 끝이 둥근 4각 십자 수리검
            moveTo(12f, 1.5f); quadTo(16f, 6f, 15.5f, 8.5f)
            lineTo(22.5f, 12f); quadTo(18f, 16f, 15.5f, 15.5f)
            lineTo(12f, 22.5f); quadTo(8f, 18f, 8.5f, 15.5f)
            lineTo(1.5f, 12f); quadTo(6f, 8f, 8.5f, 8.5f)
            close()
            // 중앙 구멍(짝수홀)
            moveTo(12f, 9.6f)
            // An arc whose end equals its start draws nothing, so the end is moved 0.01 left.
            // isMoreThanHalf takes the long way round, giving a near-full circle of radius 2.4
            // that even-odd cuts out of the body.
            arcTo(2.4f, 2.4f, 0f, isMoreThanHalf = true, isPositiveArc = true, 11.99f, 9.6f)
            close()
        }
    }

    // 쿠나이(비도): 촉 + 자루 + 큰 고리
    val kunai: ImageVector = icon("Kunai") {
        fill(evenOdd = true) {
            // 촉 + 자루
            moveTo(12f, 1.5f); lineTo(15f, 9.5f); lineTo(12.9f, 11f)
            lineTo(11.1f, 11f); lineTo(9f, 9.5f); close()
            moveTo(11f, 11f); lineTo(13f, 11f); lineTo(13f, 18.5f); lineTo(11f, 18.5f); close()
            // 고리
            moveTo(12f, 18.2f); arcTo(2.2f, 2.2f, 0f, true, true, 11.99f, 18.2f)
            moveTo(12f, 19.4f); arcTo(1.1f, 1.1f, 0f, true, false, 12.01f, 19.4f)
        }
    }

    // 도구: 좌우 대칭으로 교차한 무기 두 개
    val tools: ImageVector = icon("Tools") {
        // The weapon is drawn twice, the second time mirrored about x = 12, and each copy is its
        // own fill so the crossing area stays solid.
        listOf(false, true).forEach { flip ->
            // 뒤집힌 쪽은 x좌표를 좌우 반전
            fun Float.m() = if (flip) 24f - this else this
            fill {
                // 머리
                moveTo(2.5f.m(), 2.5f); lineTo(10.2f.m(), 6.4f); lineTo(9.5f.m(), 8.8f)
                lineTo(8.8f.m(), 9.5f); lineTo(6.4f.m(), 10.2f); close()
                // 손잡이 막대
                moveTo(8.6f.m(), 10f); lineTo(10f.m(), 8.6f)
                lineTo(16.6f.m(), 15.2f); lineTo(15.2f.m(), 16.6f); close()
                // 끝 원
                moveTo(18.4f.m(), 16.4f)
                // After mirroring, 18.4 becomes 5.6 and 18.39 becomes 5.61, so the end still
                // differs from the start and the circle is drawn. Mirroring reverses the sweep,
                // so the circle keeps its centre on the same side of its start.
                arcTo(2f, 2f, 0f, true, !flip, 18.39f.m(), 16.4f)
            }
        }
    }

    // 번개
    val bolt: ImageVector = icon("Bolt") {
        fill {
            moveTo(13.5f, 1.5f); lineTo(5f, 13.5f); lineTo(11f, 13.5f)
            lineTo(9.5f, 22.5f); lineTo(19f, 9.5f); lineTo(12.8f, 9.5f); close()
        }
    }

    // 눈
    val eye: ImageVector = icon("Eye") {
        // 눈꺼풀 + 홍채 구멍(짝수홀)
        fill(evenOdd = true) {
            // Two quadratic curves meet at the corners (1.5, 12) and (22.5, 12) to form the lid
            // outline.
            moveTo(1.5f, 12f); quadTo(12f, 1.5f, 22.5f, 12f); quadTo(12f, 22.5f, 1.5f, 12f); close()
            // This radius-4.4 iris is cut out, and the radius-2 pupil is a separate fill so it
            // stays solid, leaving a 2.4-unit clear ring.
            moveTo(12f, 7.6f); arcTo(4.4f, 4.4f, 0f, true, false, 12.01f, 7.6f); close()
        }
        // 동공
        fill { moveTo(12f, 10f); arcTo(2f, 2f, 0f, true, true, 11.99f, 10f); close() }
    }

    // 잎
    val leaf: ImageVector = icon("Leaf") {
        // The thin vein strip lies inside the body, so even-odd cuts it out as a slit.
        fill(evenOdd = true) {
            // 잎 몸통
            moveTo(3f, 21f); quadTo(2f, 6f, 21f, 3f); quadTo(19f, 20f, 3f, 21f); close()
            // 엽맥(중심 잎맥)
            moveTo(5.2f, 19.6f); lineTo(16.6f, 7.4f); lineTo(17.4f, 8.2f); lineTo(6f, 20.4f); close()
        }
    }

    // 디스크
    val disc: ImageVector = icon("Disc") {
        fill(evenOdd = true) {
            // The outer circle of radius 10 spans 2..22, and the radius-2.5 circle below is cut
            // out as the hole.
            moveTo(12f, 2f); arcTo(10f, 10f, 0f, true, true, 11.99f, 2f); close()
            moveTo(12f, 9.5f); arcTo(2.5f, 2.5f, 0f, true, false, 12.01f, 9.5f); close()
        }
    }

    // 엔진 — 톱니바퀴(기어)
    val engine: ImageVector = icon("Engine") {
        // Each moveTo starts a new segment, so the eight teeth are not joined. They run from 3 to
        // 6 units out from the centre on the axes and diagonals.
        line(width = 2f) {
            moveTo(12f, 3f); lineTo(12f, 6f); moveTo(12f, 18f); lineTo(12f, 21f)
            moveTo(3f, 12f); lineTo(6f, 12f); moveTo(18f, 12f); lineTo(21f, 12f)
            moveTo(5.6f, 5.6f); lineTo(7.8f, 7.8f); moveTo(16.2f, 16.2f); lineTo(18.4f, 18.4f)
            moveTo(18.4f, 5.6f); lineTo(16.2f, 7.8f); moveTo(7.8f, 16.2f); lineTo(5.6f, 18.4f)
        }
        // The ring has radius 5.5. The teeth end about 6 units out, and their round caps of radius
        // 1 reach into it.
        fill(evenOdd = true) {
            moveTo(12f, 6.5f); arcTo(5.5f, 5.5f, 0f, true, true, 11.99f, 6.5f); close()
            moveTo(12f, 10f); arcTo(2f, 2f, 0f, true, false, 12.01f, 10f); close()
        }
    }

    // 브러쉬(먹붓) — 붓대 + 둥근 붓끝
    val brushPen: ImageVector = icon("BrushPen") {
        fill {
            // 붓대(대각선 방향 슬림 막대)
            moveTo(20.6f, 2.2f); lineTo(21.8f, 3.4f); lineTo(11.6f, 13.6f); lineTo(10.4f, 12.4f); close()
            // 둥근 붓끝
            moveTo(9.6f, 13.2f); lineTo(10.8f, 14.4f)
            // These four curves run from the tip's upper edge down to the point at (2.2, 21.8) and
            // back, forming the rounded tip.
            quadTo(10.6f, 18.6f, 6.4f, 20.8f)
            quadTo(4f, 21.8f, 2.2f, 21.8f)
            quadTo(3.2f, 20.6f, 3.6f, 18.6f)
            quadTo(4.4f, 14.6f, 9.6f, 13.2f); close()
        }
    }

    // 성문(Gate) — 휘어진 윗보 + 가로보 + 기둥 두 개 + 중앙 연결
    val gate: ImageVector = icon("Gate") {
        // All pieces share one nonzero fill. The posts start at y 7 and overlap both beams.
        fill {
            // 휘어진 윗보
            moveTo(2f, 4.2f); quadTo(12f, 6.4f, 22f, 4.2f)
            lineTo(21.2f, 6.6f); quadTo(12f, 8.4f, 2.8f, 6.6f); close()
            // 가로보
            moveTo(4.5f, 9f); lineTo(19.5f, 9f); lineTo(19.5f, 10.8f); lineTo(4.5f, 10.8f); close()
            // 기둥
            moveTo(6f, 7f); lineTo(8f, 7.2f); lineTo(8f, 21f); lineTo(6f, 21f); close()
            // This post's top edge slopes the opposite way to the left post's, so the pair is
            // mirrored.
            moveTo(16f, 7.2f); lineTo(18f, 7f); lineTo(18f, 21f); lineTo(16f, 21f); close()
            // 중앙 연결
            moveTo(11f, 7.6f); lineTo(13f, 7.6f); lineTo(13f, 9f); lineTo(11f, 9f); close()
        }
    }
}
