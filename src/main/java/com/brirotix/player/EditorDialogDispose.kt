/*
 * On leaving composition, hides the keyboard and, if still on the entered page with no edit open,
 * records where focus returns.
 */
package com.brirotix.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class EditorDialogDispose(
    private val keyboard: SoftwareKeyboardController?,
    private val vm: DemoViewModel,
    private val enteredPage: Page,
    private val request: EditRequest,
    private val previous: String?,
) : DisposableEffectResult {
    override fun dispose() {
        keyboard?.hide()
        if (vm.page != enteredPage || vm.edit != null) return
        val form = request.form
        // A completed form sends focus to its returnFocus; otherwise focus goes back to the
        // previous target.
        val returnTarget = if (form != null && form.completed) form.returnFocus else previous
        if (returnTarget != null) vm.lastFocus[enteredPage] = returnTarget else vm.lastFocus.remove(enteredPage)
        vm.focusNonce++
    }
}
