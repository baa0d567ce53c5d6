/*
 * Returns true exactly once, after foreground and surface readiness have held for delayMs. Losing
 * readiness before that restarts the delay, and reset rearms the gate.
 */
package com.brirotix.player.domain

class IntroGate(private val delayMs: Long = 2_000L) {
    private var readyAt: Long? = null
    private var started = false

    fun update(now: Long, foreground: Boolean, surfaceReady: Boolean): Boolean {
        if (!foreground || !surfaceReady) {
            if (!started) readyAt = null
            return false
        }
        if (started) return false
        // The first ready call records its time as the start of the delay.
        val firstSeen = readyAt ?: now.also { readyAt = it }
        if (now - firstSeen < delayMs) return false
        started = true
        return true
    }

    fun reset() {
        readyAt = null
        started = false
    }
}
