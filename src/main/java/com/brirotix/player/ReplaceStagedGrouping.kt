/*
 * Lets Grouping operations aggregate entries per item media kind, pulling a new iterator from the
 * source every time.
 */
package com.brirotix.player

import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind

import kotlin.collections.Grouping

class ReplaceStagedGrouping(
    private val source: Iterable<Entry>
) : Grouping<Entry, MediaKind> {
    override fun sourceIterator(): Iterator<Entry> = source.iterator()
    override fun keyOf(element: Entry): MediaKind = element.item.kind
}
