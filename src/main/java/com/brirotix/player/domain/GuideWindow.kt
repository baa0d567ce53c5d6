/*
 * Aligns a two-hour guide window to quarter hours, in epoch seconds, and tests whether a programme
 * is still running.
 */
package com.brirotix.player.domain

import java.time.Instant

object GuideWindow {
    const val SPAN = 7_200L
    const val STEP = 900L

    /**
     * floorDiv rounds down even for negative values; 1000 becomes 900.
     */
    fun quarter(now: Instant) = Math.floorDiv(now.epochSecond, STEP) * STEP

    fun alive(p: Programme, now: Instant): Boolean {
        // Without a stop time, a programme is assumed to last 30 minutes.
        return (p.stop ?: p.start.plusSeconds(1_800L)).isAfter(now)
    }

    /**
     * The start moves only when the target lies wholly outside the window and never goes before
     * now's quarter; for example, base 0 and a target at 7200 give quarter(900), which is 900.
     */
    fun start(current: Long, target: Programme, now: Instant): Long {
        val floor = quarter(now)
        val base = current.coerceAtLeast(floor)
        return when {
            target.start.epochSecond >= base + SPAN ->
                quarter(target.start.minusSeconds(SPAN - STEP)).coerceAtLeast(floor)
            (target.stop ?: target.start.plusSeconds(1_800L)).epochSecond <= base -> quarter(target.start).coerceAtLeast(floor)
            else -> base
        }
    }
}
