/*
 * Lays out one guide row inside a box of known width. Programme times become horizontal fractions
 * of a window that begins at startState, and each programme is drawn as a focusable, clickable
 * block with a vertical line for the current time on top. Key events on a block go to
 * handleGuideProgrammeKey along with the row's context. Focusing a block writes into the shared
 * GuidePosition, and clicking it plays through the view model. startState and nowState are read
 * during composition, so changing either recomputes every offset.
 */
package com.brirotix.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.GuideWindow
import com.brirotix.player.domain.Programme
import com.brirotix.player.domain.UnifiedLibrary
import java.time.Instant

/**
 * One channel row of the guide: each visible programme is placed over a two-hour window
 * (7200 seconds spread across the row width), followed by a marker for the current time.
 */
@Composable
internal fun BoxWithConstraintsScope.GuideRowBoxContent(
    visible: List<Programme>,
    vm: DemoViewModel,
    end: Long,
    e: Entry,
    programmes: List<Programme>,
    position: GuidePosition,
    startState: MutableLongState,
    source: Entry,
    i: Int,
    channels: List<Entry>,
    snapshot: UnifiedLibrary,
    sourceId: String,
    nowState: MutableState<Instant>,
) {
    val width = maxWidth
    // The message is drawn over the row, and the time marker below can still appear.
    if (visible.isEmpty()) {
        Txt(
            vm.tr("Sin información de guía", "No guide information"),
            15,
            Muted,
            modifier = Modifier.align(Alignment.CenterStart),
        )
    }
    for (programme in visible) {
        // A negative offset is clamped to 0, so a programme that began before the window is drawn
        // from the left edge.
        val startFraction = (programme.start.epochSecond - startState.longValue).coerceAtLeast(0L) / GuideWindow.SPAN.toFloat()
        // A programme with no stop time runs to end, and anything past the window is cut at its
        // right edge. For example, a programme from 1800 s to 9000 s after the window start gives
        // 0.25 and 1.0.
        val endFraction = ((programme.stop?.epochSecond ?: end) - startState.longValue).coerceAtMost(GuideWindow.SPAN) / GuideWindow.SPAN.toFloat()
        // The id is unique per channel item and start second.
        val programmeId = "guide-program-${e.item.id}-${programme.start.epochSecond}"
        // A block is at least 25.dp wide before the 2.dp gap is taken off, so a very short
        // programme is still 23.dp wide.
        val programmeBlock = Modifier
            .offset(x = width * startFraction)
            .width((width * (endFraction - startFraction)).coerceAtLeast(25.dp) - 2.dp)
            .fillMaxHeight()
        // The handler is rebuilt only when one of these keys changes. nowState is passed as the
        // same state object each time.
        val programmeKeyHandler = remember(
            programmes,
            programme,
            position,
            startState,
            vm,
            e,
            source,
            i,
            channels,
            snapshot,
            sourceId,
        ) {
            { event: androidx.compose.ui.input.key.KeyEvent ->
                handleGuideProgrammeKey(
                    event,
                    programmes,
                    programme,
                    e,
                    vm,
                    source,
                    i,
                    position,
                    startState,
                    nowState,
                    channels,
                    snapshot,
                    sourceId,
                )
            }
        }
        // A block is focused only when both the channel id and the exact start instant match the
        // shared position.
        val focused = position.channel == e.item.id && position.time == programme.start
        val focusProgramme = remember(position, e, programme) {
            { position.focus(e.item.id, programme.start) }
        }
        val playProgramme = remember(programme, vm, source) {
            { vm.playProgramme(source, programme) }
        }
        TvBox(
            vm,
            programmeId,
            programmeBlock.onPreviewKeyEvent(programmeKeyHandler),
            focused,
            onFocused = focusProgramme,
            onClick = playProgramme,
        ) {
            GuideProgrammeLabel(programme)
        }
    }
    // Current-time marker, only while "now" falls inside the shown window.
    if (startState.longValue <= nowState.value.epochSecond && nowState.value.epochSecond <= end) {
        // For example, if now is 3600 s after the window start, the marker sits halfway across the
        // row.
        val nowFraction = (nowState.value.epochSecond - startState.longValue) / GuideWindow.SPAN.toFloat()
        Box(
            Modifier
                .offset(x = width * nowFraction)
                .width(2.dp)
                .fillMaxHeight()
                .background(Accent),
        )
    }
}
