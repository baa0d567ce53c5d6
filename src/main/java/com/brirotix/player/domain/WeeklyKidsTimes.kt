/*
 * Decides whether a kids profile may play right now under a weekly plan whose days are keyed by
 * ISO day-of-week numbers. The decision combines per-day minute quotas, time windows and an
 * optional active grant. evaluate returns either permission with a duration and an end instant, or
 * a denial with a reason and the next start instant. at turns a minute of the day into an instant
 * in the given zone, and every window and midnight boundary goes through it.
 */
package com.brirotix.player.domain

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object WeeklyKidsTimes {
    /** Minute 24 * 60 stands for the start of the following day. */
    fun at(date: LocalDate, minute: Int, zone: ZoneId): Instant =
        (if (minute == 24 * 60) date.plusDays(1L).atStartOfDay(zone)
        else date.atTime(minute / 60, minute % 60).atZone(zone)).toInstant()
    fun evaluate(week: KidsWeek, now: Instant, zone: ZoneId, usedMs: Long, grant: KidsGrant? = null): KidsAccess {
        if (!week.enabled) return KidsAccess(true)
        if (!week.valid()) return KidsAccess(false, "invalid")
        val local = now.atZone(zone)
        val date = local.toLocalDate()
        val rule = week.days.getValue(local.dayOfWeek.value)
        val effective = grant?.takeIf { it.active(now, zone) }
        val dayEnd = at(date, 24 * 60, zone)
        if (effective?.freeToday == true) return KidsAccess(true, "", null, Duration.between(now, dayEnd).toMillis(), dayEnd)
        // Example: a 60-minute quota plus 15 minutes of extra time, with 50 minutes used, leaves
        // 1,500,000 ms. A day without a quota gets Long.MAX_VALUE.
        val budget = if (rule.usesQuota) (rule.minutes * 60_000L + (effective?.extraMs ?: 0L) - usedMs.coerceAtLeast(0L)).coerceAtLeast(0L) else Long.MAX_VALUE
        val grantedOutside = effective?.outsideUntil?.takeIf { it > now.toEpochMilli() }?.let { minOf(Instant.ofEpochMilli(it), dayEnd) }
        val current = if (rule.usesWindows) rule.windows.firstOrNull { now >= at(date, it.from, zone) && now < at(date, it.until, zone) } else null
        // With windows, access lasts until the later of the current window's end and the grant's
        // outside time, which is capped at midnight. If neither exists, the result is null and
        // access is denied.
        val freeUntil = if (!rule.usesWindows) dayEnd else listOfNotNull(current?.let { at(date, it.until, zone) },
            grantedOutside).maxOrNull()
        if (budget > 0L && freeUntil != null) return KidsAccess(true, "", null, minOf(budget, Duration.between(now, freeUntil).toMillis()), freeUntil, budget)
        // Searches from today through the same weekday next week for the earliest start after now.
        // It skips zero-minute quota days, and skips today when its quota is spent. The result is
        // null when nothing is found.
        val next = (0..7).asSequence().flatMap { offset ->
            val day = date.plusDays(offset.toLong())
            val ruleDay = week.days.getValue(day.dayOfWeek.value)
            if (ruleDay.usesQuota && (ruleDay.minutes == 0 || (offset == 0 && budget <= 0L))) emptySequence()
            else if (ruleDay.usesWindows) ruleDay.windows.sortedBy { it.from }.asSequence().map { at(day, it.from, zone) }
            else sequenceOf(at(day, 0, zone))
        }.firstOrNull { it > now }
        // An exhausted budget reports quota even if the schedule would also block access.
        return KidsAccess(false, if (budget <= 0L) "quota" else "schedule", next, 0L, dailyRemainingMs = budget)
    }
}
