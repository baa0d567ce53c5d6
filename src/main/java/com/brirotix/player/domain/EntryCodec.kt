/*
 * Turns an Entry, with its catalogue item, cast and episodes, into one JSON string and reads that
 * string back. encode writes each field under a fixed key and decode reads the same keys, so
 * renaming a key in one needs the same change in the other. Optional values are left out of the
 * JSON and come back as null. The item's source, kind, id and title, and each episode's id,
 * season, number and title, are required on read.
 */
package com.brirotix.player.domain

import org.json.JSONArray
import org.json.JSONObject

object EntryCodec {

    /**
     * Passing a null value to put removes the key rather than storing JSON null, so an unknown
     * year, rating, image or similar field is simply absent from the output.
     */
    fun encode(entry: Entry): String = JSONObject().apply {
        put("source", entry.item.sourceId)
        // The enum name is written so that decode can restore it with MediaKind.valueOf; renaming
        // an enum constant makes stored strings fail to decode.
        put("kind", entry.item.kind.name)
        put("id", entry.item.id)
        put("title", entry.item.title)
        put("categories", JSONArray(entry.item.categories.toList()))
        put("original", entry.item.originalTitle)
        put("aliases", JSONArray(entry.item.aliases))
        put("number", entry.item.number)
        put("hidden", entry.item.hidden)
        put("year", entry.year)
        put("rating", entry.rating)
        put("description", entry.description)
        put("hasEpg", entry.hasEpg)
        put("image", entry.image)
        put("locator", entry.locator)
        put("providerId", entry.providerId)
        put("epgId", entry.epgId)
        put("duration", entry.durationMs)
        put("detailsLoaded", entry.detailsLoaded)
        put("adult", entry.adult)
        put("genres", JSONArray(entry.genres.toList()))
        put("addedAt", entry.addedAt)
        put("firstSeen", entry.firstSeen)
        put("tmdbId", entry.tmdbId)
        put("cast", JSONArray().apply {
            entry.cast.forEach { member ->
                put(JSONObject()
                    .put("name", member.name)
                    .put("role", member.role)
                    .put("image", member.image)
                    .put("personId", member.personId)
                )
            }
        })
        put("episodes", JSONArray().apply {
            entry.episodes.forEach { episode ->
                put(JSONObject()
                    .put("id", episode.id)
                    .put("season", episode.season)
                    .put("number", episode.number)
                    .put("title", episode.title)
                    .put("locator", episode.locator)
                    .put("duration", episode.durationMs)
                    .put("image", episode.image)
                )
            }
        })
    }.toString()

    /**
     * Throws JSONException when the text isn't a JSON object or a required key such as id or title
     * is missing.
     */
    fun decode(value: String): Entry {
        val j = JSONObject(value)
        // Numbers are read back as text and then parsed, so a stored 5 and a stored "5" both give
        // 5. An unparsable value gives null instead of failing.
        val item = CatalogItem(
            sourceId = j.getString("source"),
            kind = MediaKind.valueOf(j.getString("kind")),
            id = j.getString("id"),
            title = j.getString("title"),
            categories = strings(j, "categories").toSet(),
            originalTitle = j.text("original"),
            aliases = strings(j, "aliases"),
            number = j.text("number")?.toIntOrNull(),
            hidden = j.optBoolean("hidden"),
        )
        // Flags are read with optBoolean, so an absent key reads as false; for hasEpg this differs
        // from the Entry default of true.
        return Entry(
            item = item,
            year = j.text("year")?.toIntOrNull(),
            rating = j.text("rating")?.toDoubleOrNull(),
            description = j.optString("description"),
            hasEpg = j.optBoolean("hasEpg"),
            image = j.text("image"),
            locator = j.text("locator"),
            providerId = j.text("providerId"),
            epgId = j.text("epgId"),
            durationMs = j.text("duration")?.toLongOrNull(),
            detailsLoaded = j.optBoolean("detailsLoaded"),
            adult = j.optBoolean("adult"),
            addedAt = j.text("addedAt")?.toLongOrNull(),
            // A missing value reads as 0.
            firstSeen = j.optLong("firstSeen"),
            tmdbId = j.text("tmdbId")?.toIntOrNull(),
            cast = j.optJSONArray("cast")?.let { a ->
                (0 until a.length()).map { i ->
                    val c = a.getJSONObject(i)
                    // personId is read with optInt, which yields 0 when the key is absent, so a
                    // missing, zero or negative id decodes as null.
                    CastMember(
                        name = c.getString("name"),
                        role = c.optString("role"),
                        image = c.text("image"),
                        personId = c.optInt("personId").takeIf { it > 0 },
                    )
                }
            } ?: emptyList(),
            genres = strings(j, "genres").toSet(),
            episodes = j.optJSONArray("episodes")?.let { a ->
                (0 until a.length()).map { i ->
                    val o = a.getJSONObject(i)
                    // A missing duration, or one of 0 or below, decodes as null; for example, an
                    // episode encoded with duration 0 comes back with durationMs null.
                    Episode(
                        id = o.getString("id"),
                        season = o.getInt("season"),
                        number = o.getInt("number"),
                        title = o.getString("title"),
                        locator = o.text("locator"),
                        durationMs = if (o.has("duration")) o.optLong("duration").takeIf { it > 0 } else null,
                        image = o.text("image"),
                    )
                }
            } ?: emptyList(),
        )
    }

    /** The value under [key] as text; null when absent or JSON null. */
    private fun JSONObject.text(key: String): String? {
        val value = opt(key)
        if (value == null || value == JSONObject.NULL) return null
        return value.toString()
    }

    /**
     * Reads each element with getString; an absent array gives an empty list.
     */
    private fun strings(j: JSONObject, key: String): List<String> {
        val a = j.optJSONArray(key) ?: return emptyList()
        return (0 until a.length()).map { a.getString(it) }
    }
}
