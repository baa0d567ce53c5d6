/*
 * Swallows center events left over from a press held at creation, until that press is released or
 * a fresh press arrives at or after openedAt; true means consumed.
 */
package com.brirotix.player.domain

class OpeningPressGate(held: Boolean, private val openedAt: Long) {

    private var waiting = held

    fun consume(center: Boolean, down: Boolean, repeat: Int, downTime: Long): Boolean {
        if (!center || !waiting) return false
        if (down && repeat == 0 && downTime >= openedAt) {
            waiting = false
            return false
        }
        if (!down) waiting = false
        return true
    }
}
