/*
 * Wraps a call that selects an entry without moving focus, as a reusable no-argument callback.
 */
package com.brirotix.player

import com.brirotix.player.domain.Entry

private class PickAction(
    private val vm: DemoViewModel,
    private val e: Entry,
) : () -> Unit {
    override fun invoke() {
        vm.pick(e, focus = false)
    }
}
