/*
 * Holds one day's settings in minutes of the day: a from–until range, two flags and an optional
 * limit.
 */
package com.brirotix.player.domain

data class DayRule(
    val enabled: Boolean = true,
    val window: Boolean = false,
    val from: Int = 0,
    val until: Int = 24 * 60,
    val limitMinutes: Int? = null
) {
    /**
     * Throws unless 0 ≤ from < until ≤ 1440 and any limit lies within 0..1440.
     */
    init {
        require(
            from in 0 until 24 * 60 &&
                until in 1..24 * 60 &&
                from < until &&
                (limitMinutes == null || limitMinutes in 0..24 * 60)
        )
    }
}
