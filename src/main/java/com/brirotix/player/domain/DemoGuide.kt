/*
 * Builds a repeating two-programme demo schedule around the clock's current time, counted from a
 * fixed anchor instant. now and next then pick from such a list using the same clock.
 */
package com.brirotix.player.domain

import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlin.math.floor

class DemoGuide(private val clock: Clock, private val anchor: Instant) {
    fun window(currentTitle: String, nextTitle: String, hasEpg: Boolean): List<DemoProgramme> {
        // With no schedule, now and next on the empty list give null.
        if (!hasEpg) return emptyList()
        // The demo schedule repeats every 150 minutes: a 60-minute programme followed by a 90-minute one.
        val current = floor(Duration.between(anchor, clock.instant()).toMinutes() / 150.0).toLong()
        // Spans 13 slots, giving 26 programmes. At 400 minutes past the anchor, slot 2 yields the
        // range 0..12. Ten minutes before the anchor, floor gives slot -1.
        return (current - 2..current + 10).flatMap { slot ->
            val start = anchor.plusSeconds(60L * (150 * slot))
            listOf(
                DemoProgramme(start, start.plusSeconds(3_600), currentTitle),
                DemoProgramme(start.plusSeconds(3_600), start.plusSeconds(9_000), nextTitle)
            )
        }
    }

    /**
     * Start is inclusive and stop exclusive, so at a boundary the later programme is chosen.
     */
    fun now(programmes: List<DemoProgramme>) = programmes.firstOrNull { clock.instant() >= it.start && clock.instant() < it.stop }

    fun next(programmes: List<DemoProgramme>) = programmes.filter { it.start > clock.instant() }.minByOrNull { it.start }
}
