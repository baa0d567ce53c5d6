/*
 * Declares how grouping work is submitted, with the work receiving a () -> Unit callback, and how
 * it is cancelled.
 */
package com.brirotix.player.domain

interface GroupingPersistence {
    fun submit(work: (() -> Unit) -> Unit)

    fun cancel()
}
