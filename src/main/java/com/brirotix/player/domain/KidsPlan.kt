/*
 * Per-day rules; unless given, mode is DAILY only when no day uses a window and some day sets a
 * limit.
 */
package com.brirotix.player.domain

data class KidsPlan(
    val enabled: Boolean = false,
    val days: Map<Int, DayRule> = emptyMap(),
    val mode: KidsLimitMode = if (
        days.values.any { it.window }
    ) KidsLimitMode.HOURS else if (
        days.values.any { it.limitMinutes != null }
    ) KidsLimitMode.DAILY else KidsLimitMode.HOURS,
)
