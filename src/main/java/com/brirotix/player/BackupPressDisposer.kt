/*
 * When disposed, cancels the pending long-press job and drops the route from the activity's button
 * and enabled maps, so navigation skips it.
 */
package com.brirotix.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class BackupPressDisposer(
    private val activity: BackupActivity,
    private val route: Any,
    private val press: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        press.value?.cancel()
        activity.buttonRoutes.remove(route)
        activity.buttonEnabled.remove(route)
    }
}
