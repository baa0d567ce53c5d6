package com.brirotix.player.domain

/** Playback state of a title or series. */
enum class WatchPhase {
    PENDING,
    IN_PROGRESS,
    /**
     * Used for a single title that has been finished.
     */
    COMPLETE,
    /**
     * Used for a series whose every episode is completed.
     */
    UP_TO_DATE
}
