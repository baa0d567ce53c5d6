/*
 * Cleanup half of a poster registration that removes an item's focus requester from the shared
 * map.
 */
package com.brirotix.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester
import com.brirotix.player.domain.Entry

internal class PosterDisposer(
    private val posters: MutableMap<String, FocusRequester>,
    private val entry: Entry,
    private val posterFocus: FocusRequester,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check keeps a newer requester stored under the same id from being removed.
        if (posters[entry.item.id] === posterFocus) posters.remove(entry.item.id)
    }
}
