/*
 * Decides whether a KidsPlan allows playback at an instant and, if not, when it may next start.
 * Today's normalised rule and quota are checked first; otherwise the following days are scanned
 * for a usable start.
 */
package com.brirotix.player.domain

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.min

/** Evalúa si se puede reproducir AHORA y para cuándo se planifica. */
object KidsTimes {
    fun evaluate(plan: KidsPlan, now: Instant, zone: ZoneId, usedMs: Long): KidsAccess {
        if (!plan.enabled) return KidsAccess(true)
        val zdt = now.atZone(zone)
        val today = zdt.toLocalDate()

        // HOURS mode forces the rule's from–until window and drops any limit; other modes open the
        // whole day and keep the limit, defaulting to 240 minutes.
        fun effective(d: Int): DayRule = (plan.days[d] ?: DayRule()).let { r ->
            // Modo por horas → la regla manda (ventana explícita, sin límite); por límite
            // diario → ventana completa, solo cuenta el tiempo
            if (plan.mode == KidsLimitMode.HOURS) r.copy(window = true, limitMinutes = null)
            else r.copy(window = false, limitMinutes = r.limitMinutes ?: 240)
        }

        fun at(zone: ZoneId, d: LocalDate, minute: Int): Instant {
            val startObj = d.atStartOfDay(zone)
                .withHour(0).withMinute(0)
            // Minute 1440 marks the end of the day, so it maps to the next day's start; minute 90
            // gives 01:30 on d.
            return (if (minute == 24 * 60) d.plusDays(1).atStartOfDay(zone)
            else d.atTime(minute / 60, minute % 60).atZone(zone)).toInstant()
        }

        val rToday = effective(zdt.dayOfWeek.value)
        val from = at(zone, today, if (rToday.window) rToday.from else 0)
        val until = at(zone, today, if (rToday.window) rToday.until else 24 * 60)
        // Remaining quota in milliseconds: a 60-minute limit with 20 minutes used gives 3,600,000
        // − 1,200,000 = 2,400,000, negative usage counts as zero, and no limit gives
        // Long.MAX_VALUE.
        val remaining = rToday.limitMinutes?.let { it * 60_000L - usedMs.coerceAtLeast(0L) } ?: Long.MAX_VALUE
        if (rToday.enabled && now >= from && now < until && remaining > 0) {
            // The allowance is the smaller of the time left in the window and the remaining quota.
            return KidsAccess(true, "", null, min(Duration.between(now, until).toMillis(), remaining),
                null, remaining)
        }

        // Día no apto ahora → calcula el siguiente inicio válido en la semana
        val nextStart = (0..7).asSequence()
            .map { today.plusDays(it.toLong()) }
            .mapNotNull { d ->
                val r = effective(d.dayOfWeek.value)
                // Disabled or zero-limit days never qualify, and today is also skipped once its
                // quota is spent.
                if (!r.enabled || r.limitMinutes == 0) return@mapNotNull null
                if (d == today && remaining <= 0) return@mapNotNull null
                val s = at(zone, d, if (r.window) r.from else 0)
                val e = at(zone, d, if (r.window) r.until else 24 * 60)
                // Today counts only if its start is still ahead; the 0..7 range spans eight days,
                // and with no match the start is null.
                if (s > now || (d != today && now < e)) s else null
            }.firstOrNull()
        val reason = if (remaining <= 0) "quota" else "schedule"
        return KidsAccess(false, reason, nextStart, 0)
    }
}
