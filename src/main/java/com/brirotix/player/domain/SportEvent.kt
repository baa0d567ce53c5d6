package com.brirotix.player.domain

import java.time.Instant

/**
 * A sport event — one entry, many channels.
 */
data class SportEvent(
    val id: String,
    val sport: Sport,
    val title: String,
    val start: Instant,
    /** Null when no end time is known. */
    val stop: Instant?,
    val description: String,
    val channels: List<Entry>,
)
