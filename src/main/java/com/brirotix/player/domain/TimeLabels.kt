package com.brirotix.player.domain

import java.util.Locale

/**
 * Shared time formatting for compact UI labels.
 */
object TimeLabels {
    // Remaining time rounded up to whole minutes, formatted as H:MM.
    fun remaining(ms: Long): String {
        // Rounds up to whole minutes, so 61_000 ms shows "0:02" and negatives show "0:00".
        val totalSeconds = (ms.coerceAtLeast(0) + 59_999) / 60_000
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60)
    }
}
