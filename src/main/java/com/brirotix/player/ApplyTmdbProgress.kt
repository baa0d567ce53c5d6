/*
 * Stores TMDB preparation progress and a status message that says whether the update has finished
 * or is still running.
 */
package com.brirotix.player

internal fun DemoViewModel.applyTmdbProgress(serial: Int, progress: TmdbFilterPreparation.Progress) {
    // Progress from a run with an older serial is ignored.
    if (serial != tmdbPreparationSerial) return
    tmdbPreparationProgress = progress
    tmdbSyncMessage = tr(
        if (progress.finished) "Actualización terminada. Datos guardados." else "Actualizando género y año…",
        if (progress.finished) "Update finished. Data saved." else "Updating genres and years…"
    )
}
