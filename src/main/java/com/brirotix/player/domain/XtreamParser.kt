/*
 * Turns Xtream-style provider JSON into domain objects: account checks, category id-to-name maps,
 * catalog entries and per-item details. Catalog rows, whether streamed from a Reader or parsed
 * from one string, all go through catalogEntry and are merged by item id with retainCategories, so
 * an id seen in several rows keeps every category. catalog resolves category ids through a map of
 * the shape categories returns. details overlays a fuller response onto an existing Entry and
 * keeps the old value wherever the new one is absent. Private helpers treat missing, JSON null,
 * blank and literal "null" fields alike as absent.
 */
package com.brirotix.player.domain

import java.io.Reader
import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object XtreamParser {
    /**
     * Only categories are carried over from the earlier entry; every other field comes from the
     * newer row. For example, previous {Action} plus new {Drama} gives an entry listed under both.
     */
    fun retainCategories(entry: Entry, previous: Entry?): Entry {
        if (previous == null) return entry
        val categories = previous.item.categories + entry.item.categories
        return entry.copy(item = entry.item.copy(categories = categories))
    }

    fun visitCatalog(
        reader: Reader,
        config: ConnectionConfig,
        kind: MediaKind,
        categories: Map<String, String>,
        consume: (Entry) -> Unit
    ) {
        // Rows for which catalogEntry returns null, because they have no provider id, never reach
        // consume.
        JsonObjectStream.read(reader) { row, index ->
            catalogEntry(row, index, config, kind, categories)?.let(consume)
        }
    }

    fun catalog(
        reader: Reader,
        config: ConnectionConfig,
        kind: MediaKind,
        categories: Map<String, String>,
        onCount: (Int) -> Unit = {}
    ): List<Entry> {
        // Insertion order follows the first time each id appears, while a later duplicate replaces
        // the value in place.
        val entries = LinkedHashMap<String, Entry>()
        var read = 0
        visitCatalog(reader, config, kind, categories) { entry ->
            entries[entry.item.id] = retainCategories(entry, entries[entry.item.id])
            // read counts accepted rows, including duplicates, but onCount reports unique entries,
            // so after 250 rows it may report fewer than 250.
            read++
            if (read % 250 == 0) onCount(entries.size)
        }
        // This final call reports the last partial batch, and it is the only report when fewer
        // than 250 rows arrive.
        onCount(entries.size)
        return entries.values.toList()
    }
    /**
     * Numbers are read through toString, so a numeric 123 becomes "123".
     */
    private fun JSONObject.text(key: String): String? =
        opt(key)?.takeUnless { it == JSONObject.NULL }?.toString()?.trim()?.takeIf { it.isNotBlank() && it != "null" }

    /**
     * The first key whose leading four characters form a year in 1800..2100 wins. For example,
     * "2019-05-01" gives 2019, while "19" is rejected and the next key is tried.
     */
    private fun JSONObject.releaseYear(): Int? =
        listOf("year", "releaseDate", "releasedate", "release_date", "first_air_date")
            .firstNotNullOfOrNull { key -> text(key)?.take(4)?.toIntOrNull()?.takeIf { it in 1800..2100 } }

    /**
     * A 0-10 rating is preferred. Otherwise a 5-based rating is doubled, so "4.2" becomes 8.4.
     * Zero is rejected, so a 0 rating falls through to the next source.
     */
    private fun JSONObject.score(): Double? =
        text("rating")?.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 && it <= 10 }
            ?: text("rating_5based")?.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 && it <= 5 }?.times(2)

    /**
     * Accepts arrays, objects with a name, strings holding a JSON array, or delimited text. For
     * example, "Action, Drama / 1999" gives {Action, Drama}, because all-digit tokens are dropped.
     */
    private fun genreNames(value: Any?): Set<String> = when (value) {
        null, JSONObject.NULL -> emptySet()
        is JSONArray -> (0 until value.length()).flatMap { genreNames(value.opt(it)) }.toSet()
        is JSONObject -> genreNames(value.text("name"))
        else -> {
            val raw = value.toString().trim()
            if (raw.startsWith("[")) {
                // A string that only looks like an array and fails to parse yields no genres
                // instead of throwing.
                runCatching { genreNames(JSONArray(raw)) }.getOrDefault(emptySet())
            } else {
                raw.split(Regex("[,;/|]")).map(String::trim)
                    .filter { it.isNotBlank() && it.lowercase() !in setOf("null", "unknown", "n/a") && !it.all(Char::isDigit) }
                    .toSet()
            }
        }
    }

    private fun JSONObject.genreNames(): Set<String> = genreNames(opt("genre")) + genreNames(opt("genres"))

    /**
     * Checks run in order: user_info must be present, auth must equal 1, status must be missing or
     * "active", and exp_date must be in the future. Each failure throws IllegalArgumentException
     * with its message. A missing, zero or non-numeric exp_date means no expiry.
     */
    fun account(json: String): ProviderAccount {
        val user = JSONObject(json).optJSONObject("user_info")
            ?: throw IllegalArgumentException("El servidor no devolvió información de cuenta Xtream.")
        require(user.optInt("auth", 0) == 1) { "El proveedor rechazó la cuenta. Revisa usuario, contraseña y estado." }
        val active = user.text("status")
        require(active == null || active.equals("active", true)) {
            "La cuenta no está activa. Revisa su estado con el proveedor."
        }
        // exp_date is read as epoch seconds.
        val expiry = user.text("exp_date")?.toLongOrNull()?.takeIf { it > 0 }?.let(Instant::ofEpochSecond)
        require(expiry == null || expiry.isAfter(Instant.now())) { "La cuenta está vencida." }
        return ProviderAccount(
            status = active,
            expiresAt = expiry,
            activeConnections = user.text("active_cons")?.toIntOrNull(),
            maxConnections = user.text("max_connections")?.toIntOrNull()
        )
    }

    /**
     * Accepts a top-level array of category objects, an object wrapping such an array under
     * categories or data, or an object keyed by category id.
     */
    fun categories(json: String): Map<String, String> {
        val root = JSONTokener(json).nextValue()
        val result = LinkedHashMap<String, String>()

        fun JSONObject.addCategory(key: String? = null) {
            // The map key is the last fallback for the id, used only for keyed objects.
            val id = text("category_id") ?: text("id") ?: key
            val name = text("category_name") ?: text("name")
            // A later duplicate id overwrites the earlier name.
            if (id != null && name != null) result[id] = name
        }

        // Any root other than an array or object, such as a bare string or number, is rejected.
        when (root) {
            is JSONArray -> {
                for (i in 0 until root.length()) root.optJSONObject(i)?.addCategory()
            }

            is JSONObject -> {
                // An array under categories or data takes precedence and ends parsing, so keyed
                // entries beside it are ignored.
                val rows = root.optJSONArray("categories") ?: root.optJSONArray("data")
                if (rows != null) {
                    for (i in 0 until rows.length()) rows.optJSONObject(i)?.addCategory()
                    return result
                }
                // Without a wrapper object, the root's own keys are treated as category ids.
                val object_ = root.optJSONObject("categories") ?: root.optJSONObject("data") ?: root
                object_.keys().forEach { key ->
                    val value = object_.opt(key)
                    // A plain string value counts only under an all-digit key, so {"12":"Sports"}
                    // maps 12 to Sports. Other value types are ignored.
                    when (value) {
                        is JSONObject -> value.addCategory(key)
                        is String -> if (key.matches(Regex("[0-9]+"))) result[key] = value
                    }
                }
            }

            else -> throw IllegalArgumentException("Respuesta de categorías no válida.")
        }
        return result
    }

    /**
     * Flattens arrays, JSON-array strings and comma- or semicolon-separated text. For example, [3,
     * "5;7"] gives ["3", "5", "7"].
     */
    private fun categoryIds(value: Any?): List<String> = when (value) {
        null, JSONObject.NULL -> emptyList()
        is JSONArray -> (0 until value.length()).flatMap { categoryIds(value.opt(it)) }
        else -> value.toString().trim().let { raw ->
            if (raw.startsWith("[")) {
                runCatching { categoryIds(JSONArray(raw)) }.getOrDefault(emptyList())
            } else {
                raw.split(',', ';').map(String::trim).filter { it.isNotEmpty() && it != "null" }
            }
        }
    }

    /**
     * Parses the whole text at once, and rows that are not objects are skipped. Unlike the Reader
     * version, it refuses arrays over 100,000 rows up front and reports no progress.
     */
    fun catalog(
        json: String,
        config: ConnectionConfig,
        kind: MediaKind,
        categories: Map<String, String>
    ): List<Entry> {
        val rows = JSONArray(json)
        require(rows.length() <= 100_000) { "El catálogo supera el límite permitido." }

        val result = LinkedHashMap<String, Entry>()

        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            catalogEntry(row, i, config, kind, categories)?.let { entry ->
                result[entry.item.id] = retainCategories(entry, result[entry.item.id])
            }
        }
        return result.values.toList()
    }

    private fun catalogEntry(
        row: JSONObject,
        i: Int,
        config: ConnectionConfig,
        kind: MediaKind,
        categories: Map<String, String>,
    ): Entry? {
        // Series are keyed by series_id and other kinds by stream_id.
        val providerId = row.text(if (kind == MediaKind.SERIES) "series_id" else "stream_id") ?: return null

        val title = row.text("name") ?: "Título sin nombre"

        // The kind prefix keeps a movie and a series with the same provider number apart, as in
        // "movie-42" and "series-42".
        val stableId = "${kind.name.lowercase()}-$providerId"

        val categoryMemberships = (categoryIds(row.opt("category_ids")) + categoryIds(row.opt("category_id")))
            .distinct()

        val inlineCategory = row.text("category_name")

        // Each id resolves through the map, then the row's inline name, then a numbered
        // placeholder. The inline name stands in for every unresolved id, so several ids can
        // collapse into one name.
        val categoryNames = categoryMemberships
            .map { categories[it] ?: inlineCategory ?: "Categoría #$it" }
            .toSet()
            .ifEmpty { setOf(inlineCategory ?: "Sin categoría") }

        // Series get no playable URL here; their episode locators are built in details. The
        // default extension is ts for channels and mp4 otherwise.
        val direct = row.text("direct_source") ?: if (kind != MediaKind.SERIES) {
            val extension = row.text("container_extension") ?: if (kind == MediaKind.CHANNEL) "ts" else "mp4"
            ProviderUrls.stream(config, kind, providerId, extension)
        } else null
        // A channel without num is numbered by its 1-based row position. Only channels start with
        // detailsLoaded true.
        return Entry(
            item = CatalogItem(
                config.id,
                kind,
                stableId,
                title,
                categoryNames,
                number = if (kind == MediaKind.CHANNEL) row.optInt("num", i + 1) else null
            ),
            year = row.releaseYear(),
            rating = row.score(),
            description = row.text("plot") ?: "",
            image = row.text(if (kind == MediaKind.SERIES) "cover" else "stream_icon"),
            epgId = row.text("epg_channel_id"),
            hasEpg = kind == MediaKind.CHANNEL && row.text("epg_channel_id") != null,
            detailsLoaded = kind == MediaKind.CHANNEL,
            adult = row.optInt("is_adult") == 1,
            providerId = providerId,
            locator = direct,
            tmdbId = (row.text("tmdb_id") ?: row.text("tmdb"))?.toIntOrNull()?.takeIf { it > 0 },
            genres = row.genreNames(),
            // Values below 10^10 are epoch seconds and are converted to milliseconds.
            addedAt = (row.text("added") ?: row.text("last_modified"))
                ?.toLongOrNull()?.takeIf { it > 0 }?.let { if (it < 10_000_000_000L) it * 1000 else it },
        )
    }

    /**
     * Expects the item's details response. Series episodes are rebuilt from the episodes groups,
     * and each other field falls back to the entry's current value.
     */
    fun details(json: String, config: ConnectionConfig, entry: Entry): Entry {
        val root = JSONObject(json)
        // A missing info object becomes empty, so every info lookup falls back.
        val info = root.optJSONObject("info") ?: JSONObject()
        val episodes = mutableListOf<Episode>()
        if (entry.item.kind == MediaKind.SERIES) {
            val groups = root.optJSONObject("episodes")
            // Groups are keyed by season text. A row's own season wins, then the key as a number,
            // then 0.
            if (groups != null) groups.keys().forEach { season ->
                val rows = groups.optJSONArray(season) ?: return@forEach
                for (i in 0 until rows.length()) {
                    val row = rows.optJSONObject(i) ?: continue
                    val providerId = row.text("id") ?: continue
                    val episodeInfo = row.optJSONObject("info") ?: JSONObject()
                    // The fallback episode number is the 1-based position within its season group.
                    val number = row.optInt("episode_num", i + 1)
                    episodes += Episode(
                        id = "episode-$providerId",
                        season = row.optInt("season", season.toIntOrNull() ?: 0),
                        number = number,
                        title = row.text("title") ?: "Episodio $number",
                        locator = row.text("direct_source") ?: ProviderUrls.stream(
                            config, MediaKind.SERIES, providerId, row.text("container_extension") ?: "mp4"
                        ),
                        durationMs = episodeInfo.text("duration_secs")
                            ?.toLongOrNull()?.times(1000),
                        image = episodeInfo.text("movie_image"),
                    )
                }
            }
        }
        val movie = root.optJSONObject("movie_data")
        // For a series, the episode list is always replaced, so a response without episodes leaves
        // it empty. A locator comes from direct_source, then from a URL built from
        // container_extension, then from the old locator. Cast is split on commas and capped at 30
        // names.
        return entry.copy(
            item = entry.item.copy(title = info.text("name") ?: entry.item.title),
            description = info.text("plot") ?: info.text("description") ?: entry.description,
            year = info.releaseYear() ?: movie?.releaseYear() ?: entry.year,
            rating = info.score() ?: entry.rating,
            image = info.text("movie_image") ?: info.text("cover") ?: entry.image,
            episodes = if (entry.item.kind == MediaKind.SERIES) episodes.sortedWith(compareBy({ it.season }, { it.number })) else entry.episodes,
            locator = movie?.text("direct_source") ?: movie?.text("container_extension")
                ?.let { ProviderUrls.stream(config, MediaKind.MOVIE, entry.providerId.orEmpty(), it) }
                ?: entry.locator,
            durationMs = info.text("duration_secs")?.toLongOrNull()?.times(1000) ?: entry.durationMs,
            detailsLoaded = true,
            tmdbId = (info.text("tmdb_id") ?: info.text("tmdb"))?.toIntOrNull()?.takeIf { it > 0 } ?: entry.tmdbId,
            genres = info.genreNames().ifEmpty { entry.genres },
            cast = info.text("cast")?.split(',')
                ?.map { CastMember(it.trim()) }?.filter { it.name.isNotBlank() }?.take(30)
                ?: entry.cast,
        )
    }
}
