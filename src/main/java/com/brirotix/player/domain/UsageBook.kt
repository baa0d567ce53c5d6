/*
 * Tracks playback time in two maps: per-media-kind totals counted from the time in since, and
 * per-local-day totals keyed by ISO date strings. record adds each session to both maps, splitting
 * it at local midnights so each day gets only its own share. today reads one day's entry back.
 * resetStatistics moves since and clears the kind totals, but leaves the day map untouched.
 */
package com.brirotix.player.domain

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class UsageBook(
    var since: Long,
    val totals: MutableMap<MediaKind, Long> = linkedMapOf(),
    val days: MutableMap<String, Long> = linkedMapOf()
) {
    fun record(kind: MediaKind, start: Instant, elapsedMs: Long, zone: ZoneId) {
        if (elapsedMs <= 0L) return
        totals[kind] = (totals[kind] ?: 0L) + elapsedMs
        var at = start
        var left = elapsedMs
        while (left > 0L) {
            val day = at.atZone(zone).toLocalDate()
            val midnight = day.plusDays(1L).atStartOfDay(zone).toInstant()
            // The piece is capped at the time left before the next local midnight, and is at least
            // 1 ms so the loop always advances; a 20-minute session starting at 23:50 adds 10
            // minutes to that day and 10 minutes to the next.
            val part = minOf(left, Duration.between(at, midnight).toMillis().coerceAtLeast(1L))
            val key = day.toString()
            days[key] = (days[key] ?: 0L) + part
            left -= part
            at = at.plusMillis(part)
        }
        // ISO date strings sort in date order, so this keeps only the newest 35 days.
        days.keys.sortedDescending().drop(35).forEach(days::remove)
    }

    fun resetStatistics(now: Long) {
        since = now
        totals.clear()
    }

    fun today(now: Instant, zone: ZoneId): Long =
        days[now.atZone(zone).toLocalDate().toString()] ?: 0L
}
