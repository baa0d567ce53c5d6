/*
 * Keeps player state in one SharedPreferences file and mirrors parts of it in in-memory caches.
 * The source list is parsed from a JSON array at construction. Most per-item state (favorites,
 * progress, recents, last episode) is keyed by a scope built from the active family profile and a
 * source id. Cached reads fill lazily on a miss, and writers update the cache and the preference
 * together, so code that deletes stored keys also clears the affected caches. Catalog entries,
 * guide data and profiles come from the ProviderService passed in.
 */
package com.brirotix.player

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import androidx.core.content.edit
import com.brirotix.player.domain.CatalogIndex
import com.brirotix.player.domain.CatalogLocation
import com.brirotix.player.domain.ConnectionConfig
import com.brirotix.player.domain.ContentGroup
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.Episode
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.PlaybackEngines
import com.brirotix.player.domain.PlaybackProgress
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.SourceType
import java.time.Clock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The clock only stamps updatedAt in progress JSON and recent-time values, so a fixed Clock makes
 * those timestamps predictable.
 */
class DemoRepository(context: Context, val clock: Clock = Clock.systemDefaultZone(), service: ProviderService = ProviderService(context)) {
    val remote = service
    val family = remote.familyStore
    private val prefs: SharedPreferences = context.getSharedPreferences("demo_state_v1", Context.MODE_PRIVATE)
    val sources = mutableStateListOf<DemoSource>()
    /**
     * Read once at construction; init replaces it when the stored id is not among the loaded
     * sources.
     */
    var sourceId = prefs.getString("active", "") ?: ""
        private set
    val sourceName get() = sources.firstOrNull { it.id == sourceId }?.name ?: ""
    val isDemo get() = false
    fun isDemo(id: String) = false
    /**
     * These caches are keyed by the scope string; progressCache appends "|" and the item id, and
     * unifiedCache is keyed by profile id alone.
     */
    private val favoriteCache = mutableMapOf<String, Set<String>>()
    private val recentCache = mutableMapOf<String, List<String>>()
    private val progressCache = mutableMapOf<String, PlaybackProgress?>()
    private val unifiedCache = mutableMapOf<String, MutableMap<String, String>>()
    /**
     * Empty until the remote cache holds a catalog for the active source id.
     */
    fun catalog(): List<Entry> = remote.cache.catalogs[sourceId] ?: emptyList()
    init {
        // A missing or malformed sources value falls back to an empty array, leaving no sources.
        val rows = runCatching { JSONArray(prefs.getString("sources", "[]")) }.getOrDefault(JSONArray())
        // Starts with the two built-in ids; stored DEMO rows add theirs, so their state is cleaned
        // below but they never enter sources.
        val demos = mutableSetOf("demo-a", "demo-b")
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            // An absent or unknown type name becomes DEMO, which keeps the row out of sources.
            val type = runCatching { SourceType.valueOf(row.optString("type", "DEMO")) }.getOrDefault(SourceType.DEMO)
            if (type == SourceType.DEMO) demos += row.getString("id") else sources += DemoSource(row.getString("id"), row.getString("name"), type)
        }
        // Falls back to the first loaded source, or empty when none are loaded.
        if (sourceId !in sources.map { it.id }) sourceId = sources.firstOrNull()?.id ?: ""
        // One-time cleanup of state stored for the built-in demo sources.
        if (!prefs.getBoolean("startpoint.migrated", false)) {
            // In one edit, removes keys ending in .<demo id> or starting with progress.<demo id>.,
            // sets the marker so this runs once, adds the hide-adult setting only if absent, and
            // stores the corrected active id.
            prefs.edit { prefs.all.keys.filter { k -> demos.any { d -> k.endsWith(".$d") || k.startsWith("progress.$d.") } }.forEach { remove(it) }; putBoolean("startpoint.migrated", true); if (!prefs.contains("setting.hide-adult")) putString("setting.hide-adult", "Desactivado"); putString("active", sourceId) }
            // Rewrites the stored list without the DEMO rows that init skipped.
            persistSources()
        }
    }
    /**
     * Throws IllegalArgumentException for an unknown id or one the current profile may not use;
     * the per-profile copy lets selectProfile restore it later.
     */
    fun selectSource(id: String) { require(sources.any { it.id == id } && ProfileRules.sourceAllowed(id, family.current)); sourceId = id; prefs.edit { putString("active", id); putString("source.profile.${family.activeId}", id) } }
    fun registerRemote(config: ConnectionConfig) {
        val source = DemoSource(config.id, config.name, config.type)
        // Re-registering an existing id replaces it at its current position instead of appending a
        // duplicate.
        val index = sources.indexOfFirst { it.id == source.id }
        if (index >= 0) sources[index] = source else sources += source
        persistSources()
    }
    fun deleteSource(id: String) {
        remote.remove(id)
        sources.removeAll { it.id == id }
        prefs.edit {
            // Removes keys ending in .<id>, keys starting with progress.<id>., and keys containing
            // .<id>.profile.; the key list is read from the preferences as they stand before this
            // edit.
            prefs.all.keys.filter { key -> key.endsWith(".$id") || key.startsWith("progress.$id.") || key.contains(".$id.profile.") }.forEach { remove(it) }
            // If the deleted source was active, the first remaining source becomes active, or
            // empty when none remain.
            if (sourceId == id) { sourceId = sources.firstOrNull()?.id ?: ""; putString("active", sourceId) }
            // Strips the id from each profile's allowed sources, from category access keys shaped
            // <id>|..., and from blocked items prefixed <id>|, iterating a list taken by toList.
            family.profiles.toList().forEach { profile ->
                family.save(profile.copy(allowedSources = profile.allowedSources?.minus(id), categoryAccess = profile.categoryAccess.filterKeys { it.substringBefore('|') != id }, blockedItems = profile.blockedItems.filterNot { it.startsWith("$id|") }.toSet()))
            }
        }
        // All cached favorites, recents and progress are dropped because some removed keys may be
        // cached; unifiedCache is kept.
        favoriteCache.clear(); recentCache.clear(); progressCache.clear(); persistSources()
    }
    /**
     * Writes id, name and type name for each source, the shape init parses back.
     */
    private fun persistSources() { val array = JSONArray(); sources.forEach { array.put(JSONObject().put("id", it.id).put("name", it.name).put("type", it.type.name)) }; prefs.edit { putString("sources", array.toString()) } }
    /**
     * Favorite, progress, recent and last-episode keys embed this scope, so one item keeps
     * separate state per profile and source.
     */
    private fun scope(source: String) = ProfileRules.stateScope(family.activeId, source)
    fun favorites(source: String = sourceId): Set<String> = favoriteCache.getOrPut(scope(source)) { prefs.getStringSet("favorites.${scope(source)}", emptySet())?.toSet().orEmpty() }
    /**
     * add returns false when the id is present, and then it is removed, so toggling twice restores
     * the set; a new set is written rather than the cached one changed.
     */
    fun toggleFavorite(id: String, source: String = sourceId) { val next = favorites(source).toMutableSet(); if (!next.add(id)) next.remove(id); favoriteCache[scope(source)] = next; prefs.edit { putStringSet("favorites.${scope(source)}", next) } }
    /**
     * Unreadable JSON yields null. getOrPut treats a stored null as missing, so an item without
     * progress is read from prefs again on every call.
     */
    fun progress(id: String, source: String = sourceId): PlaybackProgress? = progressCache.getOrPut("${scope(source)}|$id") { prefs.getString("progress.${scope(source)}.$id", null)?.let { raw -> runCatching { JSONObject(raw).run { PlaybackProgress(optLong("positionMs"), optLong("durationMs"), optBoolean("completed")) } }.getOrNull() } }
    /**
     * Reads prefs directly, not the cache, and returns 0 when the entry, its updatedAt or its JSON
     * is missing or unreadable.
     */
    fun progressTime(id: String, source: String = sourceId): Long = prefs.getString("progress.${scope(source)}.$id", null)?.let { runCatching { JSONObject(it).optLong("updatedAt") }.getOrDefault(0) } ?: 0
    fun saveProgress(id: String, progress: PlaybackProgress, source: String = sourceId) { progressCache["${scope(source)}|$id"] = progress; prefs.edit { putString("progress.${scope(source)}.$id", JSONObject().put("positionMs", progress.positionMs).put("durationMs", progress.durationMs).put("completed", progress.completed).put("updatedAt", clock.millis()).toString()) } }
    /**
     * Corrupt JSON yields an empty list, which is then cached for the scope.
     */
    fun recents(source: String = sourceId): List<String> = recentCache.getOrPut(scope(source)) { runCatching { prefs.getString("recents.${scope(source)}", "[]")!!.let(::JSONArray).let { a -> List(a.length()) { a.getString(it) } } }.getOrElse { emptyList() } }
    /**
     * Replaces the whole list and stamps only id, with the given time instead of the clock.
     */
    fun restoreRecents(source: String, ids: List<String>, id: String, time: Long) { recentCache[scope(source)] = ids; prefs.edit { putString("recents.${scope(source)}", JSONArray(ids).toString()); putLong("recent-time.${scope(source)}.$id", time) } }
    /**
     * The scope uses the entry's own source id, not the active source.
     */
    fun lastEpisode(entry: Entry): String? = prefs.getString("last-episode.${scope(entry.item.sourceId)}.${entry.item.id}", null)
    /**
     * Keyed by profile id rather than scope; a stored value failing PlaybackEngines.valid reads as
     * null.
     */
    fun playbackEngine(entry: Entry): String? = prefs.getString("engine.${family.activeId}.${PlaybackEngines.key(entry)}", null)?.takeIf(PlaybackEngines::valid)
    /**
     * Skips the write for an invalid engine or one equal to the stored value.
     */
    fun playbackEngine(entry: Entry, engine: String) { if (PlaybackEngines.valid(engine) && playbackEngine(entry) != engine) prefs.edit { putString("engine.${family.activeId}.${PlaybackEngines.key(entry)}", engine) } }
    fun lastEpisode(entry: Entry, episode: Episode) { prefs.edit { putString("last-episode.${scope(entry.item.sourceId)}.${entry.item.id}", episode.id) } }
    /**
     * Items CatalogIndex marks adult are never recorded. Otherwise id moves to the front and the
     * list is capped at 100: recents [a, b, c] and recent(b) give [b, a, c].
     */
    fun recent(id: String, source: String = sourceId) { if (remote.cache.find(source, id)?.let { CatalogIndex.isAdult(it) } == true) return; val next = (listOf(id) + recents(source).filterNot { it == id }).take(100); recentCache[scope(source)] = next; prefs.edit { putString("recents.${scope(source)}", JSONArray(next).toString()); putLong("recent-time.${scope(source)}.$id", clock.millis()) } }
    // Some settings are shared by all profiles; the rest are stored per profile.
    private fun settingKey(key: String): String {
        val profile = family.activeId
        // These keys are shared by all profiles.
        val global = key in setOf("update-days", "tmdb-enabled", "pin-failures", "pin-blocked-until")
        // The principal profile uses the plain setting.<key>, so its global and per-profile keys
        // coincide; profile p otherwise reads family.p.setting.<key>.
        return if (global || profile == "principal") "setting.$key" else "family.$profile.setting.$key"
    }
    fun setting(key: String, fallback: String): String = prefs.getString(settingKey(key), fallback) ?: fallback
    /**
     * Does nothing when persist is false; settings are not cached, so reads see only stored
     * values.
     */
    fun setting(key: String, value: String, persist: Boolean) { if (persist) prefs.edit { putString(settingKey(key), value) } }
    fun clearHistory(source: String = sourceId) {
        prefs.edit {
            val scoped = scope(source)
            val progressPrefix = "progress.$scoped."
            val recentPrefix = "recent-time.$scoped."
            // Removes this scope's progress and recent-time entries, except those whose remainder
            // after the prefix starts with profile.
            prefs.all.keys.filter { key ->
                listOf(progressPrefix, recentPrefix).any { prefix -> key.startsWith(prefix) && !key.removePrefix(prefix).startsWith("profile.") }
            }.forEach { remove(it) }
            // Stores an empty list instead of removing the key, so recents reads [] afterwards.
            putString("recents.$scoped", "[]")
        }
        recentCache[scope(source)] = emptyList()
        // Only this scope's progress entries leave the cache; other scopes stay cached.
        progressCache.keys.removeAll { it.startsWith("${scope(source)}|") }
    }

    /**
     * Same layout as settingKey but for an explicit profile and without the shared-key exception.
     */
    fun profileSetting(profileId: String, key: String, fallback: String): String {
        val scopedKey = if (profileId == "principal") "setting.$key" else "family.$profileId.setting.$key"
        return prefs.getString(scopedKey, fallback) ?: fallback
    }

    fun setProfileSetting(profileId: String, key: String, value: String) {
        val scopedKey = if (profileId == "principal") "setting.$key" else "family.$profileId.setting.$key"
        prefs.edit { putString(scopedKey, value) }
    }
    /**
     * Saved per profile and media kind, with the source set written as a sorted array.
     */
    fun saveLocation(kind: MediaKind, location: CatalogLocation, sources: Set<String>) {
        prefs.edit {
            putString(
                "browse.${family.activeId}.$kind",
                JSONObject().put("category", location.category).put("sort", location.sort).put("title", location.title).put("index", location.index).put("sources", JSONArray(sources.sorted())).toString()
            )
        }
    }
    fun location(kind: MediaKind, sources: Set<String>): CatalogLocation? = prefs.getString("browse.${family.activeId}.$kind", null)?.let { raw ->
        runCatching {
            val value = JSONObject(raw)
            // A saved location whose source set differs from the current one is ignored; any parse
            // error also gives null.
            if (value.getJSONArray("sources").strings().toSet() != sources) null else CatalogLocation(
                value.getString("category"),
                value.getString("sort"),
                value.optString("title").takeIf { it.isNotEmpty() && it != "null" },
                value.optInt("index")
            )
        }.getOrNull()
    }
    /**
     * Null when nothing is stored, the value is blank or its JSON is unreadable.
     */
    fun sourceSelection(profileId: String = family.activeId): Set<String>? = profileSetting(profileId, "selected-sources", "").takeIf(String::isNotBlank)?.let { raw -> runCatching { JSONArray(raw).strings().toSet() }.getOrNull() }
    /**
     * A null set is stored as an empty string, which sourceSelection reads as null; an empty set
     * is stored as [] and reads back as an empty set.
     */
    fun setSourceSelection(ids: Set<String>?) { val profile = family.activeId; val encoded = ids?.toList()?.let(::JSONArray)?.toString() ?: ""; setProfileSetting(profile, "selected-sources", encoded) }
    /**
     * Restores the source remembered for the new profile if it exists and is allowed, else the
     * first allowed source, else empty; with nothing remembered, the current sourceId is tried
     * first.
     */
    fun selectProfile(id: String) { family.select(id); val stored = prefs.getString("source.profile.$id", sourceId).orEmpty(); sourceId = if (sources.any { it.id == stored && ProfileRules.sourceAllowed(it.id, family.current) }) stored else sources.firstOrNull { ProfileRules.sourceAllowed(it.id, family.current) }?.id.orEmpty(); prefs.edit { putString("active", sourceId) } }
    fun clearProfileData(id: String) {
        // Throws IllegalArgumentException for the principal profile.
        require(id != "principal")
        // Removes per-profile settings, the remembered source, unified overrides and any key with
        // a .profile.<id> segment.
        prefs.edit { prefs.all.keys.filter { key -> key.contains(".profile.$id.") || key.endsWith(".profile.$id") || key.startsWith("family.$id.") || key == "source.profile.$id" || key.startsWith("unified.$id.") }.forEach { remove(it) } }
        unifiedCache.remove(id); favoriteCache.clear(); recentCache.clear(); progressCache.clear()
    }
    fun invalidatePersonalState() { favoriteCache.clear(); recentCache.clear(); progressCache.clear(); unifiedCache.clear() }
    fun recentTime(source: String, id: String) = prefs.getLong("recent-time.${scope(source)}.$id", 0)
    /**
     * Loads every unified.<profile>. string value once per profile with that prefix stripped;
     * setFavorite and prefer update this map alongside their writes.
     */
    private fun unified() = unifiedCache.getOrPut(family.activeId) { val prefix = "unified.${family.activeId}."; prefs.all.mapNotNull { (key, value) -> if (value is String && key.startsWith(prefix)) key.removePrefix(prefix) to value else null }.toMap().toMutableMap() }
    fun providerSnapshot(): Map<String, String> = unified().filterKeys { it.startsWith("provider.") }.mapKeys { it.key.removePrefix("provider.") }
    /**
     * Values other than exactly "true" or "false" are skipped.
     */
    fun favoriteSnapshot(): Map<String, Boolean> = unified().mapNotNull { (key, value) -> if (key.startsWith("favorite.")) value.toBooleanStrictOrNull()?.let { key.removePrefix("favorite.") to it } else null }.toMap()
    /**
     * The group's own item id followed by each state member's itemKey; overrides are written under
     * all of them and read from the first that has one.
     */
    private fun keysFor(group: ContentGroup) = listOf(group.entry.item.id) + group.stateMembers.map(ProfileRules::itemKey)
    fun favoriteOverride(group: ContentGroup) = keysFor(group).firstNotNullOfOrNull { unified()["favorite.$it"]?.toBooleanStrictOrNull() }
    fun setFavorite(group: ContentGroup, value: Boolean) { prefs.edit { val current = unified(); keysFor(group).forEach { current["favorite.$it"] = value.toString(); putString("unified.${family.activeId}.favorite.$it", value.toString()) } } }
    /**
     * A stored provider counts only if it still equals the itemKey of one of the group's members;
     * otherwise the next key is tried.
     */
    fun preferred(group: ContentGroup): String? { val current = unified(); return keysFor(group).firstNotNullOfOrNull { key -> current["provider.$key"]?.takeIf { id -> group.members.any { ProfileRules.itemKey(it) == id } } } }
    fun prefer(group: ContentGroup, entry: Entry) { prefs.edit { val current = unified(); val id = ProfileRules.itemKey(entry); keysFor(group).forEach { current["provider.$it"] = id; putString("unified.${family.activeId}.provider.$it", id) } } }
    fun programmes(entry: Entry): List<GuideItem> = remote.cache.programmes(entry).map { GuideItem(it.start, it.stop, it.title, it.description, it.estimated) }

}
