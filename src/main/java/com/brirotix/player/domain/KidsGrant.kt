/*
 * Extra time granted for one ISO local date, capped at 24 hours. active is true only when now
 * falls on that date in the given zone.
 */
package com.brirotix.player.domain

import java.time.Instant
import java.time.ZoneId

data class KidsGrant(
    val date: String,
    val extraMs: Long = 0L,
    val outsideUntil: Long = 0L,
    val freeToday: Boolean = false,
) {
    init {
        require(extraMs in 0..24 * 3_600_000L)
    }

    fun active(now: Instant, zone: ZoneId): Boolean = date == now.atZone(zone).toLocalDate().toString()
}
