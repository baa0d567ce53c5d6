package com.brirotix.player.domain

object AvatarChoice {

    /**
     * Returns the stored avatar index, or [GENERIC] when it is missing, outside 0..29,
     * or [chosen] is false. For a principal profile with no recorded choice, a stored
     * zero also counts as [GENERIC].
     */
    fun restore(stored: Int?, principal: Boolean, chosen: Boolean?): Int =
        if (chosen == false || stored == null || stored !in 0..29) {
            GENERIC
        } else when {
            !principal -> stored
            // Principal profiles only: restore(0, true, null) returns GENERIC, but restore(0,
            // false, null) returns 0.
            chosen == null && stored == 0 -> GENERIC
            else -> stored
        }

    /**
     * Lies outside 0..29, so never a valid index.
     */
    const val GENERIC = -1
}
