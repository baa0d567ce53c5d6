package com.brirotix.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun DemoViewModel.reportTmdbProgress(serial: Int, progress: TmdbFilterPreparation.Progress) {
    // Progress state is written on the main dispatcher, whatever thread reports it.
    withContext(Dispatchers.Main) { applyTmdbProgress(serial, progress) }
}
