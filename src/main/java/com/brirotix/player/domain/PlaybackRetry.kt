/*
 * Allows only attempts 1–3 on well-formed responses with no status, 408, 425, 429, or 500+.
 */
package com.brirotix.player.domain

object PlaybackRetry {
    fun allowed(attempt: Int, status: Int? = null, malformed: Boolean = false) =
        attempt in 1..3 && !malformed && (status == null || status in listOf(408, 425, 429) || status >= 500)
}
