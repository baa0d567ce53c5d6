/*
 * Holds four mutable Int tallies, each starting at zero, for added, changed, unchanged and removed
 * items.
 */
package com.brirotix.player

data class CatalogWriteCounts(
    var added: Int = 0,
    var changed: Int = 0,
    var unchanged: Int = 0,
    var removed: Int = 0
)
