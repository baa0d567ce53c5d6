/*
 * Builds a click callback that selects an entry and then plays it or opens its details.
 */
package com.brirotix.player

import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind

/** Play the given entry. */
internal fun playAction(source: Entry, vm: DemoViewModel): () -> Unit = {
    vm.pick(source)
    if (source.item.kind == MediaKind.SERIES) {
        // Series open the details page with "series-play" stored as the focus to restore there,
        // instead of starting playback.
        vm.lastFocus[Page.TITLE_DETAILS] = "series-play"
        vm.navigate(Page.TITLE_DETAILS)
    } else {
        vm.playEntry(source)
    }
}
