package com.brirotix.player

import com.brirotix.player.domain.Entry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

private suspend fun DemoViewModel.ensureDetailsTask(play: Boolean, serial: Int, known: Entry, restart: Boolean, resumeRecent: Boolean) {
    try {
        if (!play) delay(180L)
        val requested = repo.remote.details(known)
        // A newer request changes detailSerial, so this stale result is dropped here.
        if (serial != detailSerial || !canPlay(requested)) return
        details[detailKey(requested)] = requested
        metadataRevision++
        if (selected?.let { detailKey(resolved(it)) } == detailKey(requested)) season = requested.episodes.firstOrNull()?.season ?: 1
        if (play) playResolved(requested, restart, resumeRecent)
    } catch (error: Exception) {
        if (error !is CancellationException) {
            detailErrors[detailKey(known)] = message(error)
            status = message(error)
        }
    } finally {
        // Only the latest request clears detailBusy, so a slower older one cannot hide newer work.
        if (detailSerial == serial) detailBusy = null
    }
}
