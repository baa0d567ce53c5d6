package com.brirotix.player

import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind

private class PlayAction(
    private val vm: DemoViewModel,
    private val e: Entry,
) : () -> Unit {
    override fun invoke() {
        vm.pick(e)
        // Series open their details page with focus preset to "series-play". Other kinds play at
        // once.
        if (e.item.kind == MediaKind.SERIES) {
            vm.lastFocus[Page.TITLE_DETAILS] = "series-play"
            vm.navigate(Page.TITLE_DETAILS)
        } else {
            vm.playEntry(e)
        }
    }
}
