/*
 * Merges saved and legacy favorite maps into entry rows for a library through
 * FavoriteProjection.rows.
 */
package com.brirotix.player

import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.FavoriteProjection
import com.brirotix.player.domain.UnifiedLibrary
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun rebuildProjected(
    next: UnifiedLibrary,
    savedFavorites: Map<String, Boolean>,
    legacyFavorites: Map<String, Set<String>>
): List<Entry> {
    // Capturing the caller's context lets the callback stop the projection with
    // CancellationException after cancellation.
    val worker = currentCoroutineContext()
    return FavoriteProjection.rows(
        next,
        savedFavorites,
        legacyFavorites
    ) { worker.ensureActive() }
}
