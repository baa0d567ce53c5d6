/*
 * On disposal, hands windowRoot back to vm.mobileWindows so the element's window is released.
 */
package com.brirotix.player

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class TvBoxWindowRelease(
    private val vm: DemoViewModel,
    private val windowRoot: View,
) : DisposableEffectResult {
    override fun dispose() {
        vm.mobileWindows.release(windowRoot)
    }
}
