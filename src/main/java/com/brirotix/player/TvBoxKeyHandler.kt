/*
 * Handles the D-pad center, Enter and numpad Enter keys for an element that has a long click or
 * repeats while held. Key down starts the press and a hold coroutine stored in hold; key up
 * cancels it and chooses between long click and click. Every fired action calls vm.interact first.
 */
package com.brirotix.player

import android.os.SystemClock
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import com.brirotix.player.domain.RemotePress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class TvBoxKeyHandler(
    private val enabled: Boolean,
    private val repeatHeld: Boolean,
    private val press: RemotePress,
    private val scope: CoroutineScope,
    private val vm: DemoViewModel,
    private val longClick: State<(() -> Unit)?>,
    private val repeated: MutableState<Boolean>,
    private val longPressMs: Long,
    private val click: State<() -> Unit>,
    private val hold: MutableState<Job?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val native = event.nativeKeyEvent
        // Disabled elements, other keys and elements with neither a long click nor repeat return
        // false and are left to other handlers.
        if (!enabled || (longClick.value == null && !repeatHeld) || native.keyCode !in listOf(
                AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                AndroidKeyEvent.KEYCODE_ENTER,
                AndroidKeyEvent.KEYCODE_NUMPAD_ENTER,
            )
        ) return false
        // repeatCount 0 skips the auto-repeated downs, so a hold starts only once per press.
        if (native.action == AndroidKeyEvent.ACTION_DOWN && native.repeatCount == 0) {
            press.down(SystemClock.uptimeMillis())
            repeated.value = false
            hold.value =
                scope.launch {
                    // Repeat mode waits a fixed 450 ms, then clicks every 160 ms until the job is
                    // cancelled.
                    delay(if (repeatHeld) 450L else longPressMs)
                    if (repeatHeld) {
                        repeated.value = true
                        while (isActive) {
                            vm.interact()
                            click.value()
                            delay(160)
                        }
                    } else if (press.long(SystemClock.uptimeMillis())) {
                        vm.interact()
                        longClick.value?.invoke()
                    }
                }
        }
        if (native.action == AndroidKeyEvent.ACTION_UP) {
            hold.value?.cancel()
            val upTime = SystemClock.uptimeMillis()
            // Without repeat, press.long is asked again at release, since the hold coroutine may
            // be cancelled before its delay ends.
            if (!repeatHeld && press.long(upTime)) {
                vm.interact()
                longClick.value?.invoke()
            }
            // repeated blocks a final click after a repeat burst that has already clicked.
            if (press.up(upTime) && !repeated.value) {
                vm.interact()
                click.value()
            }
        }
        // Every handled confirm event is consumed, including auto-repeated downs.
        return true
    }
}
