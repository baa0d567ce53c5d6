/*
 * Keeps an encrypted queue of backup references: for every catalog item that profiles, preferences
 * or features point at, it stores the item's identity (kind, title, year, tmdb id, duration) and
 * each profile's state. capture builds these rows from a backup's profiles, sources, prefs and
 * features, and merges them into the rows already queued. reconcile runs after a source's catalog
 * is reloaded. It matches each queued row of that source to a new entry, moves favorites,
 * progress, recents and aliases across to it, and writes back only the rows it could not resolve.
 */
package com.brirotix.player

import android.content.Context
import com.brirotix.player.domain.CatalogSearch
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.EntryCodec
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProfileRules
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

internal class BackupReferences(private val context: Context, private val vault: SecretVault) {
    private val file = File(context.filesDir, "backup-references.v1")
    /**
     * A missing file means an empty queue; the stored bytes are decrypted with the
     * "backup-references" label that save also uses.
     */
    private fun load(): List<JSONObject> = if (!file.exists()) emptyList() else BackupModel.rows(JSONArray(String(vault.decryptBytes(file.readBytes(), "backup-references"), Charsets.UTF_8)))
    /**
     * An empty array removes the file rather than writing it, so load later sees no file and
     * returns an empty list.
     */
    fun save(rows: JSONArray) { if (rows.length() == 0) file.delete() else BackupData.atomic(file, vault.encryptBytes(rows.toString().toByteArray(Charsets.UTF_8), "backup-references")) }
    fun capture(profiles: JSONArray, sources: JSONArray, prefs: JSONObject, features: JSONObject, parts: Set<BackupPart>): JSONArray {
        // Existing rows are keyed by "source|id", so an item captured again below replaces its old
        // row while rows no longer referenced stay queued.
        val kept = load().associateBy { "${it.getString("source")}|${it.getString("id")}" }.toMutableMap()
        ProviderCache(context, vault).use { cache ->
            BackupModel.rows(sources).forEach { source ->
                val sourceId = source.getString("id")
                // A linked set drops duplicate ids that several profiles or keys point at and
                // keeps them in first-seen order.
                val ids = linkedSetOf<String>()
                BackupModel.rows(profiles).forEach { profile ->
                    val profileId = profile.getString("id")
                    val scope = ProfileRules.stateScope(profileId, sourceId)
                    // Profile items are stored as "source|…|id"; only this source's items count,
                    // and the id is the part after the last bar.
                    profile.optJSONArray("items")?.strings()?.filter { it.startsWith("$sourceId|") }?.forEach { ids += it.substringAfterLast('|') }
                    prefs.optJSONObject("favorites.$scope")?.optJSONArray("value")?.strings()?.let { ids += it }
                    prefs.optJSONObject("recents.$scope")?.optString("value")?.let { ids += JSONArray(it).strings() }
                    BackupModel.keys(prefs).filter { it.startsWith("progress.$scope.") }.forEach { ids += it.removePrefix("progress.$scope.") }
                    BackupModel.keys(prefs).filter { it.startsWith("unified.$profileId.favorite.$sourceId|") }.forEach { ids += it.substringAfterLast('|') }
                }
                // Looks for "source|KIND|id" inside each feature's JSON text; \Q…\E treats the
                // source id literally, and the id ends at a quote or backslash.
                BackupModel.keys(features).forEach { id -> Regex("\\Q$sourceId\\E\\|(CHANNEL|MOVIE|SERIES)\\|([^\"\\\\]+)").findAll(features.getJSONObject(id).toString()).forEach { ids += it.groupValues[2] } }
                // At most 100,000 ids are looked up per source.
                ids.take(100_000).forEach { itemId ->
                    val entry = cache.readableDatabase.query("catalog", arrayOf("kind", "payload"), "source=? AND id=?", arrayOf(sourceId, itemId), null, null, null).use { c -> if (c.moveToFirst()) EntryCodec.decode(vault.decryptCache(c.getString(1), "catalog|$sourceId|${c.getString(0)}|$itemId")) else null } ?: return@forEach
                    val detailed = cache.storedDetails(entry)
                    val states = JSONArray()
                    BackupModel.rows(profiles).forEach { profile ->
                        val profileId = profile.getString("id")
                        val scope = ProfileRules.stateScope(profileId, sourceId)
                        val ref = "$sourceId|${detailed.item.kind}|$itemId"
                        // A unified favorite flag wins over the plain favorites set; when neither
                        // exists favorite stays null and no key is written.
                        val uniFavorite = prefs.optJSONObject("unified.$profileId.favorite.$ref")?.optString("value")?.toBooleanStrictOrNull()
                        val favorite = uniFavorite ?: prefs.optJSONObject("favorites.$scope")?.optJSONArray("value")?.strings()?.contains(itemId)
                        val progress = prefs.optJSONObject("progress.$scope.$itemId")?.optString("value")
                        val recent = prefs.optJSONObject("recents.$scope")?.optString("value")?.let { JSONArray(it).strings().contains(itemId) } == true
                        val state = JSONObject().put("profile", profileId)
                        favorite?.let { state.put("favorite", it) }; progress?.let { state.put("progress", JSONObject(it)) }
                        // A recent item with no recorded time gets 0.
                        if (recent) state.put("recent", prefs.optJSONObject("recent-time.$scope.$itemId")?.optLong("value") ?: 0L)
                        prefs.optJSONObject("last-episode.$scope.$itemId")?.optString("value")?.let { state.put("episode", it) }
                        // A state holding only the profile id carries nothing and is left out.
                        if (state.length() > 1) states.put(state)
                    }
                    kept["$sourceId|$itemId"] = JSONObject().put("source", sourceId).put("id", itemId).put("kind", detailed.item.kind.name).put("title", detailed.item.title).put("year", detailed.year).put("tmdb", detailed.tmdbId).put("duration", detailed.durationMs).put("states", states)
                }
            }
        }
        // Rows of sources or profiles that are not in this backup are dropped from the returned
        // array only, not from the stored queue.
        val validSources = BackupModel.rows(sources).map { it.getString("id") }.toSet(); val validProfiles = BackupModel.rows(profiles).map { it.getString("id") }.toSet()
        return JSONArray(kept.values.filter { it.getString("source") in validSources }.map {
            BackupModel.copy(it).also { copy ->
                val states = BackupModel.rows(copy.optJSONArray("states") ?: JSONArray()).filter { it.optString("profile") in validProfiles }
                copy.put("states", JSONArray(states)); states.forEach { state ->
                    BackupModel.dropUnchosen(state, parts)
                }
            }
        })
    }

    /**
     * The queue is only read here, and save rewrites it at the end, so rows for other sources pass
     * through unchanged.
     */
    fun reconcile(source: String, entries: List<Entry>, family: FamilyStore = FamilyStore(context, vault)) {
        // Returns at once when no queued row belongs to this source, so no preference or feature
        // data is touched.
        val queued = load(); if (queued.none { it.getString("source") == source }) return
        // One editor collects every change; nothing reaches the preferences until the commit at
        // the end.
        val prefs = context.getSharedPreferences("demo_state_v1", android.content.Context.MODE_PRIVATE); val editor = prefs.edit()
        // Favorites and recents are cached per scope, so several rows in one scope build on each
        // other's edits instead of rereading uncommitted preferences.
        val favorites = linkedMapOf<String, MutableSet<String>>(); val recents = linkedMapOf<String, MutableList<String>>(); val remaining = JSONArray()
        val features = FeatureStore(context, vault)
        val byTitle = entries.groupBy { it.item.kind to CatalogSearch.normalize(it.item.title) }
        queued.forEach { item ->
            if (item.getString("source") != source) { remaining.put(item); return@forEach }
            val oldId = item.getString("id"); val oldKind = MediaKind.valueOf(item.getString("kind")); val oldTmdb = item.optInt("tmdb")
            // With a tmdb id every entry is tested; without one only entries with the same kind
            // and normalized title are tested.
            val sameId = entries.firstOrNull { it.item.id == oldId }; val candidates = if (oldTmdb > 0) entries.filter { it.matches(item) } else byTitle[oldKind to CatalogSearch.normalize(item.getString("title"))].orEmpty().filter { it.matches(item) }
            // An entry with the same id wins if it still matches; otherwise exactly one candidate
            // must match, and zero or several leave the row queued.
            val target = sameId?.takeIf { it.matches(item) } ?: candidates.singleOrNull(); if (target == null) remaining.put(item)
            // True when the old id still exists but now points at a different title, even if no
            // target was found.
            val needsAlias = sameId != null && target?.item?.id != oldId
            if (target != null || needsAlias) {
                BackupModel.rows(item.optJSONArray("states") ?: JSONArray()).forEach { state ->
                    val profile = state.getString("profile"); val scope = ProfileRules.stateScope(profile, source); val newId = target?.item?.id
                    val oldAlias = "$source|$oldKind|$oldId"
                    if (state.has("favorite")) {
                        val values = favorites.getOrPut(scope) { prefs.getStringSet("favorites.$scope", emptySet())?.toMutableSet() ?: mutableSetOf() }
                        // The old id and its unified key are always removed; with no target the
                        // favorite is simply cleared.
                        values -= oldId; editor.remove("unified.$profile.favorite.$oldAlias")
                        if (newId != null) {
                            if (state.getBoolean("favorite")) values += newId
                            editor.putString("unified.$profile.favorite.$source|$oldKind|$newId", state.getBoolean("favorite").toString())
                        }
                        editor.putStringSet("favorites.$scope", values)
                    }
                    if (state.has("progress")) {
                        editor.remove("progress.$scope.$oldId")
                        // The row's duration is preferred, then the one in the progress data.
                        // Example: an old duration of 3,600,000 ms gives max(120,000, 72,000), so
                        // it allows a 2-minute difference. An old duration of 10,000,000 ms allows
                        // 200,000 ms.
                        val oldDuration = item.optLong("duration").takeIf { it > 0 } ?: state.getJSONObject("progress").optLong("durationMs"); val newDuration = target?.durationMs ?: 0L
                        // Progress only moves over when both durations are unknown or roughly agree
                        val plausible = oldDuration == 0L || newDuration == 0L || abs(oldDuration - newDuration) <= max(120_000L, oldDuration / 50L)
                        if (newId != null && plausible) editor.putString("progress.$scope.$newId", state.getJSONObject("progress").toString())
                    }
                    if (state.has("recent")) {
                        val values = recents.getOrPut(scope) { JSONArray(prefs.getString("recents.$scope", "[]")).strings().toMutableList() }
                        // A new id goes to the front only if it is not already listed, and only
                        // then is its timestamp written.
                        values -= oldId; if (newId != null && newId !in values) { values.add(0, newId); editor.putLong("recent-time.$scope.$newId", state.getLong("recent")) }
                        // The recents list is cut to 100 ids.
                        editor.putString("recents.$scope", JSONArray(values.take(100)).toString())
                    }
                    // The last episode is kept only when the id has not changed; otherwise it is
                    // dropped.
                    state.optString("episode").takeIf { it.isNotBlank() }?.let { episode ->
                        if (newId == oldId) editor.putString("last-episode.$scope.$oldId", episode)
                    }
                }
                // Aliases are rewritten only when a target was found under a different id.
                target?.takeIf { it.item.id != oldId }?.let { next ->
                    val oldAlias = "$source|$oldKind|$oldId"; val newAlias = "$source|$oldKind|${next.item.id}"
                    family.profiles.toList().forEach { profile ->
                        if (oldAlias in profile.blockedItems) family.save(profile.copy(blockedItems = profile.blockedItems - oldAlias + newAlias))
                        features.collections(profile.id, features.collections(profile.id).map { it.copy(titles = it.titles.map { ref -> reconcileRef(oldAlias, oldId, next, newAlias, ref) }) })
                        val preferences = context.getSharedPreferences("family_features_v1", android.content.Context.MODE_PRIVATE); val key = "${profile.id}|seen"
                        // Seen rows are decrypted, have their refs rewritten, and are encrypted
                        // and committed straight away, outside the shared editor.
                        preferences.getString(key, null)?.let { encrypted -> val json = JSONObject(vault.decryptCache(encrypted, "feature|$key")); json.optJSONArray("rows")?.let { rows -> BackupModel.rows(rows).forEach { row -> val ref = TitleRef.read(row.getJSONObject("ref")); row.put("ref", reconcileRef(oldAlias, oldId, next, newAlias, ref).json()) } }; preferences.edit().putString(key, vault.encryptCache(json.toString(), "feature|$key")).commit() }
                        // Reminders whose channel is the old source, kind and id are pointed at
                        // the new id.
                        features.reminders(profile.id, features.reminders(profile.id).map { if (it.channel.item.sourceId == source && it.channel.item.kind == oldKind && it.channel.item.id == oldId) it.copy(channel = it.channel.copy(item = it.channel.item.copy(id = next.item.id))) else it })
                    }
                }
            }
        }
        // If the commit fails, check throws before save, so the queue stays as it was and can be
        // reconciled again.
        check(editor.commit()); save(remaining)
    }

    /**
     * Kind must match. When both sides have a tmdb id it decides alone; otherwise normalized
     * titles must match, and the year must too if the row has one.
     */
    private fun Entry.matches(reference: JSONObject) = item.kind.name == reference.getString("kind") && if (reference.optInt("tmdb") > 0 && tmdbId != null) tmdbId == reference.getInt("tmdb") else CatalogSearch.normalize(item.title) == CatalogSearch.normalize(reference.getString("title")) && (!reference.has("year") || year == reference.optInt("year"))

    /**
     * Only refs listing the old alias change: that alias is swapped for the new one, and the id is
     * replaced only when it equals the old id.
     */
    private fun reconcileRef(alias: String, oldId: String, entry: Entry, newAlias: String, ref: TitleRef) = if (alias in ref.aliases) ref.copy(id = if (ref.id == oldId) entry.item.id else ref.id, aliases = ref.aliases - alias + newAlias) else ref
}
