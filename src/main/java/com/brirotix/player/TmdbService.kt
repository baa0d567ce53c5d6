/*
 * Wraps TMDB lookups behind a key kept in the vault: each public lookup checks enabled() first,
 * switches to the IO dispatcher and returns the entry unchanged or null when no key is stored.
 * json builds the request URL and either hands off to the injected transport or reads at most 4
 * MiB through SafeNetwork, counting every call. The attempted map records when a lookup was made
 * for an item and language. enrich uses that record to skip repeated background work, retry clears
 * one item's records, and disable clears all of them along with the key and the image base.
 */
package com.brirotix.player

import com.brirotix.player.domain.ConnectionConfig
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.ProviderUrls
import com.brirotix.player.domain.SourceType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Completa metadatos y reparto utilizando únicamente una credencial TMDB del usuario. */
class TmdbService(
    internal val vault: SecretVault,
    internal val cache: ProviderCache,
    private val transport: (suspend (path: String, key: String) -> JSONObject)? = null,
) {
    private val config = ConnectionConfig(
        id = "tmdb",
        name = "TMDB",
        type = SourceType.M3U,
        // The setting brirotix.tmdb.base points TMDB at another server (a stand-in on this machine).
        server = System.getProperty("brirotix.tmdb.base", "https://api.themoviedb.org"),
    )
    /**
     * Keys are "sourceId|kind|id|language", with "cast" or "enrich" inserted before the language
     * for those calls, and values are epoch milliseconds.
     */
    internal val attempted = ConcurrentHashMap<String, Long>()
    private val requests = AtomicLong()
    internal val people = PeopleMap()
    @Volatile
    internal var imageBase: String? = null
    val requestCount get() = requests.get()
    fun enabled() = !vault.get("tmdb.key").isNullOrBlank()
    internal suspend fun json(path: String, key: String): JSONObject {
        requests.incrementAndGet()
        // With a transport injected, the URL and headers below are never built, but the call still
        // counts toward requestCount.
        transport?.let { return it(path, key) }
        // 32 hex characters: v3 API key passed as query parameter; anything else is a bearer token.
        val v3Key = key.matches(Regex("[a-fA-F0-9]{32}"))
        val url = "${config.server}/3/$path" + if (v3Key) {
            // A path that already has a query, such as "search/movie?query=x", gets "&api_key=…",
            // while "movie/5" gets "?api_key=…".
            val separator = if ('?' in path) '&' else '?'
            "${separator}api_key=${ProviderUrls.encode(key)}"
        } else ""
        val headers = if (v3Key) emptyMap() else mapOf("Authorization" to "Bearer $key")
        return SafeNetwork.read(config, url, maxBytesOverride = 4L * 1024 * 1024, headers = headers) { input ->
            JSONObject(input.bufferedReader(Charsets.UTF_8).readText())
        }
    }

    suspend fun configure(key: String?): Unit = withContext(Dispatchers.IO) {
        if (key.isNullOrBlank()) {
            disable()
        } else {
            // Cleared so the image base is looked up again for the new key.
            imageBase = null
            configureKey(key)
        }
    }

    suspend fun person(id: Int, language: String?, allowOther: Boolean = false): Person? =
        withContext(Dispatchers.IO) {
            if (!enabled()) return@withContext null
            loadPerson(id, language.orEmpty(), allowOther)
        }

    suspend fun filterMetadata(entry: Entry, language: String): Entry = withContext(Dispatchers.IO) {
        if (!enabled()) return@withContext entry
        val item = entry.item
        // putIfAbsent keeps the time of the first attempt, and later calls do not overwrite it.
        attempted.putIfAbsent("${item.sourceId}|${item.kind}|${item.id}|$language", System.currentTimeMillis())
        lookUpFilterMetadata(entry, language)
    }

    fun disable() {
        vault.remove("tmdb.key")
        attempted.clear()
        imageBase = null
    }

    fun retry(entry: Entry) {
        val prefix = "${entry.item.sourceId}|${entry.item.kind}|${entry.item.id}|"
        // The prefix ends with "|", so clearing item id 1 leaves the records of id 12. It removes
        // the plain, cast and enrich records in every language.
        attempted.keys.removeAll { it.startsWith(prefix) }
    }

    suspend fun cast(entry: Entry, language: String): Entry = withContext(Dispatchers.IO) {
        if (!enabled()) return@withContext entry
        val item = entry.item
        attempted.putIfAbsent("${item.sourceId}|${item.kind}|${item.id}|cast|$language", System.currentTimeMillis())
        loadCast(entry, language)
    }

    suspend fun enrich(
        entry: Entry,
        language: String = "es-ES",
        includeCast: Boolean = false,
        background: Boolean = false,
    ): Entry = withContext(Dispatchers.IO) {
        if (!enabled()) return@withContext entry
        val item = entry.item
        val attemptKey = "${item.sourceId}|${item.kind}|${item.id}|enrich|$language"
        // Only background calls honour the record, and foreground calls always look up again.
        if (background && attempted.containsKey(attemptKey)) return@withContext entry
        var result = filterMetadata(entry, language)
        if (includeCast) result = cast(result, language)
        // Written only after both lookups return, so a lookup that throws leaves the record unset
        // and a later background call tries again.
        attempted[attemptKey] = System.currentTimeMillis()
        result
    }

    data class Person(
        val id: Int,
        val name: String,
        val biography: String,
        val birthday: String,
        val birthplace: String,
        val image: String?,
        val biographyLanguage: String = "",
    )
}
