/*
 * Loads a person's details by trying, in order, an in-memory map, a stored entry newer than one
 * week, and then network requests. When the biography in the requested language is blank, it picks
 * a translation from the same base language. If allowOther is set, it falls back to English and
 * then to any translation with a biography. The result is written back to both caches under the
 * same token.
 */
package com.brirotix.player

import com.brirotix.player.TmdbService.Person
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun TmdbService.loadPerson(id: Int, language: String, allowOther: Boolean): Person {
    require(id > 0)
    val key = vault.get("tmdb.key") ?: error("TMDB no está activo.")
    // The token combines all three arguments, so a different language or fallback rule yields a
    // separate cache entry.
    val token = "$id|$language|$allowOther"
    synchronized(people) { people[token] }?.let { return it }
    // Stored entries stay valid for one week.
    cache.tmdbRead("person|$token")?.takeIf { it.optLong("at") > System.currentTimeMillis() - 604_800_000L }?.let {
        return Person(id, it.optString("name"), it.optString("biography"), it.optString("birthday"), it.optString("place"), it.optString("image").takeIf { image -> image.startsWith("https://") }, it.optString("language"))
    }
    val data = json("person/$id?language=$language", key)
    // optString returns the text "null" for a JSON null, so that text counts as no biography.
    var biography = data.optString("biography").takeIf { it != "null" }.orEmpty()
    var biographyLanguage = language
    if (biography.isBlank()) {
        val translations = json("person/$id/translations", key).optJSONArray("translations") ?: JSONArray()
        val all = List(translations.length()) { translations.optJSONObject(it) }.filter { it?.optJSONObject("data")?.optString("biography").orEmpty().isNotBlank() }
        // Only the language part is compared, so "pt-BR" takes the first "pt" translation whatever
        // its region.
        val translation = all.firstOrNull { it?.optString("iso_639_1") == language.substringBefore('-') }
            ?: if (allowOther) all.firstOrNull { it?.optString("iso_639_1") == "en" } ?: all.firstOrNull() else null
        translation?.let {
            biography = it.getJSONObject("data").getString("biography")
            // Builds a tag such as "pt-BR" from the translation's codes, or just "pt" when the
            // region is blank.
            biographyLanguage = "${it.optString("iso_639_1")}${it.optString("iso_3166_1").takeIf(String::isNotBlank)?.let { region -> "-$region" }.orEmpty()}"
        }
    }
    // The image base URL is requested once and then reused through imageBase.
    val base = imageBase ?: json("configuration", key).getJSONObject("images").getString("secure_base_url").also { imageBase = it }
    // Only paths starting with a single slash produce an image URL.
    val path = data.optString("profile_path").takeIf { it.startsWith("/") && !it.startsWith("//") }
    return Person(id, data.optString("name"), biography, data.optString("birthday").takeIf { it != "null" }.orEmpty(), data.optString("place_of_birth").takeIf { it != "null" }.orEmpty(), path?.let { base.trimEnd('/') + "/w342" + it }, biographyLanguage).also {
        // Stores the fetch time that the one-week freshness check reads on later calls.
        cache.tmdbWrite("person|$token", JSONObject().put("at", System.currentTimeMillis()).put("name", it.name).put("biography", it.biography).put("birthday", it.birthday).put("place", it.birthplace).put("image", it.image).put("language", it.biographyLanguage))
        synchronized(people) { people[token] = it }
    }
}
