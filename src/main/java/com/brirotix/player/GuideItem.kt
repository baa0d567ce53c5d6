/*
 * Describes one guide entry and derives its progress and time left from a given instant.
 */
package com.brirotix.player

import java.time.Instant
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

data class GuideItem(
    val start: Instant,
    val stop: Instant?,
    val title: String,
    val description: String = "",
    val estimated: Boolean = false
) {
    fun active(now: Instant) = start <= now && stop != null && now < stop

    /**
     * Returns 0 when stop is missing or not after start; for example, 30 minutes into a 60-minute
     * item gives 0.5, clamped to 0..1.
     */
    fun fraction(now: Instant): Float {
        val end = stop?.takeIf { it > start } ?: return 0f
        return ((now.toEpochMilli() - start.toEpochMilli()).toDouble() /
            (end.toEpochMilli() - start.toEpochMilli()).toDouble()).toFloat().coerceIn(0f, 1f)
    }
    fun remainingMinutes(now: Instant): Long {
        val end = stop ?: return 0
        val seconds = (end.epochSecond - now.epochSecond).coerceAtLeast(0)
        // Rounds up to whole minutes, so 61 seconds left gives 2, and a stop already past gives 0.
        return (seconds + 59) / 60
    }
}
