/*
 * Builds, on the default dispatcher, a map from each medium's group key to the suggested child
 * categories found among that medium's non-adult rows.
 */
package com.brirotix.player

import com.brirotix.player.domain.CatalogIndex
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProfileRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun childSourceGroups(source: String, rows: List<Entry>) = withContext(Dispatchers.Default) {
    // A medium with no matching rows still gets a key, mapped to an empty set.
    MediaKind.entries.associate { medium ->
        ProfileRules.groupKey(source, medium) to rows.asSequence()
            .filter { it.item.kind == medium && !CatalogIndex.isAdult(it) }
            .flatMap { it.item.categories.asSequence() }
            .filter(ProfileRules::suggestedChildCategory)
            .toSet()
    }
}
