package com.brirotix.player

import kotlin.Triple

/**
 * Orders triples by their second component, largest first.
 */
class RecentDescendingComparator<T> : Comparator<Triple<T, Long?, Long?>> {
    /**
     * Swapped arguments give descending order; null seconds therefore sort last.
     */
    override fun compare(a: Triple<T, Long?, Long?>, b: Triple<T, Long?, Long?>): Int = compareValues(b.second, a.second)
}
