/*
 * Counts how often each category appears across all rows; a category repeated within one entry
 * counts twice.
 */
package com.brirotix.player

import com.brirotix.player.domain.Entry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun performSearchCounts(rows: List<Entry>) = withContext(Dispatchers.Default) {
    rows.flatMap { entry -> entry.item.categories }.groupingBy { it }.eachCount()
}
