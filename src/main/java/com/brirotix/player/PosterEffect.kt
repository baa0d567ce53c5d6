/*
 * Disposable effect body that records a poster's focus requester under its item id.
 */
package com.brirotix.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusRequester
import com.brirotix.player.domain.Entry

internal class PosterEffect(
    private val posters: MutableMap<String, FocusRequester>,
    private val e: Entry,
    private val posterFocus: FocusRequester,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // Overwrites any earlier requester for this id; the returned disposer removes it only if
        // it is still this one.
        posters[e.item.id] = posterFocus
        return PosterDisposer(posters, e, posterFocus)
    }
}
