/*
 * Fills an entry's cast from TMDB credits. It uses the stored TMDB id, or searches by cleaned
 * title and year and lets TmdbMatcher.choose pick a result. It then fetches the credits and caches
 * them, together with the image base URL, under a token built from title, year, language and id.
 * The cached JSON is finally mapped into at most 30 CastMember values.
 */
package com.brirotix.player

import com.brirotix.player.domain.CastMember
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProviderUrls
import com.brirotix.player.domain.TmdbMatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun TmdbService.loadCast(
    entry: Entry,
    language: String,
): Entry = withContext(Dispatchers.IO) {
    if (entry.item.kind == MediaKind.CHANNEL) return@withContext entry
    // Without a stored key the entry is returned unchanged and no request is made.
    val key = vault.get("tmdb.key") ?: return@withContext entry
    val type = if (entry.item.kind == MediaKind.SERIES) "tv" else "movie"
    // A missing year or id becomes 0 in the token; for example, a 2010 movie with no id in "es"
    // gives actor-credits|movie|<stableId>|2010|es|0.
    val token = listOf(
        "actor-credits",
        type,
        ProviderUrls.stableId(entry.item.title),
        entry.year ?: 0,
        language,
        entry.tmdbId ?: 0,
    ).joinToString("|")
    // Cached credits are reused for one week.
    val cached = cache.tmdbRead(token)?.takeIf {
        // A cache record without "at" reads as 0, so it always counts as stale.
        it.optLong("at") > System.currentTimeMillis() - 7L * 24L * 60L * 60L * 1000L
    } ?: JSONObject().also { fresh ->
        val yearQuery = entry.year?.let {
            if (type == "tv") "&first_air_date_year=$it" else "&year=$it"
        }.orEmpty()
        val id = entry.tmdbId ?: json(
            "search/$type?language=$language&include_adult=false&query=" +
                ProviderUrls.encode(TmdbMatcher.clean(entry.item.title)) + yearQuery,
            key,
        ).getJSONArray("results")
            .let { TmdbMatcher.choose(entry, it) }?.getInt("id") ?: return@withContext entry
        val credits = json(
            "$type/$id/${if (type == "tv") "aggregate_credits" else "credits"}?language=$language",
            key,
        )
        // imageBase is shared service state, so the configuration request is made only while it is
        // still unset.
        if (imageBase == null) {
            imageBase = json("configuration", key).getJSONObject("images")
                .getString("secure_base_url")
        }
        fresh.put("at", System.currentTimeMillis()).put("base", imageBase)
            .put("cast", credits.optJSONArray("cast") ?: JSONArray())
            .also { cache.tmdbWrite(token, it) }
    }
    // Only an https base is used; otherwise base is empty and no profile URLs are built.
    val base = cached.optString("base").takeIf { it.startsWith("https://") }.orEmpty().trimEnd('/')
    val cast = cached.optJSONArray("cast")
    val members = (0 until minOf(cast?.length() ?: 0, 30)).mapNotNull { index ->
        val actor = cast?.optJSONObject(index) ?: return@mapNotNull null
        val name = actor.optString("name").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val path = actor.optString("profile_path").takeIf { it.startsWith("/") && !it.startsWith("//") }
        // Aggregate series credits carry the character under roles, so the first role is the
        // fallback.
        val role = actor.optString("character").ifBlank {
            actor.optJSONArray("roles")?.optJSONObject(0)?.optString("character").orEmpty()
        }
        CastMember(
            name,
            role,
            path?.takeIf { base.isNotBlank() }?.let { "$base/w185$it" },
            actor.optInt("id").takeIf { it > 0 },
        )
    }
    // An empty result keeps the previous cast rather than clearing it.
    entry.copy(cast = members.ifEmpty { entry.cast })
}
