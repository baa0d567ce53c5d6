/*
 * Result of an access check, with a reason, instants and remaining times that default to
 * Long.MAX_VALUE.
 */
package com.brirotix.player.domain

import java.time.Instant

data class KidsAccess(
    val allowed: Boolean,
    val reason: String = "",
    val next: Instant? = null,
    val remainingMs: Long = Long.MAX_VALUE,
    val until: Instant? = null,
    val dailyRemainingMs: Long = Long.MAX_VALUE,
)
