package com.brirotix.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.key.KeyEvent
import android.view.KeyEvent as AndroidKeyEvent

private class UpdateResultDialogRoute(
    private val index: Int,
    private val groups: List<Map.Entry<String, List<String>>>,
    private val vm: DemoViewModel,
    private val active: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
                val event = it.nativeKeyEvent
                // Other keys return false so they keep propagating.
                if (event.keyCode !in listOf(AndroidKeyEvent.KEYCODE_DPAD_UP, AndroidKeyEvent.KEYCODE_DPAD_DOWN)) {
                    return false
                }
                // Only key-down moves focus. Key-up still returns true, so the default focus
                // search never handles up/down.
                if (event.action == AndroidKeyEvent.ACTION_DOWN) {
                    val next = index + if (event.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN) 1 else -1
                    if (next in groups.indices) {
                        active.intValue = next
                        // The nonce bump asks for focus again even when the key is unchanged.
                        vm.lastFocus[vm.page] = "update-card-$next"
                        vm.focusNonce++
                    } else if (event.keyCode == AndroidKeyEvent.KEYCODE_DPAD_DOWN) {
                        // Moving down past the last card focuses the close button
                        vm.lastFocus[vm.page] = "update-report-close"
                        vm.focusNonce++
                    }
                }
                return true
            }
}
