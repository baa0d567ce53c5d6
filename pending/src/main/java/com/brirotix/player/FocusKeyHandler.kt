package com.brirotix.player

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.nativeKeyEvent

import com.brirotix.player.domain.Entry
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
