package com.brirotix.player

/**
 * Sums two Longs as a fold accumulator; overflow wraps without error.
 */
private object ReplaceTotal : (Long, Long) -> Long {
    override fun invoke(value: Long, acc: Long): Long = value + acc
}
