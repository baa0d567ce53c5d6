/*
 * Minute-of-day window; construction fails unless 0 ≤ from < until ≤ 1440.
 */
package com.brirotix.player.domain

data class KidsWindow(val from: Int, val until: Int) {
    init {
        require(from in 0..1439 && until in 1..1440 && from < until)
    }
}
