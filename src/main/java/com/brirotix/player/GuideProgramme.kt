package com.brirotix.player

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.GuideWindow
import com.brirotix.player.domain.Programme
import com.brirotix.player.domain.UnifiedLibrary
import java.time.Instant

/** Marks a programme cell of the guide as the focused one. */
fun GuidePosition.focus(channel: String, time: Instant) {
    this.channel = channel
    this.time = time
}

/** The text of a programme cell: its start time and title. */
@Composable
fun GuideProgrammeLabel(programme: Programme) {
    Column(Modifier.padding(horizontal = 6.dp, vertical = 2.dp)) {
        Txt(localTime(programme.start), 11, muted, maxLines = 1)
        Txt(programme.title, 13, maxLines = 1)
    }
}

/**
 * D-pad moves between programme cells: ◀ ▶ along the channel (◀ from the first goes to the
 * channel), ▲ ▼ to the programme airing at the same time on the neighbouring channel. OK is left
 * to the cell's click (playProgramme).
 */
internal fun handleGuideProgrammeKey(
    event: KeyEvent,
    programmes: List<Programme>,
    programme: Programme,
    e: Entry,
    vm: DemoViewModel,
    source: Entry,
    i: Int,
    position: GuidePosition,
    startState: MutableLongState,
    nowState: MutableState<Instant>,
    channels: List<Entry>,
    snapshot: UnifiedLibrary,
    sourceId: String,
): Boolean {
    val native = event.nativeKeyEvent
    if (native.action != NativeKeyEvent.ACTION_DOWN) return false
    val at = programmes.indexOf(programme)
    when (native.keyCode) {
        NativeKeyEvent.KEYCODE_DPAD_LEFT -> focus(position, vm, startState, nowState, e, programmes.getOrNull(at - 1))
        NativeKeyEvent.KEYCODE_DPAD_RIGHT -> programmes.getOrNull(at + 1)?.let { focus(position, vm, startState, nowState, e, it) }
        NativeKeyEvent.KEYCODE_DPAD_UP, NativeKeyEvent.KEYCODE_DPAD_DOWN -> {
            val next = channels.getOrNull(i + if (native.keyCode == NativeKeyEvent.KEYCODE_DPAD_UP) -1 else 1) ?: return false
            val real = snapshot.group(next)?.members?.firstOrNull { it.item.sourceId == sourceId } ?: next
            val rows = vm.repo.remote.cache.programmes(real).filter { GuideWindow.alive(it, nowState.value) }
            val time = programme.start.coerceAtLeast(Instant.ofEpochSecond(startState.longValue))
            val target = rows.firstOrNull { it.start <= time && (it.stop ?: it.start.plusSeconds(1800L)) > time }
                ?: rows.minByOrNull { Math.abs(it.start.epochSecond - time.epochSecond) }
            focus(position, vm, startState, nowState, next, target)
        }
        else -> return false
    }
    return true
}

/** OK on a guide programme: one still to come offers a reminder, one on air plays its channel. */
internal fun DemoViewModel.playProgramme(source: Entry, programme: Programme) {
    if (programme.start > Instant.now()) features.askReminder(guideEvent(source, programme), source)
    else playEntry(source)
}
