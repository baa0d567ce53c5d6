/*
 * Classifies a key hold from timestamps: down starts timing, long fires once after the threshold
 * is reached, and up or cancel ends the hold.
 */
package com.brirotix.player.domain

class RemotePress(private val threshold: Long = 1_000L) {
    private var start: Long? = null
    private var longSent = false

    fun down(now: Long) { if (start == null) { start = now; longSent = false } }

    fun long(now: Long): Boolean {
        val s = start ?: return false
        if (!longSent && now - s >= threshold) longSent = true else return false
        return true
    }

    fun up(now: Long): Boolean {
        val s = start ?: return false
        // With threshold 1000, down at 0 then up at 999 is short, while up at 1000 is not.
        val short = !longSent && now - s < threshold
        start = null
        longSent = false
        return short
    }

    fun cancel() { start = null; longSent = false }
}
