/*
 * Bundles the catalog rows with the completed media kinds, warnings, write counts and two Long
 * timings, compared by value.
 */
package com.brirotix.player

import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind

data class PublishedCatalog(
    val rows: List<Entry>,
    val completed: Set<MediaKind>,
    val warnings: List<String>,
    val counts: CatalogWriteCounts,
    val saveMs: Long,
    val snapshotMs: Long
)
