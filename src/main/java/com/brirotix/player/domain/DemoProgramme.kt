package com.brirotix.player.domain

import java.time.Duration
import java.time.Instant

/**
 * One demo programme, with its progress and remaining time measured from a given instant.
 */
data class DemoProgramme(val start: Instant, val stop: Instant, val title: String) {
    fun fraction(now: Instant) = (Duration.between(start, now).toMillis().toDouble() /
            Duration.between(start, stop).toMillis()).toFloat().coerceIn(0f, 1f)

    /**
     * Rounds up partial minutes: 61 seconds left gives 2, and any time past stop gives 0.
     */
    fun remainingMinutes(now: Instant) = Duration.between(now, stop).seconds.coerceAtLeast(0L).let {
        (it + 59) / 60
    }
}
