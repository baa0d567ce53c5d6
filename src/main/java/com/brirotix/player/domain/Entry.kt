package com.brirotix.player.domain

/**
 * A fully-described catalogue entry: an item plus everything the details page shows.
 *
 * For a series the entry carries its [episodes]; [hasEpg] tells whether guide data is available.
 *
 * @param detailsLoaded whether the detail-only fields were actually fetched; such a field can
 *  remain absent even after the fetch ran.
 * @param durationMs duration in milliseconds, or null when unknown.
 */
data class Entry(
    val item: CatalogItem,
    val year: Int?,
    val rating: Double?,
    val description: String,
    val episodes: List<Episode> = emptyList(),
    val hasEpg: Boolean = true,
    val image: String? = null,
    val locator: String? = null,
    val providerId: String? = null,
    val epgId: String? = null,
    val durationMs: Long? = null,
    val detailsLoaded: Boolean = false,
    val adult: Boolean = false,
    /** When the provider says the item was added; null when the provider gives none. */
    val addedAt: Long? = null,
    /** When this entry was first seen; 0 when unknown. */
    val firstSeen: Long = 0L,
    val cast: List<CastMember> = emptyList(),
    /** TMDB's id for the title, if known. */
    val tmdbId: Int? = null,
    /** Genre names for the title; empty when unknown. */
    val genres: Set<String> = emptySet(),
) {
    /** Shows only the identifying fields, not the whole record. */
    override fun toString(): String = "Entry(id=${item.id}, kind=${item.kind}, source=${item.sourceId})"
}
