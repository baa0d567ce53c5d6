/*
 * Each begin opens a new load token and clears state. error records attempts 1 to 3 only for the
 * current token, and completed clears them only for the matching task id.
 */
package com.brirotix.player.domain

/** Tracks the retry attempt of the current load token. */
class RetryNotice {
    var token: Long = 0
        private set
    var count: Int = 0
        private set
    private var task: Long? = null

    fun begin(): Long {
        token += 1
        ready()
        return token
    }

    fun error(owner: Long, id: Long, attempt: Int): Boolean =
        owner == token && attempt in 1..3 && run {
            task = id
            count = attempt
            true
        }

    fun completed(id: Long): Boolean = task?.let {
        if (it != id) return false
        ready()
        return true
    } ?: false

    fun ready() { count = 0; task = null }
}
