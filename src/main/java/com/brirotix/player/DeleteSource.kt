/*
 * Deletes a source while the view model is marked busy, then brings selection, filter, focus,
 * cached details and every profile's frame data in line with the removal. The playback session
 * stops before the repository delete, and the storage calls run on the IO dispatcher. Any
 * exception becomes the status text, and busy is cleared in finally.
 */
package com.brirotix.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DemoViewModel.removeSource(id: String) {
    busy = true
    try {
        stopSession(); busyMessage = tr("Eliminando lista…", "Deleting source…")
        withContext(Dispatchers.IO) { repo.deleteSource(id) }
        // Remove the deleted source from the selection.
        selectedSources = selectedSources?.minus(id)
        repo.setSourceSelection(selectedSources)
        sourceRevision++
        profileRevision++
        if (sourceFilter == id) { sourceFilter = ""; repo.setting("source-filter", "", true) }
        // With no permitted sources left, focus moves to the add control; otherwise it moves to
        // the first remaining row.
        lastFocus[Page.LISTS] = if (permittedSources.isEmpty()) "sources-add" else "source-row-${permittedSources.first().id}"
        focusNonce++
        details.clear(); selected = null; episodeChoice = null; rebuildIndex()
        // Drop the source's frame data for every profile.
        withContext(Dispatchers.IO) {
            runtime.frames.removeSource(repo.family.profiles.map { it.id }, id)
        }
        runtime.reminders.reschedule()
        status = tr("Lista eliminada.", "Source deleted.")
    }
    catch (e: Exception) { status = message(e) }
    finally { busy = false }
}
