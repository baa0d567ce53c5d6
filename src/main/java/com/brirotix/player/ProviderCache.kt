/*
 * Caches provider catalogs and TV guides in three places: a SQLite database, encrypted per-source
 * snapshot files under the app's files directory, and in-memory maps keyed by source. Reads such
 * as hydrate and loadGuide fill memory from a snapshot file when one can be read, and otherwise
 * page through the database tables. The three imports (publishDownloaded, replaceStaged and
 * replace) rewrite a source's rows inside one transaction, stamp a new library revision, write a
 * fresh snapshot, and then either clear memory or republish it. Per-row edits through update and
 * saveFilterFields write both the catalog and cached_details tables and record in-memory
 * overrides, which resolved and find consult before the resident rows. Counters such as
 * metadataRevision and identityRevisions are bumped so cached views can tell when they must
 * rebuild.
 */
package com.brirotix.player

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.brirotix.player.domain.CatalogFilters
import com.brirotix.player.domain.CatalogMerge
import com.brirotix.player.domain.CatalogSearch
import com.brirotix.player.domain.CatalogSnapshot
import com.brirotix.player.domain.CatalogViews
import com.brirotix.player.domain.ConnectionConfig
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.EntryCodec
import com.brirotix.player.domain.GuideChannels
import com.brirotix.player.domain.GuideSnapshot
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.Programme
import com.brirotix.player.domain.ProviderUrls
import com.brirotix.player.domain.TmdbMatcher
import com.brirotix.player.domain.XtreamParser
import org.json.JSONException
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** SQLite cache of provider catalogs and guides; every payload is encrypted through the vault. */
class ProviderCache(context: Context, private val vault: SecretVault) : SQLiteOpenHelper(
    context,
    "provider_cache_v1.db",
    null,
    3
), Closeable {
    /**
     * Snapshot files are named by ProviderUrls.stableId of the source, not by the raw source
     * string; libraryDir below uses the same scheme.
     */
    private val guideDir = File(context.filesDir, "guide_v2")
    private val libraryDir = File(context.filesDir, "library_v2")
    /**
     * Incremented by saveFilterFields, update and each of the three imports, so observers can tell
     * that stored rows changed.
     */
    val metadataRevision = AtomicLong(0L)

    /** Rows updated in memory, keyed by "source|id". */
    private val overrides = ConcurrentHashMap<String, Entry>()
    /**
     * Keys whose override holds only the metadata form (written by update with remember=false).
     * storedDetails ignores such an override and reads the full row from the database instead.
     */
    private val compactOverrides = ConcurrentHashMap.newKeySet<String>()
    /**
     * Per-source filter metadata, built lazily by savedFilterMetadata and patched in place by
     * updateFilterMetadata; a source has no entry until it is first requested.
     */
    private val filterRows = ConcurrentHashMap<String, ConcurrentHashMap<String, SavedFilterMetadata>>()
    /**
     * Resident rows per source, indexed by item id alone, so it holds one row per id whatever the
     * kind.
     */
    private val bySource = ConcurrentHashMap<String, Map<String, Entry>>()
    /**
     * Per-source counter, bumped when a row's visible identity may have changed; libraryRows
     * rebuilds its resolved list when this value differs from the one it cached.
     */
    private val identityRevisions = ConcurrentHashMap<String, Long>()
    /**
     * Memo for libraryRows, one per source.
     */
    private val identityRows = ConcurrentHashMap<String, LibraryRows>()
    val views = CatalogViews()
    /**
     * The published resident list per source. libraryRows and residentRevision compare this list
     * instance by reference, not by content.
     */
    val catalogs = ConcurrentHashMap<String, List<Entry>>()
    /**
     * Pairs the exact list instance placed in catalogs with the stored library revision it was
     * loaded or written at.
     */
    private val residentRevisions = ConcurrentHashMap<String, Pair<List<Entry>, Long>>()
    /**
     * Per-kind row counts held in memory; storeCounts mirrors them into countPrefs so the counts
     * survive eviction and restarts.
     */
    private val moduleCounts = ConcurrentHashMap<String, Map<MediaKind, Int>>()
    private val countPrefs = context.getSharedPreferences("catalog_counts_v2", Context.MODE_PRIVATE)
    /**
     * Sources whose catalog load finished; trimMemory evicts only these. hydrate and replace add a
     * source to both this set and catalogReady.
     */
    val complete = ConcurrentHashMap.newKeySet<String>()
    val catalogReady = ConcurrentHashMap.newKeySet<String>()

    /**
     * Each call builds a new handle over the same file; encryption and decryption are delegated to
     * the vault with a purpose that GuideSnapshot supplies.
     */
    private fun guideSnapshot(source: String) = GuideSnapshot(
        File(guideDir, ProviderUrls.stableId(source) + ".bin"),
        { bytes, purpose -> vault.encryptBytes(bytes, purpose) },
        { sealed, purpose -> vault.decryptBytes(sealed, purpose) }
    )

    /** Year, rating and genres of every saved non-channel row of a source, cached per source. */
    @Synchronized
    internal fun savedFilterMetadata(source: String, check: () -> Unit = {}): Map<String, SavedFilterMetadata> {
        // Once a map is cached, later saves reach it only through updateFilterMetadata;
        // invalidateFilterMetadata forces the next call to rescan.
        filterRows[source]?.let { return it }
        val values = ConcurrentHashMap<String, SavedFilterMetadata>()
        readableDatabase.query(
            "cached_details", arrayOf("kind", "id", "payload"), "source=?", arrayOf(source),
            null, null, null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // check runs once per row, so a caller can abort a long scan by throwing from it.
                check()
                // Channels carry no filter metadata.
                if (cursor.getString(0) != "CHANNEL") {
                    // The purpose string "catalog|source|kind|id" is rebuilt from the row's own
                    // columns; it must match the string purpose() and values() used when the row
                    // was written.
                    val id = cursor.getString(1)
                    val kind = cursor.getString(0)
                    values[id] = SavedFilterMetadata.decode(
                        vault.decryptCache(cursor.getString(2), "catalog|$source|$kind|$id")
                    )
                }
            }
        }
        // The map is stored only after the whole scan completes; an exception from check or from
        // decryption leaves the source uncached. Only cached_details is scanned, so rows present
        // only in catalog do not appear.
        filterRows[source] = values
        return values
    }

    @Synchronized
    private fun invalidateFilterMetadata(source: String) {
        // The next savedFilterMetadata call rebuilds the map from cached_details.
        filterRows.remove(source)
    }

    @Synchronized
    private fun updateFilterMetadata(entry: Entry) {
        // This only patches a map that is already built; when none exists, the next full scan
        // picks the row up from cached_details.
        filterRows[entry.item.sourceId]?.put(
            entry.item.id,
            SavedFilterMetadata(entry.year, entry.rating, entry.genres),
        )
    }

    /** Resolved rows remembered for one base list and identity revision. */
    private data class LibraryRows(val base: List<Entry>, val revision: Long, val rows: List<Entry>)

    /**
     * Returns the resident list with overrides and resident rows applied through resolved. A cache
     * hit needs both the same list instance (===) and the same revision. For example, after
     * hydrate publishes a new list the reference differs, so the rows are rebuilt even if the
     * revision is unchanged.
     */
    @Synchronized
    fun libraryRows(source: String): List<Entry> {
        val base = catalogs[source] ?: emptyList()
        val revision = identityRevisions[source] ?: 0L
        identityRows[source]?.takeIf { it.base === base && it.revision == revision }?.let {
            return it.rows
        }
        /**
         * While no identity revision has been recorded for the source, the base list is returned
         * as is, without mapping every row.
         */
        val rows = if (revision == 0L) base else base.map(::resolved)
        identityRows[source] = LibraryRows(base, revision, rows)
        return rows
    }

    /**
     * Library snapshot handle for a source; like guideSnapshot, it is rebuilt on every call.
     */
    private fun snapshot(source: String) = CatalogSnapshot(
        File(libraryDir, ProviderUrls.stableId(source) + ".bin"),
        { bytes, purpose -> vault.encryptBytes(bytes, purpose) },
        { sealed, purpose -> vault.decryptBytes(sealed, purpose) }
    )

    /** Stored library revision of a source, or 0 when none was saved. */
    private fun generation(source: String) = readableDatabase.rawQuery(
        "SELECT revision FROM library_revision WHERE source=?",
        arrayOf(source)
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }

    /**
     * Lookup order: in-memory override, then the resident row with the same id, then the argument
     * itself. An edit made through update therefore wins over the loaded catalog row.
     */
    fun resolved(e: Entry): Entry = overrides[e.item.sourceId + "|" + e.item.id]
        ?: bySource[e.item.sourceId]?.get(e.item.id)
        ?: e

    /**
     * Uses the same order as resolved but returns null instead of falling back to a
     * caller-supplied row.
     */
    fun find(source: String, id: String): Entry? =
        overrides[source + "|" + id] ?: bySource[source]?.get(id)

    /**
     * Skips overrides and returns only the row loaded from the catalog or snapshot.
     */
    fun rawFind(source: String, id: String): Entry? = bySource[source]?.get(id)

    /**
     * Returns the full row, including description, cast and episodes. A full override answers
     * directly; otherwise the database is read and, when remember is true, the result becomes the
     * override for later calls.
     */
    fun storedDetails(e: Entry, remember: Boolean = true): Entry {
        val key = e.item.sourceId + "|" + e.item.id
        // Compact overrides are skipped because they lack the fields this method exists to supply.
        overrides[key]?.takeIf { key !in compactOverrides }?.let { return it }
        // Saved details take precedence over the catalog row.
        for (table in listOf("cached_details", "catalog")) {
            // The lookup key includes kind, so rows of different kinds that share an id stay
            // apart.
            readableDatabase.query(
                table,
                arrayOf("payload"),
                "source=? AND kind=? AND id=?",
                arrayOf(e.item.sourceId, e.item.kind.name, e.item.id),
                null,
                null,
                null,
            ).use { c ->
                if (c.moveToFirst()) {
                    // Decrypts with purpose(e), which is built from the caller's entry, so e must
                    // carry the row's real source, kind and id.
                    val saved = EntryCodec.decode(vault.decryptCache(c.getString(0), purpose(e)))
                    // saveFilterFields passes remember=false so that its read does not replace
                    // what is held in memory.
                    if (remember) {
                        overrides[key] = saved
                        // After this, the key counts as a full override and later calls return it
                        // without touching the database.
                        compactOverrides.remove(key)
                    }
                    return saved
                }
            }
        }
        // When neither table has the row, the input comes back unchanged and nothing is
        // remembered.
        return e
    }

    /**
     * Gives a revision only when rows is the very list stored for the source; a filtered or copied
     * list yields null.
     */
    fun residentRevision(source: String, rows: List<Entry>): Long? =
        residentRevisions[source]?.takeIf { it.first === rows }?.second

    /**
     * Clears every in-memory structure for a source. The database, the snapshot files,
     * moduleCounts and the count preferences are left alone, so savedCounts keeps answering.
     */
    @Synchronized
    fun evictMemory(source: String) {
        // The single-channel marker refers to guide data that is dropped below.
        if (loadedGuideChannel?.first == source) loadedGuideChannel = null
        invalidateFilterMetadata(source)
        catalogs.remove(source)
        residentRevisions.remove(source)
        bySource.remove(source)
        identityRows.remove(source)
        identityRevisions.remove(source)
        // Override keys have the form "source|id", so a prefix match selects exactly this source.
        overrides.keys.removeAll { it.startsWith("$source|") }
        compactOverrides.removeAll { it.startsWith("$source|") }
        complete.remove(source)
        catalogReady.remove(source)
        guides.remove(source)
        guideIndex.remove(source)
        guideReady.remove(source)
        views.invalidate(source)
    }

    /**
     * Copies the keys before evicting so the map is not changed while being iterated. Sources
     * still being hydrated are not in complete, so they are kept.
     */
    fun trimMemory(keep: Set<String>) {
        catalogs.keys.toList()
            .filter { it !in keep && it in complete }
            .forEach(::evictMemory)
    }

    /** Counts from memory, otherwise the ones saved in preferences. */
    fun savedCounts(source: String): Map<MediaKind, Int> = moduleCounts[source] ?: buildMap {
            // The fallback has an entry for every kind, with 0 where nothing was saved, and is not
            // cached into moduleCounts.
            MediaKind.entries.forEach {
                put(
                    it,
                    countPrefs.getInt("$source|$it", 0)
                )
            }
        }

    /**
     * Does nothing if counts are already in memory. Any failure to read counts from the snapshot,
     * including a missing file, is swallowed and leaves counts unset.
     */
    fun primeCounts(source: String) {
        if (moduleCounts.containsKey(source)) return
        runCatching { snapshot(source).counts() }.getOrNull()?.let {
            storeCounts(
                source,
                it
            )
        }
    }

    /**
     * Every kind is written, with 0 for kinds absent from counts, so the stale count of a vanished
     * kind is overwritten. The preferences are saved asynchronously through apply.
     */
    private fun storeCounts(source: String, counts: Map<MediaKind, Int>) {
        moduleCounts[source] = counts
        countPrefs.edit().apply {
            MediaKind.entries.forEach { putInt("$source|$it", counts[it] ?: 0) }
        }.apply()
    }

    /**
     * Full programme lists per source. guideReady marks the sources whose whole guide is resident,
     * and loadGuide returns at once for those.
     */
    val guides = ConcurrentHashMap<String, List<Programme>>()
    val guideReady = ConcurrentHashMap.newKeySet<String>()
    /**
     * The (source, channel key) pair when only one channel's programmes are resident. It is
     * volatile because guideChannelReady reads it without the lock.
     */
    @Volatile private var loadedGuideChannel: Pair<String, String>? = null

    /**
     * Checks only the snapshot file, not the guide table.
     */
    fun hasSavedGuide(source: String): Boolean = guideSnapshot(source).exists()

    /**
     * True only while that exact channel was loaded alone; loadGuide clears the marker, so a fully
     * loaded guide answers false here.
     */
    fun guideChannelReady(entry: Entry): Boolean =
        loadedGuideChannel == (entry.item.sourceId to GuideChannels.key(entry))

    /**
     * Narrows the source's guide memory to one channel and drops all other sources. The readiness
     * flags and the selected list are captured first because trimGuides and the assignments below
     * overwrite them.
     */
    fun retainGuideChannel(entry: Entry) {
        val source = entry.item.sourceId
        val channel = GuideChannels.key(entry)
        val sourceReady = source in guideReady
        val selectedReady = guideChannelReady(entry)
        val selected = guideIndex[source]?.get(channel) ?: emptyList()
        // Only the selected channel of this source stays in memory.
        trimGuides(setOf(source))
        guides[source] = selected
        guideIndex[source] = mapOf(channel to selected)
        guideReady.remove(source)
        // The marker is set only when the channel's programmes really were in memory, either from
        // a ready full guide or from an earlier single-channel load; otherwise it is null, so
        // loadGuideChannel reads the channel from disk. Because guideReady is removed, a later
        // loadGuide reloads the whole guide.
        loadedGuideChannel = if (sourceReady || selectedReady) source to channel else null
    }

    /** Keeps the guides of source and only the playing channel of another source. */
    fun retainGuideSource(source: String, playing: Entry?) {
        // The playing entry is kept only when it belongs to a different source; a channel of
        // source itself is covered by keeping source whole.
        val keep = playing?.takeIf { it.item.sourceId != source }
        val retainedSource = keep?.item?.sourceId
        val selected = keep?.let { guideIndex[it.item.sourceId]?.get(GuideChannels.key(it)) } ?: emptyList()
        // trimGuides also clears loadedGuideChannel when its source is in neither kept set.
        trimGuides(setOfNotNull(source, retainedSource))
        if (keep != null) {
            val channel = GuideChannels.key(keep)
            // The other source is cut to the playing channel and unmarked as ready, so a later
            // loadGuide for it reloads the full guide. The single-channel marker is not set here.
            guides[keep.item.sourceId] = selected
            guideIndex[keep.item.sourceId] = mapOf(channel to selected)
            guideReady.remove(keep.item.sourceId)
        }
    }

    /** Loads the whole saved guide of source; exclusive first keeps only it and the playing channel. */
    fun hydrateGuide(source: String, exclusive: Boolean, playing: Entry?) {
        // loadGuide returns immediately if the source is already ready, so this only narrows
        // memory in that case.
        if (exclusive) retainGuideSource(source, playing)
        loadGuide(source)
    }

    /**
     * Brings one channel into memory. If retainGuideChannel already left that channel resident, it
     * returns; otherwise only that channel is read from the snapshot. A missing file still marks
     * the channel as loaded with an empty list, and read errors propagate to the caller.
     */
    @Synchronized
    fun loadGuideChannel(entry: Entry) {
        retainGuideChannel(entry)
        if (guideChannelReady(entry)) return
        val source = entry.item.sourceId
        val channel = GuideChannels.key(entry)
        val saved = guideSnapshot(source)
        val programs =
            if (saved.exists()) saved.read(
                source,
                channel
            ) else emptyList()
        guides[source] = programs
        guideIndex[source] = mapOf(channel to programs)
        loadedGuideChannel = source to channel
    }

    /**
     * Looks up the raw channel key only, with an empty list when the source or channel is missing.
     */
    fun programmes(source: String, channel: String): List<Programme> =
        guideIndex[source]?.get(channel) ?: emptyList()

    /** Looks up by channel key first, then by EPG id. */
    fun programmes(entry: Entry): List<Programme> =
        guideIndex[entry.item.sourceId]?.let {
            // The EPG id is tried only when the key lookup returns null; an empty list stored
            // under the key is returned as it is.
            it[
                    GuideChannels.key(entry)
            ] ?: it[entry.epgId]
        } ?: emptyList()

    /**
     * Channel id to programmes per source: grouped by channelId for full guides, and a single
     * entry when only one channel is resident.
     */
    private val guideIndex = ConcurrentHashMap<String, Map<String, List<Programme>>>()

    /**
     * Creates the full version 3 schema on a fresh install. The helper creators use IF NOT EXISTS,
     * so onUpgrade and onOpen can call them again.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // The primary key includes kind, so the same id may appear once per kind. The title column
        // holds the normalized title written by values, which the catalog_title index covers.
        db.execSQL("CREATE TABLE catalog(source TEXT NOT NULL,kind TEXT NOT NULL,id TEXT NOT NULL,title TEXT NOT NULL,payload TEXT NOT NULL,PRIMARY KEY(source,kind,id))")
        db.execSQL("CREATE INDEX catalog_title ON catalog(source,kind,title)")
        // Guide rows are keyed by channel and start time, so two programmes of one channel with
        // the same start occupy one row.
        db.execSQL("CREATE TABLE guide(source TEXT NOT NULL,channel TEXT NOT NULL,start INTEGER NOT NULL,payload TEXT NOT NULL,PRIMARY KEY(source,channel,start))")
        db.execSQL("CREATE INDEX guide_window ON guide(source,start)")
        createRevisionTables(db)
        createTmdbTable(db)
        createImportTable(db)
    }

    private fun createRevisionTables(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS library_revision(source TEXT PRIMARY KEY,revision INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS cached_details(source TEXT NOT NULL,kind TEXT NOT NULL,id TEXT NOT NULL,title TEXT NOT NULL,payload TEXT NOT NULL,PRIMARY KEY(source,kind,id))")
    }

    /**
     * A version 1 database lacks the revision tables and anything below version 3 lacks
     * tmdb_local. For example, an upgrade from 1 to 3 runs both creators.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) createRevisionTables(db)
        if (oldVersion < 3) createTmdbTable(db)
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // The fingerprint table is not tied to a schema version, so it is ensured on every open.
        createImportTable(db)
    }

    private fun createImportTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS import_fingerprints(source TEXT NOT NULL,kind TEXT NOT NULL,id TEXT NOT NULL,digest TEXT NOT NULL,PRIMARY KEY(source,kind,id))")
    }

    private fun createTmdbTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS tmdb_local(key TEXT PRIMARY KEY,payload TEXT NOT NULL)")
    }

    /**
     * Returns null when the key is absent or when decrypting or parsing the payload throws. The
     * purpose "tmdb|key" matches the one tmdbWrite uses.
     */
    fun tmdbRead(key: String): JSONObject? = readableDatabase.query(
        "tmdb_local",
        arrayOf("payload"),
        "key=?",
        arrayOf(key),
        null,
        null,
        null
    ).use {
        if (it.moveToFirst()) runCatching { JSONObject(vault.decryptCache(it.getString(0), "tmdb|" + key)) }.getOrNull() else null
    }

    /**
     * Replaces any previous value for the key. When called from saveFilterFields, the write runs
     * on the same thread inside that method's transaction and commits or rolls back with it.
     */
    fun tmdbWrite(key: String, value: JSONObject) {
        writableDatabase.insertWithOnConflict(
            "tmdb_local",
            null,
            ContentValues().apply {
                put("key", key)
                put("payload", vault.encryptCache(value.toString(), "tmdb|$key"))
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /** Stored library revision used by filters. */
    fun filterGeneration(source: String) = generation(source)

    /**
     * A null kind counts every non-channel row of the source; for example, null binds "CHANNEL" to
     * "kind!=?". COUNT(*) always yields one row, so moveToFirst is not checked.
     */
    fun filterCount(source: String, kind: MediaKind?): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM catalog WHERE source=? AND " + if (kind == null) "kind!=?" else "kind=?",
        arrayOf(source, kind?.name ?: "CHANNEL")
    ).use {
        it.moveToFirst()
        it.getInt(0)
    }

    /**
     * Keyset paging by rowid: pass the last rowid of the previous page, or a value below every
     * rowid for the first page. NOT INDEXED keeps the scan in rowid order, and the limit is
     * checked to 1..32 before it is placed into the SQL text.
     */
    @Throws(JSONException::class)
    fun filterPage(source: String, kind: MediaKind?, after: Long, limit: Int): List<Pair<Long, Entry>> {
        require(limit in 1..32)
        return readableDatabase.rawQuery(
            "SELECT rowid,payload,kind,id FROM catalog NOT INDEXED WHERE source=? AND rowid>? AND " +
                (if (kind == null) "kind!=?" else "kind=?") +
                " ORDER BY rowid LIMIT $limit",
            arrayOf(source, after.toString(), kind?.name ?: "CHANNEL")
        ).use {
            buildList {
                while (it.moveToNext()) {
                    // Kind and id come from the row itself so that the decryption purpose matches
                    // what was written.
                    val rowKind = it.getString(2)
                    val id = it.getString(3)
                    val payload = vault.decryptCache(it.getString(1), "catalog|$source|$rowKind|$id")
                    // Episodes and cast are not needed for filtering and are dropped before decoding.
                    val compactPayload = JSONObject(payload).apply { remove("episodes"); remove("cast") }
                    // Returning the rowid with each entry lets the caller pass it back as after
                    // for the next page.
                    add(it.getLong(0) to EntryCodec.decode(compactPayload.toString()))
                }
            }
        }
    }

    /**
     * Fills missing year, genres and TMDB id of a saved row and stores optional TMDB cache values
     * in the same transaction. Returns the saved row unchanged when it is no longer in the catalog.
     */
    @Synchronized
    fun saveFilterFields(
        row: Entry,
        year: Int?,
        genres: Set<String>,
        tmdbId: Int?,
        cacheKey: String? = null,
        cacheValue: JSONObject? = null,
        matchFields: Pair<String, JSONObject>? = null,
    ): Entry {
        // Reads the full stored row without replacing the in-memory override.
        val current = storedDetails(row, remember = false)
        // Existing values win. A year outside 1800..2100 counts as missing: current year 0 with
        // year 1999 gives 1999, while current 2005 stays 2005. Genres are filled only when empty,
        // and the TMDB id only when null.
        val updated = current.copy(
            year = current.year?.takeIf { it in 1800..2100 } ?: year,
            genres = current.genres.ifEmpty { genres },
            tmdbId = current.tmdbId ?: tmdbId,
        )
        // One transaction covers the catalog update, the cached_details copy and both TMDB cache
        // writes.
        writableDatabase.beginTransaction()
        try {
            // When nothing changes, only the TMDB cache writes run.
            if (updated != current) {
                val data = values(updated)
                val changed = writableDatabase.update("catalog", data, "source=? AND kind=? AND id=?", arrayOf(row.item.sourceId, row.item.kind.name, row.item.id))
                // Returning inside try ends the transaction without marking it successful, so
                // nothing commits and memory is left untouched.
                if (changed == 0) return current
                // cached_details receives the same full row, so later storedDetails reads see the
                // filled fields.
                writableDatabase.insertWithOnConflict("cached_details", null, data, SQLiteDatabase.CONFLICT_REPLACE)
            }
            if (cacheKey != null && cacheValue != null) tmdbWrite(cacheKey, cacheValue)
            matchFields?.let { (key, value) -> tmdbWrite(key, value) }
            writableDatabase.setTransactionSuccessful()
        } finally {
            writableDatabase.endTransaction()
        }
        val key = row.item.sourceId + "|" + row.item.id
        // Compact overrides stay compact in memory.
        if (overrides.containsKey(key)) {
            // Only an existing override is refreshed, kept compact if it was compact; rows without
            // an override keep relying on the database.
            overrides[key] = if (key in compactOverrides) metadata(updated) else updated
            // The identity revision moves only when year or TMDB id changed, not when only genres
            // were filled.
            if (updated.year != current.year || updated.tmdbId != current.tmdbId) {
                identityRevisions.merge(row.item.sourceId, 1L, Long::plus)
            }
        }
        // Runs even when the row has no override, so a built filter map stays current.
        updateFilterMetadata(updated)
        metadataRevision.incrementAndGet()
        return updated
    }

    /**
     * The encryption purpose shared by values, storedDetails and the merge paths; any change makes
     * existing payloads unreadable under the new string.
     */
    private fun purpose(entry: Entry) =
        "catalog|${entry.item.sourceId}|${entry.item.kind}|${entry.item.id}"

    /**
     * Loads a source's catalog into memory. The snapshot is tried first and may call publish
     * early; otherwise the catalog table is paged 64 rows at a time. The final lists, revision and
     * counts are then installed, readiness is marked, the snapshot is rewritten when needed, and
     * the guide is optionally loaded.
     */
    fun hydrate(
        source: String,
        restoreGuide: Boolean = true,
        onCatalogReady: () -> Unit = {},
        onFirst: (List<Entry>) -> Unit = {}
    ) {
        val loaded = ArrayList<Entry>()
        val snap = snapshot(source)
        val revision = generation(source)
        // Installs a partial or early list and calls onFirst. It does not set residentRevisions,
        // so residentRevision stays null until the final list is installed.
        fun publish(rows: List<Entry>) {
            catalogs[source] = rows; moduleCounts[source] = rows.groupingBy { it.item.kind }.eachCount()
            bySource[source] = rows.associateBy { it.item.id }; onFirst(rows)
        }
        // The reader receives the stored revision; an exception or a null result falls back to
        // reading the table.
        val restored = if (snap.exists()) runCatching { snap.read(source, revision, ::publish) }.getOrNull() else null
        if (restored == null) {
            // cursor holds the last rowid read, so each page continues after the previous one.
            var cursor = 0L; var firstScreen = false
            while (true) {
                var rows = 0
                readableDatabase.rawQuery("SELECT rowid,kind,id,payload FROM catalog NOT INDEXED WHERE rowid>? AND source=? ORDER BY rowid LIMIT 64", arrayOf(cursor.toString(), source)).use { c ->
                    while (c.moveToNext()) {
                        cursor = c.getLong(0); rows++
                        // Only compact metadata stays resident; full rows are read when needed.
                        loaded += metadata(EntryCodec.decode(vault.decryptCache(c.getString(3), "catalog|$source|${c.getString(1)}|${c.getString(2)}")))
                    }
                }
                // onFirst runs once, after the first non-empty page. With 150 rows, 64 are
                // published first and the rest only accumulate until the final install. An empty
                // table breaks at once and onFirst never runs.
                if (rows == 0) break; if (!firstScreen) {
                    publish(loaded.toList()); firstScreen = true
                }
            }
        } else loaded += restored
        // A copy, so the resident list is independent of loaded. The same instance goes into
        // residentRevisions and catalogs, which makes residentRevision match catalogs[source].
        val snapshotEntries = loaded.toList()
        residentRevisions[source] = snapshotEntries to revision
        catalogs[source] = snapshotEntries; storeCounts(source, loaded.groupingBy { it.item.kind }.eachCount())
        bySource[source] = loaded.associateBy { it.item.id }
        // Forces libraryRows to rebuild against the new list.
        identityRevisions.merge(source, 1L, Long::plus)
        // complete is set last, after the callback, so trimMemory cannot evict the source before
        // onCatalogReady has run.
        catalogReady += source; onCatalogReady(); complete += source
        // The snapshot is rewritten when rows came from the database or when the snapshot reports
        // that it needs the compact upgrade; write failures are ignored.
        if (restored == null || runCatching { snap.needsCompactUpgrade() }.getOrDefault(false)) {
            runCatching { snap.write(source, revision, loaded, metadataOnly = true) }
        }
        if (restoreGuide) loadGuide(source)
    }

    /**
     * Loads the whole guide of a source, preferring the snapshot file and falling back to the
     * guide table ordered by start time.
     */
    @Synchronized
    fun loadGuide(source: String) {
        if (source in guideReady) return
        // A single loaded channel no longer describes what is in memory once the whole guide loads.
        loadedGuideChannel = null
        val restored = runCatching {
            // Any failure while reading the snapshot yields null and falls back to the table.
            if (guideSnapshot(source).exists()) guideSnapshot(source).read(source) else null
        }.getOrNull()
        if (restored != null) {
            guides[source] = restored
            guideIndex[source] = restored.groupBy { it.channelId }
            guideReady += source
            return
        }
        val list = ArrayList<Programme>()
        readableDatabase.query(
            "guide",
            arrayOf("channel", "start", "payload"),
            "source=?",
            arrayOf(source),
            null,
            null,
            "start"
        ).use {
            while (it.moveToNext()) {
                // Each payload decrypts under "guide|source|channel|start", taken from the row's
                // own columns.
                val json = JSONObject(
                    vault.decryptCache(
                        it.getString(2),
                        "guide|$source|${it.getString(0)}|${it.getLong(1)}"
                    )
                )
                list += Programme(
                    it.getString(0),
                    Instant.ofEpochMilli(it.getLong(1)),
                    json.takeIf { it.has("stop") }?.getLong("stop")?.let(Instant::ofEpochMilli),
                    json.getString("title"),
                    json.optString("description"),
                    json.optBoolean("estimated"),
                    json.optJSONArray("categories").strings().toSet()
                )
            }
        }
        // Save a snapshot of the guide read from the database.
        if (list.isNotEmpty()) runCatching { guideSnapshot(source).write(source, list) }
        // An empty result still marks the source ready, so the table is not queried again until
        // trimGuides or evictMemory clears the flag.
        guides[source] = list
        guideIndex[source] = list.groupBy { it.channelId }
        guideReady += source
    }

    /**
     * Builds the row used for both catalog and cached_details. The title is normalized for the
     * title index, and the payload is the encrypted encoding of the full entry.
     */
    private fun values(entry: Entry) = ContentValues().apply {
        put("source", entry.item.sourceId)
        put("kind", entry.item.kind.name)
        put("id", entry.item.id)
        put("title", CatalogSearch.normalize(entry.item.title))
        put("payload", vault.encryptCache(EntryCodec.encode(entry), purpose(entry)))
    }

    /** Drops description, episodes, cast and the loaded-details flag. */
    private fun metadata(e: Entry): Entry {
        // Returns the same instance when there is nothing to drop, which avoids a copy.
        if (e.description.isEmpty() && e.episodes.isEmpty() && e.cast.isEmpty() && !e.detailsLoaded) return e
        return e.copy(description = "", cast = emptyList(), episodes = emptyList(), detailsLoaded = false)
    }

    /** Reads the saved channels of a source in pages of 64 rows. */
    fun storedChannels(source: String): List<Entry> {
        // The result is compact and is not cached; every call reads the table again.
        val loaded = ArrayList<Entry>()
        var cursor = 0L
        while (true) {
            var rows = 0
            readableDatabase.rawQuery(
                "SELECT rowid,id,payload FROM catalog NOT INDEXED WHERE rowid>? AND source=? AND kind=? ORDER BY rowid LIMIT 64",
                arrayOf(cursor.toString(), source, "CHANNEL"),
            ).use {
                while (it.moveToNext()) {
                    cursor = it.getLong(0)
                    rows += 1
                    loaded += metadata(
                        EntryCodec.decode(
                            vault.decryptCache(it.getString(2), "catalog|$source|CHANNEL|${it.getString(1)}"),
                        ),
                    )
                }
            }
            // A page with no rows ends the loop; cursor carries the last rowid into the next
            // query.
            if (rows == 0) return loaded
        }
    }

    /** Writes the downloaded modules in one transaction; a failing module keeps its previous rows. */
    @Synchronized
    @Throws(IOException::class)
    internal fun publishDownloaded(
        config: ConnectionConfig,
        downloads: List<DownloadedCatalog>,
        check: () -> Unit = {},
        onCount: (MediaKind, Int) -> Unit = { _, _ -> }
    ): PublishedCatalog {
        // All writes for this import go through one writable database handle and one outer
        // transaction.
        val source = config.id; val operation = writableDatabase
        // The new revision is the current time in milliseconds, but at least old + 1. For example,
        // with old 5000 and a clock reading 4000, the revision is 5001.
        val old = generation(source); val revision = maxOf(System.currentTimeMillis(), old + 1)
        // The previous rows come from the snapshot, used only when it exists and is in the current
        // compact form. They let unchanged rows be reused and give failed modules back their old
        // rows.
        val rollback = runCatching { snapshot(source).takeIf { it.exists() && !it.needsCompactUpgrade() }?.read(source, old) }.getOrNull()
        val completed = linkedMapOf<MediaKind, List<Entry>>()
        val skipped = mutableListOf<String>()
        val totals = CatalogWriteCounts()
        // Interns category sets so that rows with equal categories share one set instance.
        val categoryFamily = HashMap<Set<String>, Set<String>>()
        val writeStart = System.nanoTime()
        operation.beginTransaction()
        try {
            // Rows are written through the writer and fingerprints through one compiled statement;
            // both are closed by use before the transaction ends.
            CatalogRowWriter(operation, vault).use { writer ->
                operation.compileStatement(
                    "INSERT OR REPLACE INTO import_fingerprints(source,kind,id,digest) VALUES(?,?,?,?)",
                ).use { digestInsert ->
                    downloads.forEach { download ->
                        check()
                        // Per-module state: rows imported in this pass, outcome codes per id, and
                        // every id already stored for the kind with its fingerprint.
                        val kind = download.kind
                        val imported = linkedMapOf<String, Entry>()
                        val imports = hashMapOf<String, Int>()
                        val existingDigests = hashMapOf<String, String?>()
                        // The empty string sorts before every id, so the first page starts at the
                        // beginning. Pages of 512 ordered by id load all existing ids, with a null
                        // digest where no fingerprint row exists.
                        var digestCursor = ""
                        while (true) {
                            check()
                            var digestRows = 0
                            operation.rawQuery(
                                "SELECT c.id,f.digest FROM catalog c LEFT JOIN import_fingerprints f " +
                                    "ON f.source=c.source AND f.kind=c.kind AND f.id=c.id " +
                                    "WHERE c.source=? AND c.kind=? AND c.id>? ORDER BY c.id LIMIT 512",
                                arrayOf(source, kind.name, digestCursor),
                            ).use { cursor ->
                                while (cursor.moveToNext()) {
                                    val id = cursor.getString(0)
                                    existingDigests[id] = if (cursor.isNull(1)) null else cursor.getString(1)
                                    digestRows += 1
                                    digestCursor = id
                                }
                            }
                            if (digestRows == 0) break
                        }
                        // Snapshot rows of this kind, by id, used for the unchanged fast path.
                        val oldMetadata = (rollback ?: emptyList()).asSequence()
                            .filter { it.item.kind == kind }
                            .associateBy { it.item.id }
                        // Single-element arrays hold the counter and the last report time that the
                        // visitor callback updates.
                        val processed = intArrayOf(0)
                        val lastProgress = longArrayOf(System.nanoTime())
                        // Row writes use a savepoint so a failure discards exactly this module.
                        operation.execSQL("SAVEPOINT catalog_module")
                        try {
                            download.file.open().use { input ->
                                XtreamParser.visitCatalog(input.reader(), config, kind, download.categories) { entry ->
                                    if (processed[0]++ % 64 == 0) check()
                                    val identifier = entry.item.id
                                    // True when this id already appeared earlier in the same
                                    // download.
                                    val duplicate = imported.containsKey(identifier)
                                    val encodedCandidate = EntryCodec.encode(entry)
                                    // The fingerprint of the incoming record under a purpose tied
                                    // to source, kind and id; it is compared with the digest
                                    // stored by the previous import.
                                    val candidateFingerprint = vault.fingerprintCache(
                                        encodedCandidate,
                                        "provider-record-v1|$source|$kind|$identifier",
                                    )
                                    val preserved = oldMetadata[identifier]
                                    // Fast path: a first occurrence whose snapshot row exists and
                                    // whose stored digest equals the new fingerprint. The snapshot
                                    // row is reused, counted as unchanged, and nothing is written
                                    // to the database.
                                    if (!duplicate && preserved != null && existingDigests[identifier] == candidateFingerprint) {
                                        imported[identifier] = preserved.canonical(source, categoryFamily)
                                        imports[identifier] = 0
                                        // Progress is reported at most every 250 rows and only
                                        // when at least 150 ms passed since the last report.
                                        if (processed[0] % 250 == 0 && System.nanoTime() - lastProgress[0] >= 150_000_000L) {
                                            onCount(kind, imported.size)
                                            lastProgress[0] = System.nanoTime()
                                        }
                                        return@visitCatalog
                                    }
                                    // The stored row is read only when the id existed before or
                                    // was already written in this pass, in which case the row
                                    // written earlier in this transaction is read back.
                                    val database = if (duplicate || identifier in existingDigests) {
                                        operation.rawQuery(
                                            "SELECT payload FROM catalog WHERE source=? AND kind=? AND id=?",
                                            arrayOf(source, kind.name, identifier),
                                        ).use { row ->
                                            if (row.moveToFirst()) EntryCodec.decode(
                                                vault.decryptCache(
                                                    row.getString(0),
                                                    "catalog|$source|${kind}|$identifier",
                                                ),
                                            ) else null
                                        }
                                    } else {
                                        null
                                    }
                                    val incoming = if (duplicate && database != null) {
                                        // A repeated id keeps the categories of the row already written.
                                        XtreamParser.retainCategories(entry, database)
                                    } else {
                                        entry
                                    }
                                    // Stored data is kept only for the same title. When both sides
                                    // have a TMDB id they must match; otherwise the raw or
                                    // cleaned-and-normalized titles must match, and the years must
                                    // not conflict. For example, incoming year 2020 with no stored
                                    // year passes the year test.
                                    val compatible = database != null &&
                                        if (incoming.tmdbId != null && database.tmdbId != null) {
                                            incoming.tmdbId == database.tmdbId
                                        } else {
                                            (
                                                incoming.item.title == database.item.title ||
                                                    CatalogSearch.normalize(TmdbMatcher.clean(incoming.item.title)) == CatalogSearch.normalize(
                                                        TmdbMatcher.clean(database.item.title),
                                                    )
                                                ) &&
                                                (
                                                    CatalogFilters.year(incoming) == null || CatalogFilters.year(database) == null ||
                                                        CatalogFilters.year(incoming) == CatalogFilters.year(database)
                                                    )
                                        }
                                    // The stored row is offered to the merge only when compatible;
                                    // revision is passed along with it.
                                    val final = CatalogMerge.preserve(
                                        incoming,
                                        database.takeIf { compatible },
                                        revision,
                                    )
                                    // A new id is added and a changed row is written; a row equal
                                    // to the stored one is not written.
                                    if (database == null) writer.add(final) else if (final != database) writer.change(final)
                                    // Codes: 2 means added (id absent before this import), 1
                                    // changed, 0 unchanged. A duplicate id that was already marked
                                    // changed stays 1.
                                    imports[identifier] = when {
                                        identifier !in existingDigests -> 2
                                        final == database -> if (imports[identifier] == 1) 1 else 0
                                        else -> 1
                                    }
                                    digestInsert.bindString(1, source)
                                    digestInsert.bindString(2, kind.name)
                                    digestInsert.bindString(3, identifier)
                                    // Duplicate ids store an empty digest instead of the
                                    // fingerprint of this later occurrence.
                                    digestInsert.bindString(4, if (duplicate) "" else candidateFingerprint)
                                    digestInsert.executeInsert()
                                    // The compact, interned form is what goes into the resident
                                    // result.
                                    imported[identifier] = final.canonical(source, categoryFamily)
                                    if (processed[0] % 250 == 0 && System.nanoTime() - lastProgress[0] >= 150_000_000L) {
                                        onCount(kind, imported.size)
                                        lastProgress[0] = System.nanoTime()
                                    }
                                }
                            }
                            // Every previously stored id of this kind that the download no longer
                            // contains is removed.
                            check(); var moduleRemoved = 0
                            existingDigests.keys.forEach {
                                if (!imported.containsKey(it)) {
                                    writer.remove(source, kind.name, it)
                                    moduleRemoved++
                                }
                            }
                            // Drops fingerprints of this kind whose catalog row no longer exists.
                            operation.execSQL(
                                "DELETE FROM import_fingerprints WHERE source=? AND kind=? AND NOT EXISTS(" +
                                    "SELECT 1 FROM catalog c WHERE c.source=import_fingerprints.source " +
                                    "AND c.kind=import_fingerprints.kind AND c.id=import_fingerprints.id)",
                                arrayOf(source, kind.name),
                            )
                            // Releasing merges the module's writes into the outer transaction,
                            // which still has to commit.
                            operation.execSQL("RELEASE catalog_module")
                            completed[kind] = imported.values.toList()
                            // Outcome codes are summed only for modules that succeeded.
                            totals.added += imports.values.count { it == 2 }
                            totals.changed += imports.values.count { it == 1 }
                            totals.unchanged += imports.values.count { it == 0 }
                            totals.removed += moduleRemoved
                        } catch (exception: Exception) {
                            // ROLLBACK TO undoes this module's writes but leaves the savepoint
                            // open, so RELEASE is still needed to close it.
                            operation.execSQL("ROLLBACK TO catalog_module")
                            operation.execSQL("RELEASE catalog_module")
                            // Cancellation aborts the whole import instead of skipping the module.
                            if (exception is CancellationException) throw exception
                            // The module is reported as skipped and left out of completed, so its
                            // previous rows are used below.
                            skipped += "${kind.name}: ${SafeNetwork.message(exception)} Se conserva el catálogo anterior de este módulo."
                        }
                        // The final count is sent only for modules that succeeded.
                        if (kind in completed) onCount(kind, imported.size)
                    }
                    // When every module failed, this throw ends the transaction unsuccessfully and
                    // everything is rolled back, including fingerprint changes.
                    if (completed.isEmpty()) throw IllegalArgumentException("No se pudo guardar ningún módulo. Se conserva el catálogo anterior.")
                    // The revision row is written only after at least one module succeeded.
                    check(); operation.execSQL(
                        "INSERT OR REPLACE INTO library_revision(source,revision) VALUES(?,?)",
                        arrayOf(source, revision),
                    )
                    operation.setTransactionSuccessful()
                }
            }
        } finally { operation.endTransaction() }
        val writeMs = (System.nanoTime() - writeStart) / 1_000_000
        // Modules that were not imported keep their previous rows, from the snapshot or the database.
        val finalRows = buildList {
            // Goes through every kind in enum order, including kinds that were not downloaded:
            // imported rows first, otherwise the snapshot rows of that kind, otherwise the rows
            // paged from the database.
            MediaKind.entries.forEach { kind ->
                val imported = completed[kind]
                if (imported != null) {
                    addAll(imported)
                } else if (rollback != null) {
                    rollback.filterTo(this) { it.item.kind == kind }
                } else {
                    var cursor = 0L
                    while (true) {
                        var rows = 0
                        operation.rawQuery(
                            "SELECT rowid,id,payload FROM catalog NOT INDEXED WHERE rowid>? AND source=? AND kind=? ORDER BY rowid LIMIT 64",
                            arrayOf(cursor.toString(), source, kind.name),
                        ).use {
                            while (it.moveToNext()) {
                                cursor = it.getLong(0); rows++
                                add(
                                    EntryCodec.decode(
                                        vault.decryptCache(it.getString(2), "catalog|$source|$kind|${it.getString(1)}"),
                                    ).canonical(source, categoryFamily),
                                )
                            }
                        }
                        if (rows == 0) break
                    }
                }
            }
        }
        // The snapshot is written after the commit, and exceptions from this write propagate to
        // the caller.
        val retainedSnapshot = snapshot(source)
        val snapshotWriteStart = System.nanoTime()
        retainedSnapshot.write(source, revision, finalRows, metadataOnly = true)
        val snapshotWriteMs = (System.nanoTime() - snapshotWriteStart) / 1_000_000
        // Memory is cleared rather than republished, so the source must be hydrated again; counts
        // are then restored so savedCounts stays right.
        evictMemory(source)
        storeCounts(source, finalRows.groupingBy { it.item.kind }.eachCount())
        metadataRevision.incrementAndGet()
        return PublishedCatalog(finalRows, completed.keys, skipped, totals, writeMs, snapshotWriteMs)
    }

    /**
     * Produces the resident form: compact metadata, interned categories, and sourceId forced to
     * this source.
     */
    private fun Entry.canonical(source: String, values: HashMap<Set<String>, Set<String>>): Entry {
        val foreground = metadata(this)
        val categories = values.getOrPut(foreground.item.categories) { foreground.item.categories }
        return foreground.copy(item = foreground.item.copy(sourceId = source, categories = categories))
    }

    /** Replaces the completed modules of a source with the rows of a staged import database. */
    @Synchronized
    internal fun replaceStaged(
        source: String,
        stage: CatalogImportStage,
        completed: Set<MediaKind>,
        check: () -> Unit = {},
        onProgress: (Int, Int) -> Unit = { _, _ -> },
    ): List<Entry> {
        // Both conditions are hard preconditions; violating either throws IllegalArgumentException
        // before anything is touched.
        require(completed.isNotEmpty() && stage.source == source)
        // The stage is finished before its file is attached and read.
        stage.finish()
        val operation = writableDatabase
        val old = generation(source)
        val now = maxOf(System.currentTimeMillis(), old + 1)
        val kinds = completed.map { it.name }
        // One placeholder per completed kind; for example, two kinds give "?,?".
        val placeholders = kinds.joinToString(",") { "?" }
        val total = stage.total(completed)
        val entries = ArrayList<Entry>(total)
        val families = HashMap<Set<String>, Set<String>>()
        var processed = 0
        var lastProgress = System.nanoTime()
        onProgress(0, total)
        // SQLite does not allow ATTACH inside a transaction, so the stage is attached first and
        // detached in the outer finally.
        operation.execSQL("ATTACH DATABASE ? AS catalog_incoming", arrayOf(stage.file.absolutePath))
        try {
            operation.beginTransaction()
            try {
                val writer = CatalogRowWriter(operation, vault)
                try {
                    // Removing fingerprints of the replaced kinds makes the next publishDownloaded
                    // find null digests for them, so its fast path does not apply.
                    operation.delete("import_fingerprints", "source=? AND kind IN ($placeholders)", (listOf(source) + kinds).toTypedArray())
                    // Rows of the other modules are kept, from the snapshot when possible.
                    if (completed.size < MediaKind.entries.size) {
                        val rollback = runCatching {
                            snapshot(source).takeIf { it.exists() && !it.needsCompactUpgrade() }?.read(source, old)
                                ?.filter { it.item.kind !in completed }
                        }.getOrNull()
                        if (rollback != null) {
                            rollback.forEachIndexed { index, preserved ->
                                if (index % 64 == 0) check()
                                // Kept rows go through the same compaction and interning as
                                // imported rows.
                                entries += replaceStaged(families, source, preserved)
                            }
                        } else {
                            var cursor = 0L
                            while (true) {
                                check(); var rows = 0
                                val all = "SELECT rowid,kind,id,payload FROM catalog NOT INDEXED WHERE rowid>? AND source=? AND kind NOT IN ($placeholders) ORDER BY rowid LIMIT 64"
                                operation.rawQuery(all, (listOf(cursor.toString(), source) + kinds).toTypedArray()).use {
                                    while (it.moveToNext()) {
                                        cursor = it.getLong(0); rows++
                                        entries += replaceStaged(
                                            families,
                                            source,
                                            EntryCodec.decode(vault.decryptCache(it.getString(3), "catalog|$source|${it.getString(1)}|${it.getString(2)}")),
                                        )
                                    }
                                }
                                if (rows == 0) break
                            }
                        }
                    }
                    // Starts at -1 so that a sequence number of 0 is included.
                    var cursor = -1L
                    while (true) {
                        var rows = 0
                        // Staged rows are joined with the current row of the same source, kind and
                        // id. Current payloads longer than 1048576 characters come back as NULL
                        // and are fetched by rowid, which keeps large values out of the joined
                        // page.
                        val staged = "SELECT s.kind,s.id,s.payload,CASE WHEN length(c.payload)>1048576 THEN NULL ELSE c.payload END,c.rowid,s.seq FROM catalog_incoming.incoming_rows AS s INDEXED BY incoming_seq LEFT JOIN catalog c ON c.source=? AND c.kind=s.kind AND c.id=s.id WHERE s.kind IN ($placeholders) AND s.seq>? ORDER BY s.seq LIMIT 64"
                        operation.rawQuery(staged, (listOf(source) + kinds + listOf(cursor.toString())).toTypedArray()).use {
                            while (it.moveToNext()) {
                                cursor = it.getLong(5); rows++
                                if (processed % 64 == 0) check()
                                val kind = it.getString(0)
                                val id = it.getString(1)
                                // Staged payloads decrypt with the stage's own purpose, not the
                                // catalog purpose.
                                val incoming = EntryCodec.decode(vault.decryptCache(it.getString(2), stage.purpose(kind, id)))
                                // Oversized current payloads are read separately by rowid.
                                val payload = if (!it.isNull(3)) {
                                    it.getString(3)
                                } else {
                                    if (!it.isNull(4)) {
                                        operation.rawQuery("SELECT payload FROM catalog WHERE rowid=?", arrayOf(it.getLong(4).toString())).use { row ->
                                            if (row.moveToFirst()) row.getString(0) else null
                                        }
                                    } else {
                                        null
                                    }
                                }
                                // The current row decrypts with purpose(incoming), which holds the
                                // same source, kind and id as the joined row.
                                val currentRow = payload?.let { EntryCodec.decode(vault.decryptCache(it, purpose(incoming))) }
                                val compatible = currentRow != null && if (incoming.tmdbId != null && currentRow.tmdbId != null) {
                                    incoming.tmdbId == currentRow.tmdbId
                                } else {
                                    (
                                        incoming.item.title == currentRow.item.title ||
                                            CatalogSearch.normalize(TmdbMatcher.clean(incoming.item.title)) == CatalogSearch.normalize(TmdbMatcher.clean(currentRow.item.title))
                                        ) &&
                                        (
                                            CatalogFilters.year(incoming) == null || CatalogFilters.year(currentRow) == null ||
                                                CatalogFilters.year(incoming) == CatalogFilters.year(currentRow)
                                            )
                                }
                                val mergedRow = CatalogMerge.preserve(incoming, currentRow.takeIf { compatible }, now)
                                if (currentRow == null) writer.add(mergedRow) else if (mergedRow != currentRow) writer.change(mergedRow)
                                entries += replaceStaged(families, source, mergedRow)
                                processed++
                                if (processed % 250 == 0 && processed < total && System.nanoTime() - lastProgress >= 150_000_000L) {
                                    onProgress(processed, total); lastProgress = System.nanoTime()
                                }
                            }
                        }
                        if (rows == 0) break
                    }
                    // Rows of the completed modules that are missing from the staged import are deleted.
                    val scope = (listOf(source) + kinds).toTypedArray()
                    // The same deletion covers cached_details, so saved details of removed rows
                    // disappear as well.
                    for (table in listOf("cached_details", "catalog")) {
                        operation.execSQL(
                            "DELETE FROM $table WHERE source=? AND kind IN ($placeholders) AND NOT EXISTS(SELECT 1 FROM catalog_incoming.incoming_rows s WHERE s.kind=$table.kind AND s.id=$table.id)",
                            scope,
                        )
                    }
                    check()
                    // Stamped with now inside the transaction, so the revision commits together
                    // with the rows.
                    operation.execSQL("INSERT OR REPLACE INTO library_revision(source,revision) VALUES(?,?)", arrayOf(source, now))
                    operation.setTransactionSuccessful()
                } finally {
                    // The writer is closed before the transaction ends, whether it succeeded or
                    // failed.
                    writer.close()
                }
            } finally {
                operation.endTransaction()
            }
        } finally {
            operation.execSQL("DETACH DATABASE catalog_incoming")
        }
        // The snapshot is written after DETACH, outside the transaction, and then memory is
        // cleared as in publishDownloaded.
        snapshot(source).write(source, now, entries, metadataOnly = true)
        evictMemory(source)
        storeCounts(source, entries.groupingBy { it.item.kind }.eachCount())
        metadataRevision.incrementAndGet()
        views.invalidate(source)
        onProgress(total, total)
        return entries
    }

    /**
     * Same conversion as canonical: compact metadata, interned categories, sourceId set to this
     * source.
     */
    private fun replaceStaged(families: HashMap<Set<String>, Set<String>>, source: String, entry: Entry): Entry {
        val compact = metadata(entry)
        val categories = families.getOrPut(compact.item.categories) { compact.item.categories }
        return compact.copy(item = compact.item.copy(sourceId = source, categories = categories))
    }

    /**
     * Imports an in-memory list for the completed kinds. One pass over all stored rows of the
     * source removes, merges or keeps each one; ids left unmatched are added. Memory is then
     * republished directly instead of being evicted.
     */
    @Synchronized
    fun replace(
        source: String,
        entries: List<Entry>,
        completed: Set<MediaKind>,
        check: () -> Unit = {},
        onProgress: (Int, Int) -> Unit = { _, _ -> }
    ): PublishedCatalog {
        // Same revision rule as the other imports: the current time, but at least the stored
        // revision + 1.
        val now = maxOf(System.currentTimeMillis(), generation(source) + 1)
        val incoming = linkedMapOf<String, Entry>()
        // Keyed "KIND|id". A later duplicate replaces the value but keeps the first occurrence's
        // position, and entries of kinds outside completed are ignored.
        entries.forEachIndexed { index, entry ->
            if (index % 64 == 0) check()
            if (entry.item.kind in completed)
                incoming["${entry.item.kind.name}|${entry.item.id}"] = entry
        }
        val prepared = linkedMapOf<String, Entry>(); var cursor = 0L
        // Without resident rows (evicted for the update), the kept modules are read back from their stored rows.
        val resident = catalogs[source]; val kept = ArrayList<Entry>()
        val operation = writableDatabase
        var imported = 0
        val total = incoming.size
        var progressMark = System.nanoTime()
        val totals = CatalogWriteCounts(); val writeStart = progressMark
        onProgress(imported, total)
        operation.beginTransaction()
        try {
            // Fingerprints of the replaced kinds are dropped, as in replaceStaged.
            completed.forEach { kind ->
                operation.delete(
                    "import_fingerprints",
                    "source=? AND kind=?",
                    arrayOf(source, kind.name),
                )
            }
            val writer = CatalogRowWriter(operation, vault)
            try {
                var checked = 0
                // A single rowid-ordered scan of every stored row of the source, 64 per page.
                while (true) {
                    var batch = 0
                    operation.rawQuery(
                        "SELECT rowid,kind,id,payload FROM catalog NOT INDEXED WHERE rowid>? AND source=? ORDER BY rowid LIMIT 64",
                        arrayOf(cursor.toString(), source),
                    )
                        .use {
                            while (it.moveToNext()) {
                                cursor = it.getLong(0); batch++
                                if (checked++ % 64 == 0) check()
                                val kind = MediaKind.valueOf(it.getString(1))
                                // Rows of kept kinds are decoded only when there is no resident
                                // list to take them from.
                                if (kind !in completed) {
                                    if (resident == null) kept += metadata(EntryCodec.decode(vault.decryptCache(it.getString(3), "catalog|$source|$kind|${it.getString(2)}")))
                                    continue
                                }
                                val id = it.getString(2)
                                // Removing the match leaves only unmatched ids in incoming, and
                                // those are added as new rows below.
                                val replacement = incoming.remove("${kind.name}|$id")
                                if (replacement == null) {
                                    // A stored row of a completed kind that is missing from the
                                    // new list is deleted.
                                    writer.remove(source, kind.name, id); totals.removed++; continue
                                }
                                val current = EntryCodec.decode(
                                    vault.decryptCache(
                                        it.getString(3),
                                        purpose(replacement),
                                    ),
                                )
                                // A full in-memory override is preferred over the stored row as
                                // the merge base, so unsaved details carry into the merge.
                                val base = overrides[source + "|" + id]?.takeUnless { source + "|" + id in compactOverrides }
                                    ?: current
                                // Saved data is only kept when it describes the same title.
                                val matching = if (replacement.tmdbId != null && base.tmdbId != null) {
                                    replacement.tmdbId == base.tmdbId
                                } else {
                                    (
                                        replacement.item.title == base.item.title ||
                                            CatalogSearch.normalize(TmdbMatcher.clean(replacement.item.title)) == CatalogSearch.normalize(TmdbMatcher.clean(base.item.title))
                                        ) &&
                                        (
                                            CatalogFilters.year(replacement) == null || CatalogFilters.year(base) == null ||
                                                CatalogFilters.year(replacement) == CatalogFilters.year(base)
                                            )
                                }
                                // The base is kept only when it describes the same title, using
                                // the same test as the other imports.
                                val final = CatalogMerge.preserve(replacement, base.takeIf { matching }, now)
                                // Only the compact form is kept for the resident list.
                                prepared[kind.name + "|" + id] = metadata(final)
                                // Compared with the stored row, not with the base, to decide
                                // whether a write is needed.
                                if (final != current) { writer.change(final); totals.changed++ } else totals.unchanged++
                                imported++; if (imported % 250 == 0 && imported < total && System.nanoTime() - progressMark >= 150_000_000L) {
                                    onProgress(imported, total); progressMark = System.nanoTime()
                                }
                            }
                        }
                    if (batch == 0) break
                }
                // Ids not found among stored rows are new; they are merged with no base and added.
                incoming.forEach { (key, replacement) ->
                    if (checked++ % 64 == 0) check()
                    val final = CatalogMerge.preserve(replacement, null, now)
                    prepared[key] = metadata(final)
                    writer.add(final); totals.added++
                    imported++; if (imported % 250 == 0 && imported < total && System.nanoTime() - progressMark >= 150_000_000L) {
                        onProgress(imported, total); progressMark = System.nanoTime()
                    }
                }
                check()
                operation.execSQL(
                    "INSERT OR REPLACE INTO library_revision(source,revision) VALUES(?,?)",
                    arrayOf(source, now),
                )
                operation.setTransactionSuccessful()
            } finally {
                writer.close()
            }
        } finally { operation.endTransaction() }
        val writeMs = (System.nanoTime() - writeStart) / 1_000_000
        // Order: kept kinds first (in resident order, or rowid order when read from disk), then
        // completed rows in the order of the input list. An id repeated in entries is emitted once
        // because prepared.remove succeeds only the first time.
        val final = buildList(prepared.size + (resident?.count { it.item.kind !in completed } ?: kept.size)) {
            resident?.filterTo(this) { it.item.kind !in completed } ?: addAll(kept)
            entries.forEach {
                if (it.item.kind in completed)
                    prepared.remove(it.item.kind.name + "|" + it.item.id)?.let { row -> add(row) }
            }
        }
        // Filter metadata is rebuilt on next use; the memory maps are republished directly below.
        invalidateFilterMetadata(source)
        metadataRevision.incrementAndGet()
        residentRevisions[source] = final to now
        catalogs[source] = final
        storeCounts(source, final.groupingBy { it.item.kind }.eachCount())
        bySource[source] = final.associateBy { it.item.id }
        // Overrides of replaced kinds are dropped while overrides of other kinds survive; compact
        // markers whose override is gone are cleared too.
        overrides.entries.removeAll {
            it.key.startsWith("$source|") &&
                it.value.item.kind in completed
        }
        compactOverrides.removeAll { it.startsWith("$source|") && !overrides.containsKey(it) }
        identityRows.remove(source)
        identityRevisions.merge(source, 1L, Long::plus); views.invalidate(source)
        catalogReady += source; complete += source
        val snapshotStart = System.nanoTime()
        // The snapshot is written after memory is updated; a write failure propagates after the
        // database has committed.
        snapshot(source).write(source, now, final, metadataOnly = true)
        onProgress(total, total)
        return PublishedCatalog(final, completed, emptyList(), totals, writeMs, (System.nanoTime() - snapshotStart) / 1_000_000)
    }

    /**
     * Upserts the full row into catalog and cached_details and records it as an override, full or
     * compact depending on remember.
     */
    @Synchronized
    fun update(entry: Entry, remember: Boolean = true) {
        // Captured before the override changes, so the comparison below sees what was visible
        // before this call.
        val visibleBefore = resolved(entry)
        val data = values(entry)
        // An update that matches no row falls back to insertOrThrow, which throws if the insert
        // fails.
        if (writableDatabase.update(
                "catalog",
                data,
                "source=? AND kind=? AND id=?",
                arrayOf(entry.item.sourceId, entry.item.kind.name, entry.item.id)
            ) == 0
        ) {
            writableDatabase.insertOrThrow("catalog", null, data)
        }
        // The details table always receives the full row.
        writableDatabase.insertWithOnConflict(
            "cached_details",
            null,
            data,
            SQLiteDatabase.CONFLICT_REPLACE
        )
        val key = entry.item.sourceId + "|" + entry.item.id
        // With remember=false, only the compact form is held and the key is marked compact, so
        // storedDetails reads the full row from disk.
        overrides[key] = if (remember) entry else metadata(entry)
        if (remember) {
            compactOverrides -= key
        } else {
            compactOverrides += key
        }
        updateFilterMetadata(entry)
        metadataRevision.incrementAndGet()
        // Identity moves only when title, year, TMDB id, adult flag or categories differ from what
        // was visible before.
        if (
            visibleBefore.item.title != entry.item.title ||
            visibleBefore.year != entry.year ||
            visibleBefore.tmdbId != entry.tmdbId ||
            visibleBefore.adult != entry.adult ||
            visibleBefore.item.categories != entry.item.categories
        ) {
            identityRevisions.merge(entry.item.sourceId, 1L, Long::plus)
        }
    }

    /**
     * Writes the guide to the snapshot file only, not to the guide table. An empty list fails the
     * require, and a write exception propagates before memory is touched.
     */
    @Synchronized
    @Throws(IOException::class)
    fun saveGuide(source: String, programmes: List<Programme>, retain: Boolean = true) {
        require(programmes.isNotEmpty())
        guideSnapshot(source).write(source, programmes)
        // The single-channel marker no longer describes what is saved.
        if (loadedGuideChannel?.first == source) loadedGuideChannel = null
        // When retained, the whole guide becomes resident and ready; otherwise memory is dropped
        // so the next loadGuide reads the new snapshot.
        if (retain) {
            guides[source] = programmes
            guideIndex[source] = programmes.groupBy { it.channelId }
            guideReady += source
        } else {
            guides.remove(source)
            guideIndex.remove(source)
            guideReady.remove(source)
        }
    }

    /** Drops the guides of every source outside active. */
    fun trimGuides(active: Set<String>) {
        // Iterates a copy of the keys of guides so removal is done safely.
        guides.keys.toList()
            .filterNot(active::contains)
            .forEach { guides.remove(it); guideIndex.remove(it); guideReady.remove(it) }
        // A null marker also passes the !in test, which simply leaves it null.
        if (loadedGuideChannel?.first !in active) loadedGuideChannel = null
    }

    /**
     * Deletes everything about a source: the in-memory flags and maps, all its rows in every table
     * within one transaction, the count preferences, and both snapshot files.
     */
    fun remove(source: String) {
        compactOverrides.removeAll { it.startsWith("$source|") }
        invalidateFilterMetadata(source)
        guideReady.remove(source)
        complete.remove(source)
        catalogReady.remove(source)
        val operation = writableDatabase
        operation.beginTransaction()
        try {
            // All five deletes commit together or not at all.
            operation.delete("catalog", "source=?", arrayOf(source))
            operation.delete("guide", "source=?", arrayOf(source))
            operation.delete("cached_details", "source=?", arrayOf(source))
            operation.delete("library_revision", "source=?", arrayOf(source))
            operation.delete("import_fingerprints", "source=?", arrayOf(source))
            operation.setTransactionSuccessful()
        } finally { operation.endTransaction() }
        // Memory maps are cleared only after the deletes commit.
        catalogs.remove(source); residentRevisions -= source; moduleCounts -= source; bySource -= source; overrides.keys.removeAll { it.startsWith("$source|") }; guides -= source
        countPrefs.edit().apply { MediaKind.entries.forEach { remove("$source|$it") } }.apply()
        guideIndex -= source; views.invalidate(source); snapshot(source).remove(); guideSnapshot(source).remove()
    }
}
