/*
 * Caps profiles at six: canCreate(5) is true, canCreate(6) false.
 */
package com.brirotix.player.domain

object ProfileLimits {
    const val MAX = 6

    fun canCreate(count: Int): Boolean = count < MAX
}
