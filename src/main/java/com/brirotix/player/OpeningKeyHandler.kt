/*
 * Turns a Compose key event into the plain inputs that OpeningPressGate expects: whether the key
 * is a center or enter key, whether it is a down press, its repeat count and its downTime. The
 * gate's result is returned unchanged as the consumed flag.
 */
package com.brirotix.player

import androidx.compose.ui.input.key.KeyEvent
import com.brirotix.player.domain.OpeningPressGate

private class OpeningKeyHandler(private val opening: OpeningPressGate) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeKey = keyEvent.nativeKeyEvent
        val centerKey = nativeKey.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
            nativeKey.keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
            nativeKey.keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
        return opening.consume(
            centerKey,
            nativeKey.action == android.view.KeyEvent.ACTION_DOWN,
            nativeKey.repeatCount,
            nativeKey.downTime,
        )
    }
}
