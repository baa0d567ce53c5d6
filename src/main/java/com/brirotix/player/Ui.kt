/*
 * The small drawing kit that every screen uses: the palette, text, symbols, the brand mark,
 * outlined boxes and the time and number labels. Nothing here reads the view model, so the kit
 * can be used by any screen and by the dialogs layered over them.
 */
package com.brirotix.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// ---- Palette: a dark TV theme. Text is light on dark panels; the accent marks what is focused
// or selected, and changes with the "App color" setting (setAppTheme).

val background = Color(0xFF0B1016)
val panel = Color(0xFF17212B)
val ink = Color(0xFFF1F4F7)
val muted = Color(0xFF9EABB8)
/** Fill of a focused control and the track of progress bars. */
val active = Color(0xFF2B3B4A)

/** The app colours of the "theme" setting. An unknown name keeps Cyan. */
private val themes = mapOf(
    "Cyan" to Color(0xFF35C6E8),
    "Blue" to Color(0xFF5B9BFF),
    "Green" to Color(0xFF4CD68A),
    "Gold" to Color(0xFFF2C14E),
    "Purple" to Color(0xFFB592FF),
)

var accent by mutableStateOf(themes.getValue("Cyan"))
    private set

/** Applies the "App color" setting; a child profile keeps its own chosen colour the same way. */
fun setAppTheme(name: String, child: Boolean = false) {
    accent = themes[name] ?: themes.getValue(if (child) "Gold" else "Cyan")
}

// Other names the screens use for the same values.
@get:JvmName("accentColor")
val Accent: Color get() = accent
@get:JvmName("mutedColor")
val Muted: Color get() = muted
@get:JvmName("panelColor")
val Panel: Color get() = panel
@get:JvmName("backgroundColor")
val Background: Color get() = background
val fg: Color get() = ink

/** The focus key the current page asks for; null asks for none (dialogs provide null). */
val LocalRequestedFocus = compositionLocalOf<String?> { null }

/** A titled message for NoticeDialog. */
data class Notice(val title: String, val text: String)

/** Text styles of the category list. */
object SwitchTheme {
    fun moderate() = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium)
    fun small() = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun Txt(
    text: String,
    size: Int = 16,
    color: Color = ink,
    bold: Boolean = false,
    modifier: Modifier = Modifier,
    maxLines: Int = 2,
    selected: Boolean = false,
    center: Boolean = false,
) {
    Text(
        text,
        modifier,
        color = if (selected) accent else color,
        fontSize = size.sp,
        fontWeight = if (bold || selected) FontWeight.Bold else FontWeight.Normal,
        textAlign = if (center) TextAlign.Center else null,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
fun StyledText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = ink,
    style: TextStyle = TextStyle.Default,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    contentDescription: String? = null,
) {
    Text(
        text,
        if (contentDescription != null) modifier.semantics { this.contentDescription = contentDescription } else modifier,
        color = color,
        style = style,
        maxLines = maxLines,
        overflow = overflow,
    )
}

/** The character drawn for each glyph. */
private fun glyphText(glyph: Glyph) = when (glyph) {
    Glyph.SEARCH -> "⌕"
    Glyph.CONFIRM -> "✓"
    Glyph.CANCEL -> "✕"
    Glyph.TV -> "📺"
    Glyph.MOVIE -> "🎬"
    Glyph.SERIES -> "▤"
    Glyph.PLAY -> "▶"
    Glyph.PAUSE -> "❚❚"
    Glyph.BACK -> "←"
    Glyph.NEXT -> "⏭"
    Glyph.PREVIOUS -> "⏮"
    Glyph.FAST_FORWARD -> "⏩"
    Glyph.FAST_BACK -> "⏪"
    Glyph.AUDIO -> "♪"
    Glyph.SUBTITLES -> "CC"
    Glyph.IMAGE -> "▣"
    Glyph.REFRESH -> "↻"
    Glyph.HEART -> "♥"
    Glyph.PEOPLE -> "👥"
    Glyph.SPORTS -> "⚽"
    Glyph.BELL -> "🔔"
    Glyph.STATS -> "📊"
    Glyph.FOLDER -> "📁"
    Glyph.REST -> "☾"
    Glyph.TIME -> "⏱"
    Glyph.SETTINGS -> "⚙"
    Glyph.FILTER -> "⛛"
    Glyph.INFO -> "ℹ"
    Glyph.LOCK -> "🔒"
}

/** A glyph drawn to fill its box, with a description for accessibility. */
@Composable
fun Symbol(glyph: Glyph, contentDescription: String, modifier: Modifier = Modifier, tint: Color = ink) {
    BoxWithConstraints(modifier.semantics { this.contentDescription = contentDescription }, contentAlignment = Alignment.Center) {
        val side = if (maxHeight < maxWidth) maxHeight else maxWidth
        val fontSize = with(LocalDensity.current) { (side * .7f).toSp() }
        Text(glyphText(glyph), color = tint, fontSize = fontSize, maxLines = 1, textAlign = TextAlign.Center)
    }
}

/** The app's name mark; large on the welcome and intro pages, compact in busy headers. */
@Composable
fun Brand(modifier: Modifier = Modifier, large: Boolean = false, compact: Boolean = false) {
    val size = if (large) 44 else if (compact) 18 else 24
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.padding(end = (size / 3).dp).clip(RoundedCornerShape((size / 4).dp)).background(accent)
                .padding(horizontal = (size / 4).dp),
            contentAlignment = Alignment.Center,
        ) { Text("▶", color = background, fontSize = size.sp, fontWeight = FontWeight.Bold) }
        Column {
            Text("Start Point", color = ink, fontSize = size.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            if (!compact) Text("Player", color = accent, fontSize = (size * .55f).sp, maxLines = 1)
        }
    }
}

/** A box with a rounded outline that turns to the accent colour while focused or highlighted. */
@Composable
fun ShapeOutlineBox(
    radius: Dp,
    focused: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val shape = RoundedCornerShape(radius)
    Box(
        modifier.clip(shape).background(if (focused) active else panel, shape)
            .border(if (focused) 2.dp else 1.dp, if (focused) accent else active, shape),
        contentAlignment = Alignment.CenterStart,
        content = content,
    )
}

// ---- Labels

/** A count with grouping separators: 12345 gives "12,345" (or "12.345" in Spanish locales). */
fun count(value: Int): String = NumberFormat.getIntegerInstance().format(value)
fun count(value: Long): String = NumberFormat.getIntegerInstance().format(value)

/** A duration as a clock: 5 400 000 ms gives "1:30:00", 330 000 ms gives "5:30". */
fun formatTime(ms: Long): String {
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = total % 3600 / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** A time left: 5 400 000 ms gives "1 h 30 min", 90 000 ms gives "1 min". */
fun remainingTime(ms: Long): String = hoursLabel(ms)

/** A length of time in hours and minutes: 5 400 000 ms gives "1 h 30 min", 0 gives "0 min". */
fun hoursLabel(ms: Long): String {
    val minutes = (ms / 60_000).coerceAtLeast(0)
    val h = minutes / 60
    val m = minutes % 60
    return when {
        h == 0L -> "$m min"
        m == 0L -> "$h h"
        else -> "$h h $m min"
    }
}

/** The wall-clock time of an instant in this device's zone, "21:05" or "9:05 PM". */
fun localTime(value: Instant, twelveHour: Boolean = false): String =
    DateTimeFormatter.ofPattern(if (twelveHour) "h:mm a" else "HH:mm").withZone(ZoneId.systemDefault()).format(value)
