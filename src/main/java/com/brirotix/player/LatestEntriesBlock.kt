/*
 * Returns the index's newest entries of one kind, capped by the latest-limit setting; a
 * non-numeric value falls back to 100.
 */
package com.brirotix.player

import com.brirotix.player.domain.CatalogIndex
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind

internal fun DemoViewModel.latestEntriesBlock(index: CatalogIndex, kind: MediaKind): List<Entry> {
    val limit = setting("latest-limit", "100").toIntOrNull() ?: 100
    return index.latest(kind, limit)
}
