package com.brirotix.player.domain

import kotlin.math.abs

class KidsClockGuard(
    var latestWall: Long = 0L,
    var elapsed: Long = 0L,
    var zone: String = "",
    var suspect: Boolean = false,
    var boot: Int = -1,
) {
    // Flags the wall clock as suspect when it moves back, drifts from the monotonic clock by more than two minutes, or the zone changes.
    fun observe(wall: Long, mono: Long, zoneId: String, bootCount: Int = -1) {
        // A zero latestWall means nothing was recorded yet, so the first call only stores the
        // values.
        if (latestWall > 0L) {
            val backwards = wall < latestWall - 120_000L
            val sameBoot = boot < 0 || bootCount < 0 || boot == bootCount
            // Drift is compared only within one boot and when mono did not go back.
            val continuous = sameBoot && elapsed > 0L && mono >= elapsed
            val jump = continuous &&
                abs(wall - latestWall - (mono - elapsed)) > 120_000L
            val changedZone = zone.isNotBlank() && zone != zoneId
            if (backwards || jump || changedZone) suspect = true
        }
        // While suspect, latestWall never moves back. For example, 10:00 followed by 9:00 keeps
        // 10:00.
        latestWall = if (suspect) maxOf(latestWall, wall) else wall
        elapsed = mono
        zone = zoneId
        boot = bootCount
    }

    /**
     * Only confirm clears suspect and takes the given values as the new baseline.
     */
    fun confirm(wall: Long, mono: Long, zoneId: String) {
        latestWall = wall
        elapsed = mono
        zone = zoneId
        suspect = false
    }
}
