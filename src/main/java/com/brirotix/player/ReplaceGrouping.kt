/*
 * Buckets entries under their item's media kind for Grouping operations, reading the source anew
 * on each iteration.
 */
package com.brirotix.player

import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind

import kotlin.collections.Grouping

class ReplaceGrouping(
    private val source: Iterable<Entry>
) : Grouping<Entry, MediaKind> {
    override fun sourceIterator(): Iterator<Entry> = source.iterator()
    override fun keyOf(element: Entry): MediaKind = element.item.kind
}
