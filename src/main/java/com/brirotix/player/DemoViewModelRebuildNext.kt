/*
 * Builds the next unified library from each source's cached catalog, or returns
 * UnifiedLibrary.EMPTY when auth is false.
 */
package com.brirotix.player

import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.UnifiedLibrary
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun DemoViewModel.rebuildNext(
    auth: Boolean,
    sourceIds: List<String>,
    owner: FamilyProfile,
    visible: Boolean,
    filter: String?
): UnifiedLibrary {
    // Captured so the callback can throw CancellationException once the calling coroutine is
    // cancelled; any source without a cached catalog contributes an empty one.
    val worker = currentCoroutineContext()
    return if (!auth) UnifiedLibrary.EMPTY else runtime.libraries.get(
        sourceIds.associateWith { repo.remote.cache.catalogs[it].orEmpty() },
        owner,
        visible,
        filter
    ) { worker.ensureActive() }
}
