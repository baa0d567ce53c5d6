/*
 * Callback that toggles the favorite flag of one entry.
 */
package com.brirotix.player

import com.brirotix.player.domain.Entry

private class ToggleFavoriteAction(
    private val vm: DemoViewModel,
    private val e: Entry,
) : () -> Unit {
    override fun invoke() {
        vm.toggleFavorite(e)
    }
}
