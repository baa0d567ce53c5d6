package com.brirotix.player

import com.brirotix.player.domain.CatalogIndex
import com.brirotix.player.domain.MediaKind

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun DemoViewModel.sortCatalogUpdate(
    owner: String,
    snapshot: CatalogIndex,
    kind: MediaKind,
    state: BrowseState,
    next: String
) {
    // Rows for the new sort are built on a background dispatcher; the ownership check below runs
    // only after that work resumes.
    withContext(Dispatchers.Default) {
        snapshot.rows(
            kind,
            state.category,
            next
        )
    }
    // Only store the new sort if the profile and catalog are still the ones it was computed for.
    if (owner == profile.id && snapshot === index) {
        browse[kind] = state.copy(
            sort = next
        )
    }
}
