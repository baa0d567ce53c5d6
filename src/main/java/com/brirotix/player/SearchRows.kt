/*
 * Searches the catalog snapshot on the default dispatcher, filtered by kind, scope and allowed
 * set.
 */
package com.brirotix.player

import com.brirotix.player.domain.CatalogIndex
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun searchRows(
    query: String,
    snapshot: CatalogIndex,
    kind: MediaKind?,
    scope: String?,
    allowed: Set<String>?,
): List<Entry> = withContext(Dispatchers.Default) {
    // A query of only whitespace returns an empty list without calling search.
    if (query.isBlank()) emptyList()
    else snapshot.search(kind, scope?.takeUnless { it in listOf("All", "Latest", "Favorites", "Recent") }, query, allowed)
}
