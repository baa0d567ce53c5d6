/*
 * On disposal, stops any running hold job and then the press, so no long click or repeat fires
 * afterwards.
 */
package com.brirotix.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.brirotix.player.domain.RemotePress
import kotlinx.coroutines.Job

internal class TvBoxHoldRelease(
    private val press: RemotePress,
    private val hold: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        hold.value?.cancel()
        press.cancel()
    }
}
