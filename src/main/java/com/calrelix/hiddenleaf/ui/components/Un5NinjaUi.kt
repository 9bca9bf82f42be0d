/*
 * Maps character ids to colour sets and builds themed Compose widgets from them. charInfoOf looks
 * an id up in UN5_CHARACTERS, or builds a generic entry, so every caller gets a NinjaCharInfo.
 * CharacterCutout uses that entry to show a portrait. The portrait comes from a base64 avatar,
 * then a file in the portraits folder under GamePaths root, then a download; if none is found, it
 * draws a vector figure from the entry's colours. NinjaInfoCard wraps a cutout with a
 * RankedProfile's ranking figures. The wood board, gesture guide and demo tile stand on their own
 * and share the gold and wood palette and the two fonts declared here.
 */
package com.calrelix.hiddenleaf.ui.components

import android.graphics.BitmapFactory
import androidx.compose.animation.core.animateFloat
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrelix.hiddenleaf.R
import com.calrelix.hiddenleaf.data.GamePaths
import com.calrelix.hiddenleaf.data.OnlineAdvanced
import com.calrelix.hiddenleaf.ui.screens.RankEmblem
import com.calrelix.hiddenleaf.ui.screens.rankTierColor
import com.calrelix.hiddenleaf.ui.theme.Konoha
import java.io.File

/**
 * Order matters: charInfoOf returns the first entry for any id it cannot match or build. Ids are
 * lowercase, but lookup ignores case. Entries marked akatsuki = true get two extra red circles on
 * the cloak of the drawn figure.
 */
val UN5_CHARACTERS: List<NinjaCharInfo> = listOf(
    NinjaCharInfo("naruto", "Naruto", "Jinchuuriki", Color(0xFFFF7A1A), Color(0xFF1A1A22), Color(0xFFFFD54F), Color(0xFF263238)),
    NinjaCharInfo("sasuke", "Sasuke", "Uchiha", Color(0xFF3949AB), Color(0xFFECEFF1), Color(0xFF151822), Color(0xFF283593)),
    NinjaCharInfo("itachi", "Itachi", "Akatsuki", Color(0xFFD32F2F), Color(0xFF121216), Color(0xFF141418), Color(0xFF212121), akatsuki = true),
    NinjaCharInfo("minato", "Minato", "4º Hokage", Color(0xFFFFB300), Color(0xFFECEFF1), Color(0xFFFFEE58), Color(0xFF1E88E5)),
    NinjaCharInfo("kakashi", "Kakashi", "Ninja Copiador", Color(0xFF2E7D32), Color(0xFF263238), Color(0xFFCFD8DC), Color(0xFF1B5E20)),
    NinjaCharInfo("gaara", "Gaara", "Kazekage", Color(0xFF8E2430), Color(0xFF3E2723), Color(0xFFC62828), Color(0xFF4E342E)),
    NinjaCharInfo("lee", "Rock Lee", "8 Portões", Color(0xFF2E7D32), Color(0xFFFF7043), Color(0xFF111115), Color(0xFFC62828)),
    NinjaCharInfo("sakura", "Sakura", "Ninja Médica", Color(0xFFEC407A), Color(0xFF880E4F), Color(0xFFF48FB1), Color(0xFFC2185B)),
    NinjaCharInfo("neji", "Neji", "Byakugan", Color(0xFFECEFF1), Color(0xFF5D4037), Color(0xFF3E2723), Color(0xFF263238)),
    NinjaCharInfo("jiraiya", "Jiraiya", "Sannin", Color(0xFFC62828), Color(0xFF4E6B3A), Color(0xFFECEFF1), Color(0xFFB71C1C)),
    NinjaCharInfo("deidara", "Deidara", "Akatsuki", Color(0xFFD32F2F), Color(0xFF141418), Color(0xFFFFEE58), Color(0xFF212121), akatsuki = true),
    NinjaCharInfo("pain", "Pain", "Rinnegan", Color(0xFFD32F2F), Color(0xFF121216), Color(0xFFFF8A65), Color(0xFF263238), akatsuki = true),
    NinjaCharInfo("obito", "Obito / Tobi", "Akatsuki", Color(0xFFFF6D00), Color(0xFF121216), Color(0xFF151518), Color(0xFF212121), akatsuki = true),
    NinjaCharInfo("orochimaru", "Orochimaru", "Sannin", Color(0xFF7B1FA2), Color(0xFFECEFF1), Color(0xFF141418), Color(0xFF4A148C)),
    NinjaCharInfo("tsunade", "Tsunade", "5ª Hokage", Color(0xFF43A047), Color(0xFFECEFF1), Color(0xFFFFEE58), Color(0xFF1B5E20)),
    NinjaCharInfo("shikamaru", "Shikamaru", "Clã Nara", Color(0xFF2E7D32), Color(0xFF263238), Color(0xFF18181D), Color(0xFF37474F)),
    NinjaCharInfo("hinata", "Hinata", "Byakugan", Color(0xFF7E57C2), Color(0xFFECEFF1), Color(0xFF1A237E), Color(0xFF37474F)),
    NinjaCharInfo("kisame", "Kisame", "Akatsuki", Color(0xFF1565C0), Color(0xFF121216), Color(0xFF283593), Color(0xFF212121), akatsuki = true),
    NinjaCharInfo("sasori", "Sasori", "Akatsuki", Color(0xFFC62828), Color(0xFF121216), Color(0xFFD32F2F), Color(0xFF212121), akatsuki = true),
    NinjaCharInfo("guy", "Might Guy", "8 Portões", Color(0xFF2E7D32), Color(0xFFFF7043), Color(0xFF111115), Color(0xFFC62828))
)

/**
 * Never returns null. There are three steps: a case-insensitive roster match, then a generic entry
 * for "char_" ids, then the first roster entry. For example, "SASUKE" matches the "sasuke" entry,
 * and "char_7" becomes "Ninja #7".
 */
fun charInfoOf(id: String): NinjaCharInfo {
    // The non-local return exits with the matched entry, so the "char_" branch only sees ids that
    // are not in the roster.
    UN5_CHARACTERS.firstOrNull { it.id.equals(id, ignoreCase = true) }?.let { return it }
    // Unknown ids of the form "char_<n>" get a generic ninja entry
    if (id.startsWith("char_")) {
        // The prefix test is case-sensitive, unlike the roster lookup, and the suffix is used as
        // text without parsing. A bare "char_" gives the name "Ninja #".
        val n = id.removePrefix("char_")
        return NinjaCharInfo(
            id = id,
            name = "Ninja #$n",
            title = "Personagem",
            primary = Color(0xFFFF7A1A),
            secondary = Color(0xFF1A1A22),
            hair = Color(0xFFFFD54F),
            headband = Color(0xFF263238)
        )
    }
    // Fallback for every other id, including an empty string.
    return UN5_CHARACTERS.first()
}

/**
 * Brush-style face used for titles and names; the body face is used for figures and subtitles.
 */
private val Un5BrushFont = FontFamily(Font(R.font.shojumaru_regular))
private val Un5BodyFont = FontFamily(Font(R.font.kanit_semibold))

/**
 * The wood gradient runs from TOP to BOT, and EDGE is the border of a disabled board.
 */
val UN5_WOOD_TOP = Color(0xFF7D4C25)
val UN5_WOOD_BOT = Color(0xFF472710)
val UN5_WOOD_EDGE = Color(0xFF241207)
val UN5_GOLD = Color(0xFFFFE6A0)
val UN5_SCROLL_BG = Color(0xFF1D1510)
val UN5_SCROLL_BORDER = Color(0xFFC68B3C)

/**
 * size is in dp and sets both the width and height of the square. revision is a remember and
 * effect key only, so a caller raises it to force the portrait to be read again after a file
 * changes.
 */
@Composable
fun CharacterCutout(
    charId: String,
    level: Int,
    modifier: Modifier = Modifier,
    size: Int = 62,
    showLevel: Boolean = true,
    preferCustom: Boolean = false,
    revision: Int = 0,
    avatarBase64: String? = null
) {
    // Keyed on charId, so the colour entry is recomputed only when the id changes.
    val info = remember(charId) { charInfoOf(charId) }
    val context = LocalContext.current
    // Avatar from base64 first, then a local portrait file
    var portrait by remember(charId, preferCustom, revision, avatarBase64) {
        // This initial value is computed synchronously during composition, so the base64 decode
        // and the file reads happen there. It is recomputed whenever any of the four keys changes.
        mutableStateOf<ImageBitmap?>(
            avatarBase64?.takeIf { it.isNotBlank() }?.let { OnlineAdvanced.decodeAvatarBase64(it) }?.asImageBitmap()
                ?: run {
                val dir = File(GamePaths(context).root, "portraits")
                // With preferCustom, the custom avatar is tried before the per-character bank
                // file; otherwise only the bank file is tried.
                val candidates = buildList {
                    if (preferCustom) add(File(dir, "custom_avatar.png"))
                    add(File(dir, "bank_${info.id}.png"))
                }
                // Files of 512 bytes or less are treated as absent. A decode that throws or
                // returns null leaves the portrait null, which lets the download effect run.
                candidates.firstOrNull { it.exists() && it.length() > 512 }?.let { f ->
                    runCatching { BitmapFactory.decodeFile(f.absolutePath)?.asImageBitmap() }.getOrNull()
                }
            }
        )
    }
    // Fall back to downloading the character art when nothing local was found
    LaunchedEffect(info.id, preferCustom, revision, avatarBase64) {
        // Skips the download whenever the synchronous load already produced a bitmap. The effect's
        // keys match the remember keys, so both are re-evaluated together.
        if (portrait != null) return@LaunchedEffect
        // Assigning portrait triggers recomposition, which swaps the drawn figure for the image.
        OnlineAdvanced.fetchCharacterArt(context, info.id)?.let { f ->
            if (f.exists()) portrait = runCatching { BitmapFactory.decodeFile(f.absolutePath)?.asImageBitmap() }.getOrNull()
        }
    }
    // Only the top-start and bottom-end corners are cut. The same shape is used for the clip and
    // the border, so the border follows the cut.
    val shape = CutCornerShape(topStart = 10.dp, bottomEnd = 10.dp)
    Box(
        modifier = modifier
            .size(size.dp)
            .clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(
                        info.primary.copy(alpha = 0.85f),
                        info.secondary,
                        Color(0xFF120C08)
                    )
                )
            )
            .border(2.dp, UN5_GOLD.copy(alpha = 0.85f), shape)
    ) {
        // The delegated var cannot be smart-cast, so it is copied into a local val before the null
        // check.
        val portraitBmp = portrait
        if (portraitBmp != null) {
            Image(
                bitmap = portraitBmp,
                contentDescription = info.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else Canvas(Modifier.fillMaxSize()) {
            // Drawn stand-in figure when no portrait is available
            val w = this.size.width
            // Inside the Canvas, this.size is required because the size parameter (an Int in dp)
            // shadows the DrawScope size. All coordinates below are fractions of w and h, so the
            // figure scales with the box.
            val h = this.size.height
            val pEdge = info.primary.copy(alpha = 0.85f)

            // Faint ring behind the head, drawn first so everything else covers it.
            drawCircle(
                color = UN5_GOLD.copy(alpha = 0.22f),
                radius = w * 0.42f,
                center = Offset(w * 0.5f, h * 0.45f),
                style = Stroke(width = w * 0.06f)
            )

            // Trapezoid from the bottom edge up to 64% of the height. At size 62 dp, its top spans
            // from 24% to 76% of the width.
            val cloak = Path().apply {
                moveTo(w * 0.12f, h)
                lineTo(w * 0.24f, h * 0.64f)
                lineTo(w * 0.76f, h * 0.64f)
                lineTo(w * 0.88f, h)
                close()
            }
            // The fill comes first and the outline second, so the outline sits on top of the fill.
            drawPath(cloak, info.secondary)
            drawPath(cloak, pEdge, style = Stroke(width = w * 0.045f))
            // The red circles are drawn after the cloak so they stay visible on it.
            if (info.akatsuki) {
                drawCircle(Color(0xFFE53935), radius = w * 0.08f, center = Offset(w * 0.36f, h * 0.84f))
                drawCircle(Color(0xFFE53935), radius = w * 0.06f, center = Offset(w * 0.64f, h * 0.86f))
            }

            // The face is drawn after the cloak so it overlaps the cloak's top edge.
            drawCircle(Color(0xFFF3C9A8), radius = w * 0.22f, center = Offset(w * 0.5f, h * 0.46f))

            // Jagged hair outline from 42% of the height up to 10%. It is drawn after the face, so
            // it covers the upper part of the face circle.
            val hairPath = Path().apply {
                moveTo(w * 0.24f, h * 0.42f)
                lineTo(w * 0.18f, h * 0.24f)
                lineTo(w * 0.34f, h * 0.26f)
                lineTo(w * 0.42f, h * 0.10f)
                lineTo(w * 0.54f, h * 0.22f)
                lineTo(w * 0.68f, h * 0.12f)
                lineTo(w * 0.72f, h * 0.28f)
                lineTo(w * 0.84f, h * 0.28f)
                lineTo(w * 0.76f, h * 0.42f)
                close()
            }
            drawPath(hairPath, info.hair)
            // The headband band comes after the hair, so it crosses over it. The lighter rounded
            // plate is then drawn on the band's centre.
            drawRect(
                info.headband,
                topLeft = Offset(w * 0.26f, h * 0.33f),
                size = androidx.compose.ui.geometry.Size(w * 0.48f, h * 0.10f)
            )
            drawRoundRect(
                color = Color(0xFFCFD8DC),
                topLeft = Offset(w * 0.37f, h * 0.34f),
                size = androidx.compose.ui.geometry.Size(w * 0.26f, h * 0.08f),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(3f, 3f)
            )
        }
        // Declared last in the Box, so the badge is drawn above the image or figure in the
        // bottom-end corner.
        if (showLevel) Box(
            Modifier
                .align(Alignment.BottomEnd)
                .background(Color(0xE61A0E06), RoundedCornerShape(topStart = 6.dp))
                .border(1.dp, UN5_GOLD.copy(alpha = 0.7f), RoundedCornerShape(topStart = 6.dp))
                .padding(horizontal = 4.dp, vertical = 1.dp)
        ) {
            Text("Lv.$level", color = UN5_GOLD, fontSize = 9.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
        }
    }
}

/**
 * onCycleChar runs when the portrait is tapped; changing profile.favChar is up to the caller.
 * revision is passed through to the cutout so the caller can force a portrait reload.
 */
@Composable
fun NinjaInfoCard(
    profile: OnlineAdvanced.RankedProfile,
    onCycleChar: () -> Unit,
    modifier: Modifier = Modifier,
    revision: Int = 0
) {
    // Both the card colours and the name/title line come from this entry, so an unknown favChar
    // shows the fallback entry's colours.
    val char = remember(profile.favChar) { charInfoOf(profile.favChar) }
    val tierColor = rankTierColor(profile.tier)
    // Clamped to at least 1 so a profile with no matches avoids division by zero and shows 0%.
    val total = (profile.wins + profile.losses).coerceAtLeast(1)
    // Integer division truncates: 2 wins and 1 loss give 200 / 3 = 66.
    val winPct = profile.wins * 100 / total
    // Progress inside the current 200-XP block: (favCharXp % 200) is computed first, then divided
    // by 200. For example, 450 gives 50 / 200 = 0.25. A negative XP yields a negative remainder,
    // which is clamped to 0.
    val xpFrac = (profile.favCharXp % 200 / 200f).coerceIn(0f, 1f)
    val shape = CutCornerShape(14.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                Brush.horizontalGradient(
                    listOf(
                        Color(0xFF2D1B0F),
                        Color(0xFF1A120D),
                        char.primary.copy(alpha = 0.22f)
                    )
                )
            )
            .border(2.dp, UN5_SCROLL_BORDER, shape)
            .padding(12.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // preferCustom makes the player's custom avatar win over the bank art. The level badge
            // is hidden because the level is printed in the text column instead.
            CharacterCutout(
                charId = profile.favChar,
                level = profile.favCharLvl,
                modifier = Modifier.clickable(onClick = onCycleChar),
                size = 72,
                showLevel = false,
                preferCustom = true,
                revision = revision
            )
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        profile.name,
                        style = TextStyle(
                            color = UN5_GOLD,
                            fontSize = 18.sp,
                            fontFamily = Un5BrushFont,
                            shadow = Shadow(Color.Black, offset = Offset(2f, 2f), blurRadius = 2f)
                        )
                    )
                    Text(
                        "#${profile.rank}",
                        style = TextStyle(color = tierColor, fontSize = 13.sp, fontFamily = Un5BodyFont)
                    )
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    RankEmblem(tier = profile.tier, sizeDp = 22)
                    // The streak suffix, an icon followed by the count, appears only from a streak
                    // of 2 upward.
                    Text(
                        "${profile.tier} · ${profile.points} RP · ${profile.wins}V/${profile.losses}D ($winPct%)" +
                            if (profile.streak >= 2) " \uD83D\uDD25${profile.streak}" else "",
                        style = TextStyle(color = Konoha.scrollCream, fontSize = 12.sp, fontFamily = Un5BodyFont)
                    )
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        "${char.name} (${char.title}) · Lv.${profile.favCharLvl}",
                        style = TextStyle(color = char.primary, fontSize = 11.sp, fontFamily = Un5BodyFont)
                    )
                    Text("· toque no retrato", color = Konoha.scrollCream.copy(alpha = 0.55f), fontSize = 10.sp)
                }
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Color(0xFF3A2416))
                ) {
                    // The width never drops below 6% of the track, so zero progress still shows a
                    // sliver.
                    Box(
                        Modifier
                            .fillMaxWidth(xpFrac.coerceAtLeast(0.06f))
                            .height(6.dp)
                            .background(Brush.horizontalGradient(listOf(Konoha.narutoOrangeDeep, UN5_GOLD)))
                    )
                }
                // Keeps the four entries with the highest XP, whatever their level. Each id is
                // named through charInfoOf, so unknown ids fall back like any other lookup.
                val mastery = profile.mastery.entries.sortedByDescending { (_, st) -> st.xp }.take(4)
                if (mastery.isNotEmpty()) {
                    Text(
                        "Maestrias: " + mastery.joinToString(" · ") { (id, st) ->
                            "${charInfoOf(id).name} Lv.${st.lvl}"
                        },
                        style = TextStyle(
                            color = Konoha.scrollCream.copy(alpha = 0.72f),
                            fontSize = 10.sp,
                            fontFamily = Un5BodyFont
                        )
                    )
                }
            }
        }
    }
}

@Composable
fun Un5WoodActionBoard(
    title: String,
    subtitle: String? = null,
    accent: Color = Konoha.narutoOrange,
    enabled: Boolean = true,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = CutCornerShape(10.dp)
    // The modifier order matters: clip comes before background and clickable so the ripple follows
    // the cut corners, and padding comes after clickable so the padded area is tappable too. When
    // enabled is false, clicks are ignored, and the border switches to the dark wood edge.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Brush.verticalGradient(listOf(UN5_WOOD_TOP, UN5_WOOD_BOT)))
            .border(2.dp, if (enabled) accent.copy(alpha = 0.9f) else UN5_WOOD_EDGE, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("▶", color = if (enabled) accent else Color.Gray, fontSize = 15.sp, modifier = Modifier.width(20.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                title,
                style = TextStyle(
                    color = if (enabled) UN5_GOLD else UN5_GOLD.copy(alpha = 0.45f),
                    fontSize = 16.sp,
                    fontFamily = Un5BrushFont,
                    shadow = Shadow(Color.Black, offset = Offset(2f, 2f), blurRadius = 2f)
                )
            )
            // The subtitle line is omitted when subtitle is null or blank, leaving only the title.
            if (!subtitle.isNullOrBlank()) Text(
                subtitle,
                style = TextStyle(color = Konoha.scrollCream.copy(alpha = 0.85f), fontSize = 11.sp, fontFamily = Un5BodyFont)
            )
        }
    }
}

@Composable
fun MenuGestureAnimatedGuide(modifier: Modifier = Modifier) {
    val infinite = androidx.compose.animation.core.rememberInfiniteTransition(label = "gesture_guide")
    // p climbs linearly from 0 to 1 over 1800 ms and then jumps back to 0. Every tile derives its
    // motion from this one value, so all four tiles stay in step.
    val p = infinite.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = androidx.compose.animation.core.infiniteRepeatable(
            animation = androidx.compose.animation.core.tween(1800, easing = androidx.compose.animation.core.LinearEasing),
            repeatMode = androidx.compose.animation.core.RepeatMode.Restart
        ),
        label = "p"
    )
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Konoha.nightHigh)
            .border(1.dp, Konoha.narutoOrange.copy(alpha = 0.45f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            "Guia animado dos gestos nos menus",
            color = UN5_GOLD,
            style = androidx.compose.material3.MaterialTheme.typography.titleSmall
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            GestureDemoTile(title = "Arrastar 1 dedo", caption = "Move o cursor ↑↓←→", modifier = Modifier.weight(1f)) {
                val cx = this.size.width * 0.5f
                // p.value is read inside the draw lambda, so each frame only redraws the canvas.
                // The dot travels from 25% to 75% of the height; at p = 0.5 it is at mid-height.
                // The trail starts at 22%.
                val cy = this.size.height * (0.25f + 0.5f * p.value)
                drawLine(Konoha.narutoOrange.copy(alpha = 0.45f), Offset(cx, this.size.height * 0.22f), Offset(cx, cy), strokeWidth = 5f)
                drawCircle(Konoha.narutoOrange, radius = 10f, center = Offset(cx, cy))
            }
            GestureDemoTile(title = "Toque curto", caption = "Confirmar (✕ / OK)", modifier = Modifier.weight(1f)) {
                // The ring grows from 8 px to 24 px while its alpha falls from 0.7 to 0, so it
                // fades out as it expands. The solid dot stays at 8 px.
                val pulse = 8f + 16f * p.value
                drawCircle(
                    Konoha.leeGreenLight.copy(alpha = (1f - p.value) * 0.7f),
                    radius = pulse, center = center,
                    style = Stroke(width = 3f)
                )
                drawCircle(Konoha.leeGreenLight, radius = 8f, center = center)
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            GestureDemoTile(title = "2 dedos (toque)", caption = "Voltar (△)", modifier = Modifier.weight(1f)) {
                // Same pulse as the single tap, scaled from 6 px to 18 px, around two points at
                // 36% and 64% of the width.
                val pulse = 6f + 12f * p.value
                val a = Offset(this.size.width * 0.36f, this.size.height * 0.5f)
                val b = Offset(this.size.width * 0.64f, this.size.height * 0.5f)
                drawCircle(Konoha.sasukeBlueLight.copy(alpha = (1f - p.value) * 0.7f), radius = pulse, center = a, style = Stroke(width = 3f))
                drawCircle(Konoha.sasukeBlueLight.copy(alpha = (1f - p.value) * 0.7f), radius = pulse, center = b, style = Stroke(width = 3f))
                drawCircle(Konoha.sasukeBlueLight, radius = 7f, center = a)
                drawCircle(Konoha.sasukeBlueLight, radius = 7f, center = b)
            }
            GestureDemoTile(title = "2 dedos arrastar", caption = "Trocar cor / aba (L1/R1)", modifier = Modifier.weight(1f)) {
                // Two dots stacked vertically slide together from 25% to 75% of the width, showing
                // a two-finger horizontal drag.
                val cx = this.size.width * (0.25f + 0.5f * p.value)
                drawCircle(Konoha.chakraAmber, radius = 7f, center = Offset(cx, this.size.height * 0.36f))
                drawCircle(Konoha.chakraAmber, radius = 7f, center = Offset(cx, this.size.height * 0.64f))
            }
        }
        Text(
            "• Segurar 1 dedo = ○ (Aleatório)   ·   • Toque com 3 dedos = START",
            color = Konoha.scrollCream.copy(alpha = 0.8f),
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Draws a caller-supplied DrawScope lambda above a title and caption. In that lambda, size and
 * center refer to the 42 dp-tall, full-width canvas.
 */
@Composable
private fun GestureDemoTile(
    title: String,
    caption: String,
    modifier: Modifier = Modifier,
    draw: androidx.compose.ui.graphics.drawscope.DrawScope.() -> Unit
) {
    Column(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF151218))
            .border(1.dp, Color(0xFF352C3A), RoundedCornerShape(10.dp))
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The lambda is invoked in the draw phase, so state it reads, such as the guide's animated
        // value, invalidates only the drawing.
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(42.dp)
        ) { draw() }
        Text(title, color = UN5_GOLD, style = androidx.compose.material3.MaterialTheme.typography.labelMedium)
        Text(caption, color = Konoha.scrollCream.copy(alpha = 0.75f), style = androidx.compose.material3.MaterialTheme.typography.labelSmall)
    }
}
