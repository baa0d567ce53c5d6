/*
 * Acts as the key listener for one button on the backup screen, returning true when it consumes
 * the event. The menu key and, when onLong is set, the center keys go to callbacks. A center press
 * starts a timed job kept in the shared press state, which BackupPressDisposer also cancels. Keys
 * in nav jump focus to a named route, and up or down away from home steps through the enabled
 * buttons.
 */
package com.brirotix.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BackupKeyHandler(
    private val onMenu: (() -> Unit)?,
    private val onLong: (() -> Unit)?,
    private val scope: CoroutineScope,
    private val nav: Map<Int, String>,
    private val activity: BackupActivity,
    private val route: Any,
    private val held: MutableState<Boolean>,
    private val press: MutableState<Job?>,
) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeKey = keyEvent.nativeKeyEvent
        val center = nativeKey.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
            nativeKey.keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
            nativeKey.keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
        val consumed = when {
            nativeKey.keyCode == android.view.KeyEvent.KEYCODE_MENU && onMenu != null -> {
                // Fires only once per press, yet every menu event, including the release, is
                // consumed.
                if (nativeKey.action == android.view.KeyEvent.ACTION_DOWN && nativeKey.repeatCount == 0) onMenu()
                true
            }
            center && onLong != null -> when (nativeKey.action) {
                android.view.KeyEvent.ACTION_DOWN -> {
                    if (nativeKey.repeatCount == 0) {
                        // Cleared so that an earlier long press cannot make this release count as
                        // consumed.
                        held.value = false
                        // Holding the center key for two seconds triggers the long-press action
                        press.value = scope.launch {
                            delay(2000L)
                            held.value = true
                            onLong()
                        }
                    }
                    // The first down passes through, while auto-repeat downs are swallowed.
                    nativeKey.repeatCount > 0
                }
                else -> {
                    // Releasing before the delay cancels the job and leaves held false, so the
                    // release returns false and the short press passes on.
                    press.value?.cancel()
                    press.value = null
                    held.value
                }
            }
            nativeKey.action == android.view.KeyEvent.ACTION_DOWN && nav.containsKey(nativeKey.keyCode) -> {
                // A route name missing from buttonRoutes leaves focus unchanged but still consumes
                // the key.
                nav[nativeKey.keyCode]?.let { activity.buttonRoutes[it]?.requestFocus() }
                true
            }
            activity.view != "home" && nativeKey.action == android.view.KeyEvent.ACTION_DOWN &&
                (nativeKey.keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN || nativeKey.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) -> {
                val order = activity.buttonRoutes.keys.filter { activity.buttonEnabled[it] == true }
                // With enabled order [a, b, c] and route b, DOWN gives index 2 and focuses c; past
                // either end getOrNull yields null and focus stays.
                val next = order.indexOf(route) + if (nativeKey.keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) 1 else -1
                order.getOrNull(next)?.let { activity.buttonRoutes[it]?.requestFocus() }
                true
            }
            else -> false
        }
        return consumed
    }
}
