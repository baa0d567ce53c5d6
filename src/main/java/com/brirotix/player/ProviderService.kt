/*
 * Manages provider sources: saved connection settings, catalog and guide loading, imports, account
 * status and image caching. Connection settings are kept as JSON in the vault and memoized in
 * `configs`. Sync times, category orders and account summaries live in SharedPreferences.
 * `hydrate` lets callers share one catalog load per source through `loads`, and `trimMemory` and
 * `releaseForUpdate` change that same state under the same lock. An import runs in stages:
 * `import` fetches and parses the data, `commit` publishes the entries to the cache, and
 * `finishCommit` records diagnostics, timestamps and the account.
 */
package com.brirotix.player

import android.content.Context
import android.graphics.Bitmap
import com.brirotix.player.domain.ConnectionConfig
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.GuideChannels
import com.brirotix.player.domain.ImportResult
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProviderAccount
import com.brirotix.player.domain.ProviderUrls
import com.brirotix.player.domain.RefreshPolicy
import com.brirotix.player.domain.SourceType
import com.brirotix.player.domain.XmltvParser
import com.brirotix.player.domain.XtreamParser
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject

/**
 * `loads`, `recentSources` and `viewSources` are only changed inside synchronized(loads). Every
 * use of `bitmaps` is wrapped in synchronized(bitmaps).
 */
class ProviderService(internal val context: Context) {
    val vault = SecretVault(context)
    val familyStore = FamilyStore(context, vault)
    val cache = ProviderCache(context, vault)
    val diagnostics = ImportDiagnostics(context)
    val tmdb = TmdbService(vault, cache)
    internal val savedImages = PersistentImages(context, vault)
    private val prefs = context.getSharedPreferences("provider_sync_v1", Context.MODE_PRIVATE)
    internal val bitmaps = BitmapCache()
    private val locks = ConcurrentHashMap<String, Mutex>()
    private val configs = ConcurrentHashMap<String, ConnectionConfig>()
    /**
     * Keyed "source|kind". `categoryOrder` fills it lazily from prefs, and `finishCommit`
     * overwrites it after an import.
     */
    private val categoryOrders = ConcurrentHashMap<String, List<String>>()
    /**
     * Allows at most three `savedImages.load` calls at once from `image`.
     */
    internal val imageSlots = Semaphore(3)
    /**
     * The SupervisorJob keeps one failing source load from cancelling the loads of other sources.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the in-flight catalog load of each source. An entry is removed when its load completes
     * or fails.
     */
    private val loads = linkedMapOf<String, LoadState>()
    /**
     * Ordered from least to most recently viewed, because `retainForView` re-adds each id at the
     * end. `trimMemory` reads it in reverse.
     */
    private val recentSources = LinkedHashSet<String>()
    /**
     * Stays null until the first `retainForView`. Until then, `trimMemory` uses its fallback set.
     */
    @Volatile private var viewSources: Set<String>? = null

    /**
     * The scope stays cancelled, so the shared loads that `hydrate` starts on it can no longer
     * run.
     */
    fun closeForRestore() = appScope.cancel()

    /**
     * Memoized per source and kind. Unreadable stored JSON gives an empty list, and that empty
     * list is memoized as well.
     */
    fun categoryOrder(source: String, kind: MediaKind): List<String> = categoryOrders.getOrPut("$source|$kind") {
        runCatching {
            JSONArray(prefs.getString("category-order.$source.$kind", "[]")).strings()
        }.getOrDefault(emptyList())
    }

    /**
     * Removing before adding moves an id that is already present to the most recent end.
     */
    fun retainForView(ids: Set<String>) = synchronized(loads) {
        viewSources = ids
        ids.forEach { recentSources.remove(it); recentSources.add(it) }
    }

    /**
     * The map is cleared under the lock, but the loads are cancelled and joined outside it.
     * Joining runs NonCancellable so that cached catalogs, guides and bitmaps are evicted only
     * after every load has really stopped, even if the caller is cancelled.
     */
    suspend fun releaseForUpdate() {
        val pending = synchronized(loads) {
            loads.values.map { it.done }.also {
                loads.clear()
                recentSources.clear()
            }
        }
        pending.forEach { it.cancel() }
        withContext(NonCancellable) { pending.joinAll() }
        (cache.catalogs.keys + cache.guides.keys).forEach(cache::evictMemory)
        synchronized(bitmaps) { bitmaps.evictAll() }
        CatalogImportStage.cleanupInterrupted(context)
        CatalogDownload.cleanup(context)
    }

    /**
     * Keeps the viewed sources plus up to three sources in total, adding the most recent first
     * while the kept entries stay within 250,000. Example: viewed {A} holds 100k, and recent is [B
     * 40k, C 100k, D 200k]. D would bring the total to 300k, so it is skipped. C brings it to 200k
     * and is kept. B brings it to 240k and is kept.
     */
    fun trimMemory(fallback: Set<String>) {
        val retained = synchronized(loads) {
            val viewed = viewSources ?: fallback
            val keep = viewed.toMutableSet()
            var items = keep.sumOf { cache.catalogs[it]?.size ?: 0 }
            // Add recently used sources while fewer than three are kept and the entry budget allows it
            recentSources.toList().asReversed().forEach { source ->
                if (source !in keep && keep.size < 3) {
                    // A source with no catalog in memory has nothing to retain, so it is skipped.
                    val size = cache.catalogs[source]?.size ?: return@forEach
                    if (items + size <= 250_000) { keep += source; items += size }
                }
            }
            // Sources that are still loading are kept whatever their size, so a running load is
            // not trimmed away.
            val protected = loads.filterValues { !it.done.isCompleted }.keys
            loads.entries.removeAll { it.value.done.isCompleted }
            recentSources.retainAll(keep + protected)
            // The first set decides which catalogs are kept. Guides are kept only for the viewed
            // sources.
            keep + protected to viewed
        }
        cache.trimMemory(retained.first)
        cache.trimGuides(retained.second)
    }

    /**
     * The whole config is rewritten as one JSON record. The creation time is written only once,
     * and `isDue` uses it as a baseline.
     */
    fun saveConfig(config: ConnectionConfig) {
        vault.put("source.${config.id}", JSONObject()
            .put("id", config.id).put("name", config.name).put("type", config.type.name)
            .put("server", config.server).put("username", config.username).put("password", config.password)
            .put("epg", config.epgUrl).put("http", JSONArray(config.allowedHttpHosts.toList())).toString())
        configs[config.id] = config
        if (!prefs.contains("created.${config.id}")) {
            prefs.edit().putLong("created.${config.id}", System.currentTimeMillis()).apply()
        }
    }

    /**
     * Reads memory first, then the vault. Missing optional fields become empty strings. A record
     * without id, name, type or server throws JSONException, and an unknown type name throws from
     * valueOf.
     */
    fun config(id: String): ConnectionConfig? = configs[id] ?: vault.get("source.$id")?.let {
        val json = JSONObject(it)
        val array = json.optJSONArray("http")
        ConnectionConfig(
            id = json.getString("id"),
            name = json.getString("name"),
            type = SourceType.valueOf(json.getString("type")),
            server = json.getString("server"),
            username = json.optString("username"),
            password = json.optString("password"),
            epgUrl = json.optString("epg"),
            allowedHttpHosts = array?.let { values -> (0 until values.length()).map(values::getString).toSet() }.orEmpty()
        )
    }?.also { configs[id] = it }

    /**
     * Calls `onFirst` with the first page of entries and `onCatalogReady` once the full catalog is
     * in memory, then returns the catalog. A source already in `cache.complete` returns at once
     * and calls both callbacks in the same order. Otherwise every caller joins one shared load.
     */
    suspend fun hydrate(
        source: String,
        onCatalogReady: suspend () -> Unit = {},
        onFirst: suspend (List<Entry>) -> Unit = {}
    ): List<Entry> {
        var cached: List<Entry>? = null
        val load = synchronized(loads) {
            if (source in cache.complete) {
                cached = cache.catalogs[source].orEmpty()
                null
            } else loads[source] ?: LoadState().also { state ->
                loads[source] = state
                // The load runs on appScope, so cancelling one waiting caller does not stop it for
                // the others.
                state.done = appScope.async {
                    try {
                        // The result is not used. The call only loads the config into `configs`
                        // before the cache needs it.
                        config(source)
                        cache.hydrate(source, false, { state.catalog.complete(cache.catalogs[source].orEmpty()) }) {
                            state.first.complete(it)
                        }
                        // A source with nothing saved yet has no first page; its empty catalog stands for it.
                        state.first.complete(cache.catalogs[source].orEmpty())
                    } catch (error: Exception) {
                        state.first.completeExceptionally(error)
                        state.catalog.completeExceptionally(error)
                        throw error
                    }
                }
                // The entry is removed only if it is still this state. `remove` or
                // `releaseForUpdate` may already have dropped or replaced it.
                state.done.invokeOnCompletion { synchronized(loads) { if (loads[source] === state) loads.remove(source) } }
            }
        }
        if (load == null) return cached.orEmpty().also {
            onFirst(it)
            onCatalogReady()
        }
        try {
            val firstCatalog = load.first.await()
            onFirst(firstCatalog)
            val catalog = load.catalog.await()
            onCatalogReady()
            // Waiting on `done` makes errors raised after the catalog completed still reach the
            // caller.
            load.done.await()
            return catalog
        } catch (error: Exception) {
            // After a real failure the entry is dropped so the next call starts a fresh load. When
            // only this caller is cancelled, the shared load is left running.
            if (error !is CancellationException) synchronized(loads) { if (loads[source] === load) loads.remove(source) }
            throw error
        }
    }

    suspend fun hydrateGuide(source: String, exclusive: Boolean = false, playing: Entry? = null) {
        withContext(catalogSaveDispatcher) {
            cache.hydrateGuide(source, exclusive, playing)
        }
    }

    suspend fun hydrateGuideChannel(entry: Entry) {
        withContext(catalogSaveDispatcher) {
            cache.loadGuideChannel(entry)
        }
    }

    fun imageNeedsConsent(entry: Entry): Boolean {
        val source = entry.image?.takeIf { it.startsWith("http://", true) } ?: return false
        return runCatching { ProviderUrls.origin(source) !in configs[entry.item.sourceId]?.allowedHttpHosts.orEmpty() }.getOrDefault(false)
    }

    /**
     * Hosts are stored lowercased. `saveConfig` persists the change and updates the memoized
     * config.
     */
    fun approveHost(source: String, host: String) {
        val config = config(source) ?: return
        saveConfig(config.withAllowed(config.allowedHttpHosts + host.lowercase()))
    }

    /**
     * Cancels any load in progress and then deletes the config, the cached data and the per-source
     * preference keys, including every category order and module time.
     */
    fun remove(source: String) {
        synchronized(loads) { loads.remove(source)?.done?.cancel() }
        vault.remove("source.$source")
        configs.remove(source)
        cache.remove(source)
        prefs.edit().apply {
            prefs.all.keys.filter { it.startsWith("category-order.$source.") || it.startsWith("module.$source.") }.forEach { remove(it) }
            remove("success.$source").remove("epg.$source").remove("account.$source")
        }.apply()
        categoryOrders.keys.removeIf { it.startsWith("$source|") }
    }
    /**
     * Returns 0 when no import has completed every kind.
     */
    fun lastSync(source: String) = prefs.getLong("success.$source", 0)
    /**
     * Falls back to the last full sync when this kind has no timestamp of its own.
     */
    fun lastModule(source: String, kind: MediaKind) = prefs.getLong("module.$source.$kind", lastSync(source))

    /**
     * The baseline is the last full sync, or the creation time when there has been none. If no
     * creation time is stored, `now` is written as the creation time.
     */
    fun isDue(source: String, days: Int, now: Long = System.currentTimeMillis()) = RefreshPolicy.isDue(
        lastSync(source),
        lastSync(source).takeIf { it > 0 } ?: prefs.getLong("created.$source", now).also {
            if (!prefs.contains("created.$source")) prefs.edit().putLong("created.$source", it).apply()
        },
        prefs.getLong("attempt.$source", 0), days, now
    )

    fun markAttempt(source: String) = prefs.edit().putLong("attempt.$source", System.currentTimeMillis()).apply()

    /** Describes the guide state of a source: loading, matched channels, expired, unmatched or absent. */
    fun guideDiagnostic(source: String, english: Boolean = false): String {
        val guide = cache.guides[source].orEmpty()
        val now = Instant.now()
        // A channel counts when it has a programme that ends after now. A programme without a stop
        // time is treated as lasting 1,800 seconds. Example: one starting 10:00 with no stop still
        // counts at 10:20.
        val playable = cache.catalogs[source].orEmpty().count { item ->
            item.item.kind == MediaKind.CHANNEL && cache.programmes(item).any { it.stop ?: it.start.plusSeconds(1_800) > now }
        }
        val read = prefs.getInt("epg-read.$source", 0)
        val matched = prefs.getInt("epg-matched.$source", 0)
        // The order of the cases matters: a guide that is not yet open is reported before any
        // counts are looked at.
        return when {
            source !in cache.guideReady -> if (english) "Opening saved guide…" else "Abriendo guía guardada…"
            playable > 0 -> if (english) {
                "$playable channels with guide · $read programmes read · $matched matched"
            } else {
                "$playable canales con guía · $read programas leídos · $matched vinculados"
            }
            // Every saved programme has ended, which means the guide is stale rather than
            // mismatched.
            guide.isNotEmpty() && guide.all { (it.stop ?: it.start.plusSeconds(1_800)) <= now } ->
                if (english) "Saved guide has expired. Select Update sources." else "La guía guardada caducó. Pulsa Actualizar listas."
            guide.isNotEmpty() ->
                if (english) "Saved programmes do not match this source's current channels. Select Update sources." else "La programación guardada no coincide con los canales actuales de esta lista. Pulsa Actualizar listas."
            read > 0 ->
                if (english) "$read programmes received, no usable channel/time matches. Select Update sources." else "$read programas recibidos, sin coincidencias utilizables de canal/fecha. Pulsa Actualizar listas."
            else ->
                if (english) "No saved guide for this source. Select Update sources to request it." else "Esta lista no tiene guía guardada. Pulsa Actualizar listas para solicitarla."
        }
    }
    fun lastEpg(source: String) = prefs.getLong("epg.$source", 0)
    fun accountSummary(source: String) = prefs.getString("account.$source", "").orEmpty()
    /**
     * Returns null when nothing is saved or the JSON is malformed. An expiry of 0 and connection
     * counts of -1 (absent keys) become null.
     */
    fun accountInfo(source: String): ProviderAccount? = prefs.getString("account-json.$source", null)?.let { saved ->
        runCatching {
            val json = JSONObject(saved)
            ProviderAccount(
                status = json.optString("status"),
                expiresAt = json.optLong("expiry").takeIf { it > 0 }?.let(Instant::ofEpochMilli),
                activeConnections = json.optInt("active", -1).takeIf { it >= 0 },
                maxConnections = json.optInt("max", -1).takeIf { it >= 0 }
            )
        }.getOrNull()
    }

    /**
     * org.json drops a key put with a null value, so null fields are absent and `accountInfo`
     * reads them back as null.
     */
    private fun saveAccount(source: String, account: ProviderAccount) = prefs.edit().putString(
        "account-json.$source",
        JSONObject().put("status", account.status).put("expiry", account.expiresAt?.toEpochMilli())
            .put("active", account.activeConnections).put("max", account.maxConnections).toString()
    ).apply()

    suspend fun validate(config: ConnectionConfig) = ProviderAccess.validate(config)

    suspend fun saveValidated(config: ConnectionConfig, account: ProviderAccount?) = withContext(Dispatchers.IO) {
        saveConfig(config)
        account?.let { saveAccount(config.id, it) }
    }

    /**
     * Only Xtream sources report account data. A null validation result leaves the saved account
     * unchanged.
     */
    suspend fun refreshAccount(source: String) {
        withContext(Dispatchers.IO) {
            val config = config(source) ?: return@withContext
            if (config.type != SourceType.XTREAM) return@withContext
            validate(config)?.let { saveAccount(source, it) }
        }
    }

    /**
     * Runs `importCatalog` on the IO dispatcher. Note that `onCount` is passed after `onProgress`
     * there.
     */
    suspend fun import(
        config: ConnectionConfig,
        kinds: Set<MediaKind> = MediaKind.entries.toSet(),
        onCount: (MediaKind, Int) -> Unit = { _, _ -> },
        onProgress: suspend (String) -> Unit
    ) = withContext(Dispatchers.IO) { importCatalog(config, kinds, onProgress, onCount) }

    /**
     * The budget checkpoint calls ensureActive, so `cache.replace` can stop when the save is
     * cancelled. `finishCommit` runs only after the replace returns.
     */
    suspend fun commit(config: ConnectionConfig, result: ImportResult, onProgress: (Int, Int) -> Unit = { _, _ -> }, downloadMs: Long) {
        withContext(catalogSaveDispatcher) {
            val saveContext = currentCoroutineContext()
            val budget = CatalogSaveBudget(saveContext::ensureActive)
            val published = cache.replace(
                config.id, result.entries, result.completedKinds,
                budget::checkpoint, onProgress
            )
            finishCommit(config, result, published, downloadMs)
        }
    }

    /**
     * Example: status "Active" with maxConnections 2 gives "Active · Conexiones permitidas: 2".
     * Without an account the summary is empty, and the diagnostics record it as "OK".
     */
    private fun finishCommit(config: ConnectionConfig, result: ImportResult, published: PublishedCatalog, downloadMs: Long) {
        val outcome = listOfNotNull(
            result.account?.status,
            result.account?.expiresAt?.let { "Vence: ${it.atZone(ZoneId.systemDefault()).toLocalDate()}" },
            result.account?.maxConnections?.let { "Conexiones permitidas: $it" }
        ).joinToString(" · ")
        // A new record per import; the guide import adds its epg* keys to it afterwards.
        diagnostics.save(config.id, JSONObject()
            .put("downloadMs", downloadMs).put("saveMs", published.saveMs).put("snapshotMs", published.snapshotMs)
            .put("added", published.counts.added).put("changed", published.counts.changed)
            .put("unchanged", published.counts.unchanged).put("removed", published.counts.removed)
            .put("result", outcome.ifBlank { "OK" }).put("at", Instant.now().toString()))
        // Rewrites the config, keeping every field except the guide URL, which is replaced when
        // the import reported one.
        saveConfig(
            ConnectionConfig(
                config.id,
                config.name,
                config.type,
                config.server,
                config.username,
                config.password,
                result.epgUrl ?: config.epgUrl,
                config.allowedHttpHosts
            )
        )
        // Module times and category orders are written only for completed kinds, and an empty
        // order leaves the previous one in place. `success` is set only when every MediaKind
        // completed.
        prefs.edit().putString("account.${config.id}", outcome).apply {
            val now = System.currentTimeMillis()
            result.completedKinds.forEach { kind ->
                putLong("module.${config.id}.$kind", now)
                result.categoryOrder[kind]?.takeIf { it.isNotEmpty() }?.let { order ->
                    categoryOrders["${config.id}|$kind"] = order
                    putString("category-order.${config.id}.$kind", JSONArray(order).toString())
                }
            }
            if (result.completedKinds.containsAll(MediaKind.entries)) putLong("success.${config.id}", now)
        }.apply()
        result.account?.let { saveAccount(config.id, it) }
    }

    /**
     * The time from start until `import` returns is recorded as the download time. The
     * ImportResult is returned after it has been committed.
     */
    suspend fun importSaved(
        config: ConnectionConfig,
        kinds: Set<MediaKind>,
        onCount: (MediaKind, Int) -> Unit = { _, _ -> },
        onSaving: (Int, Int) -> Unit = { _, _ -> },
        onPhase: suspend (String) -> Unit
    ) = withContext(catalogSaveDispatcher) {
        val started = System.nanoTime()
        val result = import(config, kinds, onCount, onPhase)
        commit(config, result, onSaving, (System.nanoTime() - started) / 1_000_000)
        result
    }

    /**
     * Returns the saved entry when its details are already loaded or it is a channel. Returns the
     * entry unchanged for non-Xtream or unknown sources. Responses are limited to 16 MiB.
     */
    suspend fun details(entry: Entry): Entry {
        return withContext(Dispatchers.IO) {
            val saved = cache.storedDetails(cache.resolved(entry))
            if (saved.detailsLoaded || saved.item.kind == MediaKind.CHANNEL) return@withContext saved
            val config = config(entry.item.sourceId) ?: return@withContext entry
            if (config.type != SourceType.XTREAM) return@withContext entry
            val action = if (entry.item.kind == MediaKind.SERIES) "get_series_info" else "get_vod_info"
            var result: Entry? = null
            for (attempt in 1..3) {
                try {
                    val url = ProviderUrls.api(config, action, entry.providerId, if (entry.item.kind == MediaKind.SERIES) "series_id" else "vod_id")
                    val text = SafeNetwork.text(config, url, 16L * 1024 * 1024)
                    result = XtreamParser.details(text, config, entry)
                    break
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    // Searches the cause chain for a ProviderFailure so that a wrapped HTTP status
                    // is still found.
                    val status = generateSequence<Throwable>(error) { it.cause }
                        .filterIsInstance<ProviderFailure>().firstOrNull()?.statusCode
                    // Client errors are final; other failures are retried after a growing pause
                    if (attempt == 3 || status in listOf(400, 401, 403, 404)) throw error
                    // Example: a 500 on attempt 1 waits 350 ms and attempt 2 waits 700 ms. A
                    // failure on attempt 3 is rethrown.
                    delay(attempt * 350L)
                }
            }
            // Cannot be null here: the loop breaks only after assigning, and every other path
            // throws.
            val loaded = requireNotNull(result)
            cache.update(loaded)
            loaded
        }
    }

    /**
     * Returns the number of programmes saved, or 0 when there is no config, no guide URL or no
     * programme. Channels come from memory if loaded, otherwise from storage.
     */
    suspend fun refreshGuide(source: String, retain: Boolean = true, onProgress: (Int, Int) -> Unit = { _, _ -> }): Int =
        withContext(catalogSaveDispatcher) {
            val config = config(source) ?: return@withContext 0
            if (config.epgUrl.isBlank()) return@withContext 0
            val channelEntries = cache.catalogs[source]?.filter { it.item.kind == MediaKind.CHANNEL } ?: cache.storedChannels(source)
            if (channelEntries.isEmpty()) throw IllegalArgumentException("No hay canales guardados para vincular la guía.")
            var read = 0; var matched = 0; var lastProgress = 0L; val task = currentCoroutineContext()
            val started = System.nanoTime(); var downloaded = started
            val programmes = try {
                // The guide, limited to 96 MiB, is copied to a file first and parsed from that
                // file. This splits the download time from the processing time.
                CatalogDownload(context, vault, source, MediaKind.CHANNEL).use { document ->
                    SafeNetwork.read(config, config.epgUrl, 96L * 1024 * 1024) { input ->
                        document.copyFrom(input, { task.ensureActive() })
                    }
                    downloaded = System.nanoTime()
                    document.open().use { input ->
                        XmltvParser.parse(input, GuideChannels(channelEntries), Instant.now()) { readCount, matchedCount ->
                            task.ensureActive(); read = readCount; matched = matchedCount
                            val now = System.nanoTime()
                            // Progress is reported at most every 200 ms, and once more with the
                            // final counts after parsing.
                            if (now - lastProgress >= 200_000_000L) {
                                onProgress(readCount, matchedCount); lastProgress = now
                            }
                        }
                    }
                }
            } finally {
                // The read and matched counts are saved even when the download or parse fails, so
                // `guideDiagnostic` can report them.
                prefs.edit().putInt("epg-read.$source", read).putInt("epg-matched.$source", matched).apply()
            }
            onProgress(read, matched)
            if (programmes.isEmpty()) return@withContext 0
            cache.saveGuide(source, programmes, retain)
            // Adds the guide timings to the record that `finishCommit` wrote, or starts a new one.
            val trace = diagnostics.read(source) ?: JSONObject()
            diagnostics.save(source, trace
                .put("epgDownloadMs", (downloaded - started) / 1_000_000)
                .put("epgProcessMs", (System.nanoTime() - downloaded) / 1_000_000)
                .put("epgProgrammes", programmes.size))
            prefs.edit().putLong("epg.$source", System.currentTimeMillis()).apply()
            programmes.size
        }

    /**
     * Tries the memory cache first, then loads under an image permit. A null result is not cached,
     * so it is tried again next time.
     */
    suspend fun image(entry: Entry): Bitmap? = withContext(Dispatchers.IO) {
        val url = entry.image ?: return@withContext null
        synchronized(bitmaps) { bitmaps.get(url) } ?: imageSlots.withPermit { savedImages.load(url) }
            ?.also { bitmap -> synchronized(bitmaps) { bitmaps.put(url, bitmap) } }
    }
    fun clearImages() {
        synchronized(bitmaps) { bitmaps.evictAll() }
        savedImages.clear()
    }
    fun imageCacheBytes() = savedImages.bytes()
    /** Prunes unused saved images and drops each pruned key from the memory cache. */
    fun pruneUnusedImages() = savedImages.pruneUnused { url -> synchronized(bitmaps) { bitmaps.remove(url) } }

    /**
     * Each state is published in `loads` and gets its `done` inside the same synchronized block,
     * so code holding the lock always sees `done` set.
     */
    private class LoadState {
        lateinit var done: Deferred<Unit>
        val first = CompletableDeferred<List<Entry>>()
        val catalog = CompletableDeferred<List<Entry>>()
    }
}
