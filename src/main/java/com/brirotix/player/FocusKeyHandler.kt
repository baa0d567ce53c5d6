package com.brirotix.player

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.GuideWindow
import com.brirotix.player.domain.Programme

import java.time.Instant

/** D-pad right from a channel-rail row moves focus to that channel's first
 * visible programme. */
internal fun focusKeyHandler(
    e: Entry, visible: List<Programme>, position: GuidePosition, vm: DemoViewModel, now: MutableState<Instant>, start: MutableLongState,
): (KeyEvent) -> Boolean = { event ->
    val native = event.nativeKeyEvent
    when {
        // Only key-down is handled, so one press moves focus once. With no visible programmes,
        // false leaves the press to default navigation.
        native.action == NativeKeyEvent.ACTION_DOWN &&
            native.keyCode == NativeKeyEvent.KEYCODE_DPAD_RIGHT &&
            visible.isNotEmpty() -> {
            focus(position, vm, start, now, e, visible.first())
            // Returning true consumes the press, so default D-pad traversal does not also move
            // focus.
            true
        }
        else -> false
    }
}

/**
 * Moves the guide's focus to a channel row's programme (or to the channel when p is null): the
 * window scrolls to show it, and the page's saved focus names it.
 */
internal fun focus(position: GuidePosition, vm: DemoViewModel, start: MutableLongState, now: MutableState<Instant>, e: Entry, p: Programme?) {
    position.channel = e.item.id
    position.time = p?.start
    if (p != null) start.longValue = GuideWindow.start(start.longValue, p, now.value)
    vm.lastFocus[Page.GUIDE] =
        if (p == null) "guide-channel-${e.item.id}" else "guide-program-${e.item.id}-${p.start.epochSecond}"
    vm.focusNonce = vm.focusNonce + 1
}
