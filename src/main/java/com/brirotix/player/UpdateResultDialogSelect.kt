/*
 * Invoking this callback stores its fixed index into the shared active int state.
 */
package com.brirotix.player

import androidx.compose.runtime.MutableIntState

private class UpdateResultDialogSelect(
    private val index: Int,
    private val active: MutableIntState,
) : () -> Unit {
    override fun invoke() {
            active.intValue = index
        }
}
