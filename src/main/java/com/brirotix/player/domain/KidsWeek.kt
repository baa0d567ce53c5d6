/*
 * Holds a week of KidsDay settings keyed 1 to 7 with warning minutes, checks that the week is
 * complete and consistent, copies one day's settings onto others, and builds a week from a
 * KidsPlan.
 */
package com.brirotix.player.domain

/** Cuándo, cuánto y con qué avisos puede usar el peque cada día de la
 * semana. 1=Lunes … 7=Domingo. */
data class KidsWeek(
    val enabled: Boolean = true,
    val days: Map<Int, KidsDay> = (1..7).associateWith {
        KidsDay()
    },
    val warnings: Set<Int> = setOf(15, 5, 1),
) {
    fun valid(): Boolean {
        // Valid only with exactly keys 1..7, no day reporting a problem, and warnings drawn from
        // 30, 15, 10, 5 and 1; an empty warning set passes.
        if (days.keys != (1..7).toSet()) return false
        if (days.values.any { d ->
                d.problem() != null
            }
        ) return false
        if (warnings.any { it !in setOf(30, 15, 10, 5, 1) }) return false
        return true
    }

    fun copyDay(from: Int, to: Set<Int>): KidsWeek =
        copy(days = days + to.filter { it in 1..7 && it != from }
            .associateWith { days.getValue(from) })

    companion object {
        /** Convierte el plan antiguo (ventana por día) al formato nuevo. */
        fun migrate(old: KidsPlan): KidsWeek {
            val days = (1..7).associateWith { d ->
                val r = old.days[d] ?: DayRule()
                // Disabled days become DAILY with limit 0; HOURS days keep one window with a limit
                // defaulting to 180, and other days a limit defaulting to 240.
                if (!r.enabled) KidsDay(KidsDayMode.DAILY, 0)
                else if (old.mode == KidsLimitMode.HOURS)
                    KidsDay(
                        KidsDayMode.WINDOWS,
                        r.limitMinutes ?: 180,
                        listOf(KidsWindow(r.from, r.until)),
                    )
                else KidsDay(
                    KidsDayMode.DAILY,
                    r.limitMinutes ?: 240,
                    listOf(KidsWindow(r.from, r.until)),
                )
            }
            // Warnings keep their default of 15, 5 and 1.
            return KidsWeek(enabled = old.enabled, days = days)
        }
    }
}
