/*
 * When the effect is disposed, sets the activity's lastButton to the given returnTo value.
 */
package com.brirotix.player

import androidx.compose.runtime.DisposableEffectResult

internal class LastButtonRestorer(private val activity: BackupActivity, private val returnTo: Any) : DisposableEffectResult {
    override fun dispose() {
        activity.lastButton = returnTo
    }
}
