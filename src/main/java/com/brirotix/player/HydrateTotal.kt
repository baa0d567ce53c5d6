/*
 * Adds two Longs for use as an accumulator; overflow wraps silently.
 */
package com.brirotix.player

private object HydrateTotal : (Long, Long) -> Long {
    override fun invoke(value: Long, acc: Long): Long = value + acc
}
