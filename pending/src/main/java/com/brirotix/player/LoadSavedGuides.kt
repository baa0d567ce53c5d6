package com.brirotix.player

import com.brirotix.player.domain.Entry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

private suspend fun DemoViewModel.loadSavedGuides(
    source: String,
    entry: Entry?,
    allMissing: Boolean,
    owner: String,
    serial: Int,
) {
    // State is written only while owner and serial still match, so a profile switch or newer
    // guideSerial load makes this one change nothing.
    try {
        if (allMissing) repo.remote.hydrateGuide(source, true, session?.takeIf { it.live }?.entry)
        else if (entry != null) repo.remote.hydrateGuideChannel(entry)
        // Stops here if cancelled, so sourceRevision is never bumped.
        currentCoroutineContext().ensureActive()
        if (owner == profile.id && serial == guideSerial) { sourceRevision += 1; if (page == Page.SPORTS) features.refreshSports() }
    } catch (throwable: Exception) {
        if (throwable !is CancellationException && owner == profile.id && serial == guideSerial) status = message(throwable)
    } finally {
        if (owner == profile.id && serial == guideSerial) guideLoading = false
    }
}
