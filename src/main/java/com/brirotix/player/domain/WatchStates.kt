/*
 * Turns stored playback progress into a WatchStatus for one title (movie) or for a list of
 * episodes (series). Missing, completed or unstarted progress maps to fixed phases. Started
 * progress becomes IN_PROGRESS with a percentage clamped to 1–99, or null when a duration is
 * unknown. For a series, the method counts completed entries, checks whether anything was started,
 * and then averages per-episode fractions. hasHistory turns an otherwise untouched series into
 * IN_PROGRESS.
 */
package com.brirotix.player.domain

/** Derives a watch state from playback progress; the percentage stays empty when it cannot be known. */
object WatchStates {
    fun movie(progress: PlaybackProgress?): WatchStatus = when {
        progress == null -> WatchStatus(WatchPhase.PENDING, percent = 0)
        progress.completed -> WatchStatus(WatchPhase.COMPLETE, percent = 100)
        // completed is checked before position, so a completed entry at position 0 still counts as
        // COMPLETE. In the else branch, 30000 of 120000 ms gives 25.
        progress.positionMs <= 0L -> WatchStatus(WatchPhase.PENDING, percent = 0)
        else -> WatchStatus(
            phase = WatchPhase.IN_PROGRESS,
            percent = if (progress.durationMs > 0L) {
                (progress.positionMs * 100.0 / progress.durationMs).toInt().coerceIn(1, 99)
            } else null
        )
    }

    /**
     * An empty list carries no percent, watched or total; only hasHistory decides its phase.
     */
    fun series(progress: List<PlaybackProgress?>, hasHistory: Boolean = false): WatchStatus {
        if (progress.isEmpty()) {
            return WatchStatus(if (hasHistory) WatchPhase.IN_PROGRESS else WatchPhase.PENDING)
        }
        val complete = progress.count { it?.completed == true }
        val touched = progress.any { it?.completed == true || (it?.positionMs ?: 0L) > 0L }
        return when {
            complete == progress.size -> WatchStatus(
                WatchPhase.UP_TO_DATE,
                100,
                complete,
                progress.size
            )
            // With history the phase is IN_PROGRESS and the percent is null; without history the
            // phase is PENDING with 0.
            !touched -> WatchStatus(
                WatchPhase.IN_PROGRESS.takeIf { hasHistory } ?: WatchPhase.PENDING,
                watched = 0,
                total = progress.size,
                percent = 0.takeIf { !hasHistory }
            )
            else -> {
                // Each unfinished episode adds at most 0.99. For example, four episodes with one
                // complete and one halfway give a sum of 1.5, so 100*1.5/4 gives 37.
                val sum = progress.sumOf {
                    when {
                        it?.completed == true -> 1.0
                        it == null || it.durationMs <= 0L -> 0.0
                        else -> (it.positionMs.toDouble() / it.durationMs).coerceIn(0.0, 0.99)
                    }
                }
                // A single started episode with no known duration makes the series percentage
                // null, even though watched and total are still set.
                val unknownOngoing = progress.any {
                    it != null && !it.completed && it.positionMs > 0L && it.durationMs <= 0L
                }
                WatchStatus(
                    phase = WatchPhase.IN_PROGRESS,
                    percent = (100 * sum / progress.size).toInt().coerceIn(1, 99)
                        .takeUnless { unknownOngoing },
                    watched = complete,
                    total = progress.size
                )
            }
        }
    }
}
