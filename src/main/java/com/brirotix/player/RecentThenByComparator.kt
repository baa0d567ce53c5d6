package com.brirotix.player

import kotlin.Triple

/**
 * Applies the given comparator first and breaks ties by the third component, ascending.
 */
class RecentThenByComparator<T>(
    private val comparator: Comparator<Triple<T, Long?, Long?>>
) : Comparator<Triple<T, Long?, Long?>> {
    override fun compare(a: Triple<T, Long?, Long?>, b: Triple<T, Long?, Long?>): Int {
        val previousCompare = comparator.compare(a, b)
        // compareValues treats null as smallest, so tied triples with a null third come first.
        return if (previousCompare != 0) previousCompare else compareValues(a.third, b.third)
    }
}
