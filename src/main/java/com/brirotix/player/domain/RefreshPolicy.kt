/*
 * Due once the 1–5 day interval passes since the last full refresh or creation, and no attempt was
 * made within the last hour.
 */
package com.brirotix.player.domain

object RefreshPolicy {
    fun isDue(lastFull: Long, created: Long, lastAttempt: Long, days: Int, now: Long): Boolean {
        val base = lastFull.takeIf { it > 0L } ?: created
        return now - base >= days.coerceIn(1, 5) * 86_400_000L &&
            (lastAttempt == 0L || now - lastAttempt > 3_600_000L)
    }
}
