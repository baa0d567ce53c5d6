/*
 * Projects a library's entries through FavoriteProjection.rows, applying favorite overrides and
 * legacy favorite sets.
 */
package com.brirotix.player

import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.FavoriteProjection
import com.brirotix.player.domain.UnifiedLibrary
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun DemoViewModel.refreshFavoritesRows(
    view: UnifiedLibrary,
    overrides: Map<String, Boolean>,
    legacy: Map<String, Set<String>>
): List<Entry> {
    // Cancelling the caller makes the callback's ensureActive throw, ending the projection early.
    val worker = currentCoroutineContext()
    return FavoriteProjection.rows(view, overrides, legacy) { worker.ensureActive() }
}
