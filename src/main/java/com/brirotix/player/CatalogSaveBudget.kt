/*
 * Calls check on every checkpoint and, once a slice (12 ms by default) has passed, rests, checks
 * again and starts a new slice.
 */
package com.brirotix.player

class CatalogSaveBudget(private val check: () -> Unit, private val clock: () -> Long = System::nanoTime, private val rest: () -> Unit = { Thread.sleep(2) }, private val sliceNanos: Long = 12_000_000) {
    private var slice = clock()
    fun checkpoint() {
        check()
        if (clock() - slice >= sliceNanos) { rest(); check(); slice = clock() }
    }
}
