package com.brirotix.player

import com.brirotix.player.domain.MediaKind

private suspend fun DemoViewModel.libraryPrepareStep(owner: String) {
    val prepared = runtime.localLibrary.prepare(
        visibleSources.map { it.id },
        profile,
        adultVisible,
        sourceFilter.ifBlank { null },
    ).await()
    // After the await, drop the result if the profile changed, the session ended or the app left
    // the foreground.
    if (owner != profile.id || !authenticated || !foregroundActive) return
    adoptLibrary(prepared.library)
    if (page in listOf(Page.LIVE, Page.MOVIES, Page.SERIES)) {
        restoreBrowse(
            when (page) {
                Page.LIVE -> MediaKind.CHANNEL
                Page.MOVIES -> MediaKind.MOVIE
                else -> MediaKind.SERIES
            },
        )
    }
}
