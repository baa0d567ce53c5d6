package com.brirotix.player

import androidx.compose.runtime.Composable
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind

/** The play button of a title or channel: an Action labelled Play. */
@Composable
fun PlayAction(vm: DemoViewModel, id: String, onClick: () -> Unit) =
    Action(vm, id, vm.tr("Reproducir", "Play"), onClick = onClick)

/** Play the given entry. */
internal fun playAction(source: Entry, vm: DemoViewModel): () -> Unit = {
    vm.pick(source)
    // Series open their details page with focus preset to "series-play". Other kinds play at
    // once.
    if (source.item.kind == MediaKind.SERIES) {
        vm.lastFocus[Page.TITLE_DETAILS] = "series-play"
        vm.navigate(Page.TITLE_DETAILS)
    } else {
        vm.playEntry(source)
    }
}
