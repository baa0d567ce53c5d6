/*
 * Merges a freshly fetched catalog entry with the stored one. Blank strings, nulls and empty lists
 * in the fresh entry fall back to the stored values. The fresh entry supplies the base in both
 * branches, so any field not named here keeps its fresh value.
 */
package com.brirotix.player.domain

object CatalogMerge {
    fun preserve(
        fresh: Entry,
        old: Entry?,
        now: Long
    ): Entry {
        // With no stored entry, a firstSeen of zero or less is replaced by now.
        if (old == null) return fresh.copy(firstSeen = fresh.firstSeen.takeIf { it > 0 } ?: now)
        // Stored details count as loaded for a series only when the fresh addedAt is null or
        // unchanged, so a series whose addedAt changed is marked as not loaded.
        return fresh.copy(
        firstSeen = old.firstSeen.takeIf { it > 0 } ?: now,
        // Fall back to the old categories when the fresh ones are all unknown and the old ones are not
        item = if (
            fresh.item.categories.all(CategoryNames::missing) &&
            old.item.categories.any { !CategoryNames.missing(it) }
        ) {
            fresh.item.copy(categories = old.item.categories)
        } else {
            fresh.item
        },
        description = fresh.description.ifBlank { old.description },
        image = fresh.image?.ifBlank { null } ?: old.image,
        year = fresh.year ?: old.year,
        rating = fresh.rating ?: old.rating,
        durationMs = fresh.durationMs ?: old.durationMs,
        cast = fresh.cast.ifEmpty { old.cast },
        tmdbId = fresh.tmdbId ?: old.tmdbId,
        genres = fresh.genres.ifEmpty { old.genres },
        episodes = fresh.episodes.ifEmpty { old.episodes },
        detailsLoaded = fresh.detailsLoaded || (
            old.detailsLoaded && (
                fresh.item.kind != MediaKind.SERIES || fresh.addedAt == null || fresh.addedAt == old.addedAt
            )
        )
        )
    }
}
