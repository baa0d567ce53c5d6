package com.brirotix.player.domain

import java.time.Instant

data class Programme(
    val channelId: String,
    val start: Instant,
    val stop: Instant?,
    val title: String,
    val description: String = "",
    /** True cuando la entrada de programación es estimada. */
    val estimated: Boolean = false,
    /** Géneros del programa, como strings libres. */
    val categories: Set<String> = emptySet(),
)
