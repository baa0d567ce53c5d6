/*
 * Computes the kind's latest entries on the Default dispatcher, discarding the list, then applies
 * the category value to owner using the same snapshot.
 */
package com.brirotix.player

import com.brirotix.player.domain.CatalogIndex
import com.brirotix.player.domain.MediaKind

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DemoViewModel.categoryApplyBlock(
    snapshot: CatalogIndex,
    kind: MediaKind,
    owner: String,
    value: String,
) {
    withContext(Dispatchers.Default) { latestEntriesBlock(snapshot, kind) }
    categoryApply(owner, snapshot, kind, value)
}
