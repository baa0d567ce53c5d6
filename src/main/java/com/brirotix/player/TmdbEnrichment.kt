/*
 * Fills missing metadata on a catalog entry from TMDB. Lookups are throttled per entry, language
 * and cast flag. A TMDB id is found by title search when the entry has none, then details, the
 * image base URL (fetched once) and optionally the cast are read. Cast is replaced when requested,
 * but other fields are taken from TMDB only where the entry's value is missing, blank or not
 * positive. The merged entry goes to the service cache with remember set to the inverse of
 * background.
 */
package com.brirotix.player

import com.brirotix.player.domain.CastMember
import com.brirotix.player.domain.CatalogFilters
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProviderUrls
import com.brirotix.player.domain.TmdbMatcher

private class TmdbEnrichment(
    private val service: TmdbService,
    private val entry: Entry,
    private val includeCast: Boolean,
    private val language: String,
    private val background: Boolean
) {
    suspend fun enrich(): Entry {
        if (entry.item.kind == MediaKind.CHANNEL ||
            (!includeCast && !CatalogFilters.needsMetadata(entry))
        ) {
            return entry
        }
        // With no stored key nothing is fetched and no attempt is recorded.
        val token = service.vault.get("tmdb.key") ?: return entry
        // Language and includeCast are part of the key, so a cast request after a plain lookup of
        // the same item is not throttled.
        val key = listOf(
            entry.item.sourceId,
            entry.item.kind,
            entry.item.id,
            language,
            includeCast
        ).joinToString("|")
        // Skip lookups that were already attempted within the last day.
        val last = service.attempted[key]
        val now = System.currentTimeMillis()
        if (last != null && last > now - 86_400_000) return entry
        // The attempt is recorded before any network call, so a failed search or request still
        // blocks retries for the day.
        service.attempted[key] = now
        // Keep the attempt cache bounded by evicting the oldest attempt.
        if (service.attempted.size > 256) {
            // The two-argument remove deletes the oldest entry only if it still holds that same
            // timestamp.
            service.attempted.entries
                .minByOrNull { it.value }
                ?.let { service.attempted.remove(it.key, it.value) }
        }
        val type = if (entry.item.kind == MediaKind.SERIES) "tv" else "movie"
        // For example, a series from 1999 yields "&first_air_date_year=1999", and an entry without
        // a year adds nothing.
        val year = entry.year?.let {
            if (type == "tv") "&first_air_date_year=$it" else "&year=$it"
        }.orEmpty()
        val id = entry.tmdbId ?: run {
            val results = service.json(
                "search/$type?language=$language&include_adult=false" +
                    "&query=" + ProviderUrls.encode(TmdbMatcher.clean(entry.item.title)) + year,
                token
            ).getJSONArray("results")
            // When no result is chosen the entry comes back unchanged, and the recorded attempt
            // stays.
            TmdbMatcher.choose(entry, results)?.getInt("id") ?: return entry
        }
        val details = service.json("$type/$id?language=$language", token)
        if (service.imageBase == null) {
            service.imageBase = service.json("configuration", token)
                .getJSONObject("images").getString("secure_base_url")
        }
        val poster = details.optString("poster_path")
            .takeIf { it.startsWith("/") && !it.startsWith("//") }
        val image = entry.image?.takeIf(String::isNotBlank) ?: poster?.let {
            // Trimming the base's trailing slash leaves exactly one slash before the size segment.
            service.imageBase!!.trimEnd('/') + "/w342" + it
        }
        val cast = if (!includeCast) entry.cast else {
            val endpoint = if (type == "tv") "aggregate_credits" else "credits"
            val array = service.json("$type/$id/$endpoint?language=$language", token)
                .optJSONArray("cast")
            if (array == null) entry.cast else buildList {
                // At most the first 30 credits are read; non-objects and blank names are skipped,
                // so fewer may be kept.
                for (index in 0 until minOf(array.length(), 30)) {
                    val item = array.optJSONObject(index) ?: continue
                    val actor = item.optString("name")
                    if (actor.isBlank()) continue
                    val profile = item.optString("profile_path")
                        .takeIf { it.startsWith("/") && !it.startsWith("//") }
                    add(
                        CastMember(
                            name = actor,
                            role = item.optString("character").ifBlank {
                                // Aggregate credits keep the character under roles, so the first
                                // role is used when character is blank.
                                item.optJSONArray("roles")?.optJSONObject(0)
                                    ?.optString("character").orEmpty()
                            },
                            image = profile?.let {
                                service.imageBase!!.trimEnd('/') + "/w185" + it
                            },
                            personId = item.optInt("id").takeIf { it > 0 }
                        )
                    )
                }
            }
        }
        val result = entry.copy(
            year = entry.year ?: details.optString(
                if (type == "tv") "first_air_date" else "release_date"
            ).take(4).toIntOrNull(),
            rating = entry.rating?.takeIf { it > 0.0 }
                ?: details.optDouble("vote_average").takeIf { it.isFinite() && it > 0.0 },
            description = entry.description.ifBlank { details.optString("overview") },
            image = image,
            cast = cast,
            tmdbId = id,
            genres = entry.genres.ifEmpty {
                // Names are collected into a set, so duplicates collapse, and a missing array
                // gives an empty set.
                details.optJSONArray("genres")?.let { array ->
                    buildList {
                        for (index in 0 until array.length()) {
                            array.optJSONObject(index)?.optString("name")
                                ?.takeIf(String::isNotBlank)?.let(::add)
                        }
                    }.toSet()
                }.orEmpty()
            }
        )
        service.cache.update(result, remember = !background)
        return result
    }
}
