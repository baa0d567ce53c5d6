/*
 * Scrolls a lazy grid to an entry and then focuses its poster.
 */
package com.brirotix.player

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import com.brirotix.player.domain.Entry

internal suspend fun scrollToEntry(
    grid: LazyGridState,
    entries: List<Entry>,
    posters: Map<String, FocusRequester>,
    id: String,
) {
    // A missing id gives -1, which becomes 0, so the grid scrolls to the top.
    val index = entries.indexOfFirst { it.item.id == id }.coerceAtLeast(0)
    grid.scrollToItem(index)
    // Waits one frame so the scrolled-to poster can register its requester.
    withFrameNanos { }
    posters[id]?.requestFocus()
}
