/*
 * Fills in an entry's release year and genre names from TMDB so that catalog filters can use them.
 * It first settles on a TMDB id, taken from the entry, from a cached title match or from a search.
 * When the search result's genre ids can all be named through the cached genre list, that result
 * can serve as the detail record. Otherwise the code uses a cached detail record or fetches one.
 * Cache records carry an "at" timestamp, and the chosen year, genres, id and any keys to store are
 * handed to cache.saveFilterFields.
 */
package com.brirotix.player

import com.brirotix.player.domain.CatalogFilters
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProviderUrls
import com.brirotix.player.domain.TmdbMatcher
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun TmdbService.lookUpFilterMetadata(entry: Entry, language: String): Entry {
    // Channels and entries that TmdbFilterPreparation reports as complete are returned unchanged,
    // with no requests made.
    if (entry.item.kind == MediaKind.CHANNEL || TmdbFilterPreparation.complete(entry)) return entry
    // Without a "tmdb.key" in the vault, the entry is returned as it is.
    val apiKey = vault.get("tmdb.key") ?: return entry
    val type = if (entry.item.kind == MediaKind.SERIES) "tv" else "movie"
    val year = CatalogFilters.year(entry)
    val yearQuery = year?.let { if (type == "tv") "&first_air_date_year=$it" else "&year=$it" }.orEmpty()
    // The title is cleaned and joined with the year before hashing, so the same title and year
    // share one match key. An unknown year is written into the key as the text "null".
    val matchKey = "filter-match-v2|$type|$language|${ProviderUrls.stableId("${TmdbMatcher.clean(entry.item.title)}|$year")}"
    // The cached match is read only when the entry has no tmdbId, and only if it is younger than 7
    // days (604,800,000 ms).
    val cachedMatch = if (entry.tmdbId == null) cache.tmdbRead(matchKey)?.takeIf {
        System.currentTimeMillis() - it.optLong("at") < 7L * 24 * 60 * 60 * 1000
    } else null
    // A cached "missing" marker skips the search again until it expires.
    if (cachedMatch?.optBoolean("missing") == true) return entry
    var hit = cachedMatch
    // optInt gives 0 when "id" is absent, so the check for a value above 0 treats that case as no
    // id.
    var id = entry.tmdbId ?: cachedMatch?.optInt("id")?.takeIf { it > 0 }
    if (id == null) {
        val search = json(
            "search/$type?language=$language&include_adult=false&query=${ProviderUrls.encode(TmdbMatcher.clean(entry.item.title))}$yearQuery",
            apiKey
        )
        val candidate = TmdbMatcher.choose(entry, search.getJSONArray("results"))
        if (candidate == null) {
            // Stores a negative result so that the next calls skip the failed search.
            cache.tmdbWrite(matchKey, JSONObject().put("at", System.currentTimeMillis()).put("missing", true))
            return entry
        }
        val genreIds = candidate.optJSONArray("genre_ids")
        if (genreIds != null && genreIds.length() > 0) {
            // Genre id -> name list, cached per type and language for 30 days
            val genreKey = "filter-genre-names|$type|$language"
            val genreList = cache.tmdbRead(genreKey)?.takeIf {
                System.currentTimeMillis() - it.optLong("at") < 30L * 24 * 60 * 60 * 1000
            } ?: json("genre/$type/list?language=$language", apiKey).let {
                JSONObject().put("at", System.currentTimeMillis())
                    .put("genres", it.optJSONArray("genres") ?: JSONArray())
            }.also { cache.tmdbWrite(genreKey, it) }
            val genreArray = genreList.optJSONArray("genres") ?: JSONArray()
            val genreNames = (0 until genreArray.length()).mapNotNull { index ->
                genreArray.optJSONObject(index)?.let { it.optInt("id") to it.optString("name") }
            }.toMap()
            val names = JSONArray()
            for (i in 0 until genreIds.length()) {
                val name = genreNames[genreIds.optInt(i)]
                if (!name.isNullOrBlank()) names.put(JSONObject().put("name", name))
            }
            // Only use the search result's fields when every genre id could be resolved
            if (names.length() == genreIds.length()) {
                // The year is the first four characters of the date, so "2019-05-03" gives 2019,
                // and a blank date gives null.
                hit = JSONObject().put("at", System.currentTimeMillis())
                    .put("year", candidate.optString(if (type == "tv") "first_air_date" else "release_date").take(4).toIntOrNull())
                    .put("genres", names)
            }
        }
        id = candidate.getInt("id")
    }
    val detailKey = "filter-details|$type|$id|$language"
    // A cached detail with a year from 1800 to 2100 and at least one genre is reused with no age
    // limit. Any other cached detail is reused only within 7 days.
    val cachedDetail = cache.tmdbRead(detailKey)?.takeIf {
        (it.optInt("year") in 1800..2100 && (it.optJSONArray("genres")?.length() ?: 0) > 0) ||
            System.currentTimeMillis() - it.optLong("at") < 7L * 24 * 60 * 60 * 1000
    }
    // The search-derived hit is used only if it has genres, and either the entry already had a
    // year or the hit's year is plausible.
    val detail = cachedDetail ?: hit?.takeIf {
        (year != null || it.optInt("year") in 1800..2100) && (it.optJSONArray("genres")?.length() ?: 0) > 0
    } ?: json("$type/$id?language=$language", apiKey).let {
        JSONObject().put("at", System.currentTimeMillis())
            .put("year", it.optString(if (type == "tv") "first_air_date" else "release_date").take(4).toIntOrNull())
            .put("genres", it.optJSONArray("genres") ?: JSONArray())
    }
    val genres = detail.optJSONArray("genres").let { array ->
        if (array == null) emptySet()
        else (0 until array.length()).mapNotNull { array.optJSONObject(it)?.optString("name")?.takeIf(String::isNotBlank) }.toSet()
    }
    // A match is written only when the id was found by this call's search, meaning there was no
    // tmdbId and no cached match.
    val writeMatch = entry.tmdbId == null && cachedMatch == null
    // The detail key is passed only when the detail was not read from the cache.
    return cache.saveFilterFields(
        entry, year ?: detail.optInt("year").takeIf { it in 1800..2100 }, genres, id,
        detailKey.takeIf { cachedDetail == null }, detail,
        Pair(matchKey, JSONObject(detail.toString()).put("id", id)).takeIf { writeMatch }
    )
}
