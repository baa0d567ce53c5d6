/*
 * Restarts the current session on the Principal engine at the current position, or zero if live,
 * after asking decoder selection to avoid the last decoder.
 */
@file:JvmName("VideoCompatibilityKt")

package com.brirotix.player

fun DemoViewModel.retryCompatibleVideo() {
    val current = session ?: return
    val position = if (current.live) 0L else if (alternative.active) alternative.position else player.currentPosition.coerceAtLeast(0L)
    videoCompatibility.preferAlternative()
    start(current.entry, current.episode, current.live, resumeAt = position, engine = "Principal")
}
