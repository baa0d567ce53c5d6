package com.brirotix.player.domain

/** Watching state of a title or series. */
data class WatchStatus(
    val phase: WatchPhase,
    val percent: Int? = null,
    val watched: Int = 0,
    val total: Int = 0
)
