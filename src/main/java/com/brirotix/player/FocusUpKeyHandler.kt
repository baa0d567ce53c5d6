/*
 * Key handler that moves focus to the "filter-actions" route when D-pad up is pressed and `at` is
 * below 8.
 */
package com.brirotix.player

import androidx.compose.ui.input.key.KeyEvent

internal class FocusUpKeyHandler(
    private val at: Int,
    private val vm: DemoViewModel,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val k = event.nativeKeyEvent
        // Returns true for both key-down and key-up so neither event travels on, but focus moves
        // only on key-down.
        return if (k.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP && at < 8) {
            if (k.action == android.view.KeyEvent.ACTION_DOWN) vm.focusRoutes.request("filter-actions")
            true
        } else {
            false
        }
    }
}
