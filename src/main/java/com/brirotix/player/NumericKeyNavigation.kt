/*
 * Turns D-pad presses into focus moves among digit-key FocusRequesters; invoke lets an instance
 * act as a Compose key handler.
 */
package com.brirotix.player

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import android.view.KeyEvent as AndroidKeyEvent

internal class NumericKeyNavigation(
    private val numeric: Boolean,
    private val index: Int,
    private val requests: List<FocusRequester>,
) : (KeyEvent) -> Boolean {
    // Moves focus across a 3x3 digit grid (indices 0..8) with one extra key (index 9) below its middle column.
    fun onKeyEvent(event: AndroidKeyEvent): Boolean {
        if (!numeric || event.action != AndroidKeyEvent.ACTION_DOWN) return false
        val targetIndex =
            when (event.keyCode) {
                // From the top row this goes negative, e.g. 1 gives -2, so the press is not
                // consumed.
                AndroidKeyEvent.KEYCODE_DPAD_UP -> if (index == 9) 7 else index - 3
                AndroidKeyEvent.KEYCODE_DPAD_DOWN ->
                    when {
                        index < 6 -> index + 3
                        index < 9 -> 9
                        else -> -1
                    }
                // Left/right step by index, so right from 2 lands on 3; at index 0 or 9 focus
                // stays put but the press is consumed.
                AndroidKeyEvent.KEYCODE_DPAD_LEFT -> (index - 1).coerceAtLeast(0)
                AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> (index + 1).coerceAtMost(9)
                else -> -1
            }
        if (targetIndex < 0) return false
        requests[targetIndex].requestFocus()
        return true
    }

    override fun invoke(p1: KeyEvent): Boolean = onKeyEvent(p1.nativeKeyEvent)
}
