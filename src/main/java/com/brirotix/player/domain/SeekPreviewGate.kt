/*
 * request bumps a generation and stores its ticket as latest, while clear bumps it and drops
 * latest, so any earlier ticket then fails accepts.
 */
package com.brirotix.player.domain

import kotlin.math.abs

/** Matches seek preview results to the most recent request. */
class SeekPreviewGate {
    data class Ticket(val generation: Long, val position: Long)

    private var generation = 0L
    var latest: Ticket? = null
        private set

    fun request(position: Long): Ticket {
        generation++
        return Ticket(generation, position.coerceAtLeast(0L)).also { latest = it }
    }

    fun clear() { generation++; latest = null }

    /**
     * A result is kept only within 2000 of the requested position; for example, request(10000)
     * accepts 12000 but not 12001.
     */
    fun accepts(ticket: Ticket, actualPosition: Long): Boolean =
        latest == ticket && abs(ticket.position - actualPosition) <= 2_000L

    companion object {
        fun supported(kind: MediaKind, enabled: Boolean, seekable: Boolean, localSource: Boolean) =
            kind != MediaKind.CHANNEL && enabled && seekable && !localSource
    }
}
