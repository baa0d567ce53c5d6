/*
 * Keys entries by item media kind for Grouping operations like fold or eachCount, re-iterating the
 * source on every call.
 */
package com.brirotix.player

import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind

import kotlin.collections.Grouping

class PublishDownloadedGrouping(
    private val source: Iterable<Entry>
) : Grouping<Entry, MediaKind> {
    override fun sourceIterator(): Iterator<Entry> = source.iterator()
    override fun keyOf(element: Entry): MediaKind = element.item.kind
}
