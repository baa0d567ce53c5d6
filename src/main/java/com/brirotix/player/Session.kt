/*
 * Bundles an entry with an optional episode and two flags; progressId prefers the episode id over
 * the entry's item id.
 */
package com.brirotix.player

import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.Episode

internal data class Session(
    val entry: Entry,
    val episode: Episode? = null,
    val live: Boolean = false,
    val preview: Boolean = false
) {
    val progressId: String get() = episode?.id ?: entry.item.id
}
