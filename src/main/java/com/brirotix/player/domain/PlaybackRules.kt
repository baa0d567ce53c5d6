/*
 * Clamps raw player positions into progress records, derives the resume point, and finds the
 * following episode by season then number.
 */
package com.brirotix.player.domain

object PlaybackRules {
    fun progress(position: Long, duration: Long, ended: Boolean = false): PlaybackProgress {
        val safeDuration = if (duration > 0) duration else 0L
        // With an unknown duration the position is only floored at zero; with 100000 ms, 120000
        // clamps to 100000.
        val safePosition = position.coerceIn(0, if (safeDuration > 0) safeDuration else position.coerceAtLeast(0))
        // Playback counts as done at 95%, so 95000 of 100000 is completed and resumes from 0.
        return PlaybackProgress(safePosition, safeDuration, ended || (safeDuration > 0 && safePosition >= safeDuration * 0.95))
    }
    fun resume(progress: PlaybackProgress?) = progress?.takeIf { !it.completed && it.positionMs > 0 }?.positionMs ?: 0L
    fun next(episodes: List<EpisodeRef>, currentId: String): EpisodeRef? {
        val ordered = episodes.sortedWith(compareBy<EpisodeRef>({ it.season }, { it.number }))
        val index = ordered.indexOfFirst { it.id == currentId }
        return if (index < 0) null else ordered.getOrNull(index + 1)
    }
}
