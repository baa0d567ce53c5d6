/*
 * Picks the TMDB search result that matches a catalog entry, running clean on both the entry title
 * and each result title so tags, a trailing year and resolution suffixes do not block a match.
 */
package com.brirotix.player.domain

import org.json.JSONArray
import org.json.JSONObject

object TmdbMatcher {
    /**
     * Order matters: "Dune (2021) [ES]" becomes "Dune (2021)  " after the tag rule, and only then
     * can the anchored year rule strip it to "Dune".
     */
    fun clean(title: String): String {
        val cleaned = title
            .replace(Regex("\\[(?:es|en|lat|esp|hd|fhd|uhd|4k)\\]", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("\\s*\\((?:19|20)\\d{2}\\)\\s*$"), "")
            .replace(Regex("\\s+(?:720p|1080p|2160p|4k|fhd|uhd)\\s*$", RegexOption.IGNORE_CASE), "")
        return CatalogSearch.normalize(cleaned)
    }

    fun choose(entry: Entry, results: JSONArray): JSONObject? {
        val expected = clean(entry.item.title).takeIf(String::isNotBlank) ?: return null
        val titleField = if (entry.item.kind == MediaKind.SERIES) "name" else "title"
        val originalField = if (entry.item.kind == MediaKind.SERIES) "original_name" else "original_title"
        val dateField = if (entry.item.kind == MediaKind.SERIES) "first_air_date" else "release_date"
        // Series use the name and air-date fields; singleOrNull returns null when zero or several
        // non-adult results match title and year, so an ambiguous search picks nothing.
        return (0 until results.length()).mapNotNull(results::optJSONObject).filter { result ->
            !result.optBoolean("adult") && listOf(result.optString(titleField), result.optString(originalField))
                .any { clean(it) == expected }
            && (entry.year == null || result.optString(dateField).take(4).toIntOrNull() == entry.year)
        }.singleOrNull()
    }
}
