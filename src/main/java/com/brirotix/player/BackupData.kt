/*
 * Turns the app's SharedPreferences state into one validated JSON backup and writes such a backup
 * back. That state covers sources with vault-held connections, family profiles, PINs, typed
 * preference values, decrypted feature records, category orders and reference data. restore first
 * captures the whole current configuration. It encrypts that capture, together with feature
 * grants, local backup settings and the reference-file bytes, into a journal file, and only then
 * applies the new data in separately committed steps. On failure the journal is replayed through
 * rollback; recover replays a journal left behind by a crash. The companion holds atomic file
 * replacement, a first-install test, and deferred cache invalidation for sources whose connection
 * changed.
 */
package com.brirotix.player

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import com.brirotix.player.domain.KidsClockGuard
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.ZoneId
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Captures and applies backups. Family state, sources, selected preferences,
 * encrypted credentials, and reference material commit independently, but an
 * encrypted local rollback journal lets startup restore the previous typed
 * configuration after an interrupted restore.
 */
internal class BackupData(private val context: Context, private val vault: SecretVault) {
    /**
     * The presence of this file marks a restore in progress: restore refuses to start while it
     * exists, and recover replays and deletes it.
     */
    private val journal = File(context.filesDir, "backup-rollback.v1")

    private fun prefs(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Tags a preference value with its type so put can call the matching editor setter on restore;
     * any value not listed is tagged "long". For example, true becomes
     * {"type":"boolean","value":true}, and a Set is stored as a JSON array.
     */
    private fun typed(value: Any) = JSONObject()
        .put("type", when (value) {
            is Boolean -> "boolean"
            is Int -> "int"
            is Float -> "float"
            is String -> "string"
            is Set<*> -> "set"
            else -> "long"
        })
        .put("value", if (value is Set<*>) JSONArray(value.toList()) else value)

    /**
     * With no argument every part is included; BackupModel.dependencies expands the request into
     * protect, which must not come back empty.
     */
    fun capture(parts: Set<BackupPart> = BackupPart.entries.toSet()): JSONObject {
        val protect = BackupModel.dependencies(parts)
        require(protect.isNotEmpty())
        val main = prefs("demo_state_v1")
        val profiles = prefs("family_profiles_v1")
        // Each stored source row is copied and given its decrypted connection JSON from the vault
        // entry "source.<id>"; a missing secret aborts the whole capture rather than producing a
        // backup with an unusable source.
        val sources = BackupModel.rows(JSONArray(main.getString("sources", "[]"))).map { source ->
            val id = source.getString("id")
            val secret = vault.get("source.$id") ?: error("Una lista no pudo leerse. No se generó el respaldo.")
            val copy = BackupModel.copy(source)
            copy.put("connection", JSONObject(secret).also {
                // Without the EPG part, the provider EPG URL is blanked.
                if (BackupPart.EPG !in protect) it.put("epg", "")
            })
        }
        val source = JSONArray(sources)
        val profileState = JSONArray(profiles.getString("profiles", "[]"))
        val sourceIds = BackupModel.rows(source).map { it.getString("id") }.toSet()
        // Profile source lists are cut down to ids present in this backup, so a restored profile
        // never names a source it cannot find.
        BackupModel.rows(profileState).forEach { profile ->
            profile.optJSONArray("sources")?.let { lists ->
                profile.put("sources", JSONArray(lists.strings().filter { it in sourceIds }))
            }
            // Category grants are keyed by "<source id>|..."; grants of sources
            // outside this backup are dropped.
            profile.optJSONObject("categoryAccess")?.let { grants ->
                BackupModel.keys(grants)
                    .filter { it.substringBefore('|') !in sourceIds }
                    .forEach { grants.remove(it) }
            }
        }
        // With no stored profiles a default "principal" profile is added, so a backup always
        // carries at least one; firstInstall treats exactly this shape as untouched.
        if (profileState.length() == 0) profileState.put(JSONObject().put("id", "principal").put("name", "Principal").put("avatar", -1))

        // PINs are copied as plain vault values for every profile in the backup plus the adult
        // PIN; apply encrypts them again under the same key names.
        val security = JSONObject()
        BackupModel.rows(profileState).forEach { profile ->
            val key = "profile.pin.${profile.getString("id")}"
            vault.get(key)?.let { security.put(key, it) }
        }
        vault.get("adult.pin")?.let { security.put("adult.pin", it) }

        val settings = JSONObject()
        // Only keys whose part is being protected are exported, and PIN failure counters and
        // blocks never are.
        main.all.forEach { (key, value) ->
            if (value != null && BackupModel.mainPart(key) in protect && !key.contains("pin-failures") && !key.contains("pin-blocked")) settings.put(key, typed(value))
        }
        // The TMDB key lives in the vault, so it travels as a pseudo-preference; apply skips it
        // among preferences and stores it back as "tmdb.key".
        if (BackupPart.SETTINGS in protect) vault.get("tmdb.key")?.let { settings.put("setting.tmdb-portable-secret", typed(it)) }

        val features = JSONObject()
        // Feature records are stored encrypted; each is decrypted with the context "feature|<key>"
        // and embedded as plain JSON.
        prefs("family_features_v1").all.forEach { (key, raw) ->
            if (raw is String && BackupModel.featurePart(key) in protect) features.put(key, JSONObject(vault.decryptCache(raw, "feature|$key")))
        }
        // Category order travels with the EPG part, only for sources in this backup.
        val order = JSONObject()
        if (BackupPart.EPG in protect) prefs("provider_sync_v1").all.forEach { (key, raw) ->
            if (key.startsWith("category-order.")) {
                // The source id is the text between the prefix and the last dot, e.g.
                // "category-order.abc.live" yields "abc".
                val site = key.removePrefix("category-order.").substringBeforeLast('.')
                if (site in sourceIds && raw is String) order.put(key, JSONArray(raw))
            }
        }
        // References are captured last because BackupReferences receives the already filtered
        // profiles, sources, settings and features.
        val data = JSONObject()
            .put("schema", 1).put("app", "20261206111")
            .put("created", System.currentTimeMillis())
            .put("components", JSONArray(protect.map { it.name }))
            .put("sources", source).put("profiles", profileState).put("security", security)
            .put("preferences", settings).put("features", features).put("order", order)
            .put("references", BackupReferences(context, vault).capture(profileState, source, settings, features, protect))
        // The result passes the same BackupModel.validate check that restore applies to incoming
        // data.
        return BackupModel.validate(data)
    }

    /** Crash at any persisted-file checkpoint leaves a rollback journal, never
     * a silently mixed old core + new secrets configuration. */
    @Synchronized
    fun restore(data: JSONObject, failAfter: Int? = null) {
        // failAfter is handed to apply to force an interruption after that many checkpoints.
        val safe = BackupModel.validate(data)
        // A leftover journal means an earlier restore was neither finished nor rolled back;
        // recover has to run first.
        check(!journal.exists()) { "Hay una recuperación pendiente. Reinicia la aplicación." }
        // A capture of every part, so rollback can put back all that apply may overwrite.
        val previous = capture()
        val feature = JSONObject()
        // Grant entries and the parental clock are outside capture, yet apply removes grant keys
        // and rewrites the clock, so their raw encrypted strings are kept verbatim.
        prefs("family_features_v1").all.forEach { (key, value) -> if (value is String && (key.endsWith("|grant-v2") || key == "@device|parental-clock")) feature.put(key, value) }
        val referenceFile = File(context.filesDir, "backup-references.v1")
        // Null means no reference file existed, in which case rollback deletes the file instead of
        // rewriting it.
        val oldReferenceBytes = if (referenceFile.exists()) referenceFile.readBytes() else null
        // The backup interval and auto-backup material are saved here because apply resets both at
        // its end.
        val local = JSONObject().put("interval", prefs("backup_state_v1").getLong("interval", 0))
            .put("material", prefs("encrypted_sources_v1").getString("backup.auto.material", null))
        val rollback = JSONObject().put("snapshot", previous).put("ephemeral", feature)
            .put("local", local).put("references", oldReferenceBytes?.let(Base64.getEncoder()::encodeToString))
        val encrypted = vault.encryptBytes(rollback.toString().toByteArray(), "backup-rollback")
        check(prefs("encrypted_sources_v1").edit().commit())
        // The journal is written before any state changes, so a crash from here on leaves a record
        // that recover can replay.
        atomic(journal, encrypted)
        // Existing sources that disappear or whose connection changes get their caches invalidated.
        val restored = BackupModel.rows(safe.getJSONArray("sources"))
        // Ids of previous sources that are missing from the backup or differ in type, server,
        // username or password. For example, an old source "a" whose password changed and an old
        // "b" absent from the backup give ["a","b"].
        val invalidate = JSONArray(BackupModel.rows(previous.getJSONArray("sources")).filter { old ->
            val next = restored.firstOrNull { it.getString("id") == old.getString("id") } ?: return@filter true
            listOf("type", "server", "username", "password").any { key ->
                old.getJSONObject("connection").optString(key) != next.getJSONObject("connection").optString(key)
            }
        }.map { it.getString("id") })
        try {
            apply(safe, failAfter)
            // The list is stored for invalidateRestoredCaches, and "onboarded" keeps firstInstall
            // false from now on; the journal is deleted only after this commit succeeds.
            check(prefs("backup_state_v1").edit().putString("invalidate_sources", invalidate.toString()).putBoolean("reloaded", true).putBoolean("onboarded", true).commit()) { "Check failed." }
            check(journal.delete()) { "Check failed." }
        } catch (original: Exception) {
            // If the rollback itself fails, the journal stays in place and the error asks for a
            // restart, so recover can replay it.
            try { rollback(rollback); if (!journal.delete()) error("Check failed.") } catch (_: Exception) { error("La recuperación está pendiente. Reinicia la app antes de continuar.") }
            throw IllegalStateException("No se pudo restaurar. Se conservó la configuración anterior.", original)
        }
    }

    @Synchronized
    fun recover(): Boolean {
        // Returns false when no restore was interrupted; otherwise the journal is decrypted,
        // rolled back and deleted, and "reloaded" is set.
        if (!journal.exists()) return false
        val record = JSONObject(String(vault.decryptBytes(journal.readBytes(), "backup-rollback")))
        rollback(record)
        check(journal.delete()) { "Check failed." }
        prefs("backup_state_v1").edit().putBoolean("reloaded", true).commit()
        return true
    }

    /**
     * Reapplies the snapshot through apply, then reverts what apply changes but capture does not
     * hold: feature grants and clock, the reference file, the auto-backup material and the
     * interval.
     */
    private fun rollback(record: JSONObject) {
        val previous = record.getJSONObject("snapshot")
        val old = BackupModel.validate(previous)
        apply(old)
        val featurePrefs = prefs("family_features_v1")
        val ephemeral = record.getJSONObject("ephemeral")
        // The saved entries are already encrypted, so they are written back as raw strings after
        // apply has cleared the grant keys.
        featurePrefs.edit().also { editor ->
            BackupModel.keys(ephemeral).forEach { editor.putString(it, ephemeral.getString(it)) }
        }.also { check(it.commit()) { "Check failed." } }
        File(context.filesDir, "backup-references.v1").also {
            if (record.has("references")) atomic(it, Base64.getDecoder().decode(record.getString("references"))) else it.delete()
        }
        val local = record.optJSONObject("local")
        // Blank material is passed as null, which SharedPreferences treats as removing the key.
        check(prefs("encrypted_sources_v1").edit().putString("backup.auto.material", local?.optString("material")?.takeIf { it.isNotBlank() }).commit()) { "Check failed." }
        // Any pending invalidation list is dropped, since the rolled-back sources keep their old
        // caches.
        check(prefs("backup_state_v1").edit().remove("invalidate_sources").putLong("interval", local?.optLong("interval") ?: 0).commit()) { "Check failed." }
    }

    /**
     * Inverse of typed. JSON returns floats as doubles, so they are narrowed again, and an unknown
     * tag is written as a string.
     */
    private fun put(editor: SharedPreferences.Editor, key: String, value: JSONObject) {
        when (value.getString("type")) {
            "int" -> editor.putInt(key, value.getInt("value"))
            "set" -> editor.putStringSet(key, value.getJSONArray("value").strings().toSet())
            "long" -> editor.putLong(key, value.getLong("value"))
            "boolean" -> editor.putBoolean(key, value.getBoolean("value"))
            "float" -> editor.putFloat(key, value.getDouble("value").toFloat())
            else -> editor.putString(key, value.getString("value"))
        }
    }

    /**
     * Writes each store with its own commit and calls checkpoint after each one, so failAfter = 1
     * stops right after the main preferences. Stores not yet reached keep their old contents,
     * which is why restore needs the journal.
     */
    private fun apply(d: JSONObject, failAfter: Int? = null) {
        var steps = 0
        fun checkpoint() { if (failAfter == ++steps) error("Synthetic restore interruption") }
        val main = prefs("demo_state_v1")
        main.edit().apply {
            // Every key mapped to a part is removed, including ones the backup lacks, so a restore
            // replaces settings rather than merging them.
            main.all.keys.filter { BackupModel.mainPart(it) != null }.forEach { remove(it) }
            BackupModel.keys(d.getJSONObject("preferences")).filter { it != "setting.tmdb-portable-secret" }.forEach { key ->
                put(this, key, d.getJSONObject("preferences").getJSONObject(key))
            }
            val s = d.getJSONArray("sources")
            // Connections are stripped from the stored rows because they go to the vault in the
            // next step.
            putString("sources", JSONArray(BackupModel.rows(s).map { BackupModel.copy(it).apply { remove("connection") } }).toString())
            // The first source becomes the active one, or an empty string when there are none.
            putString("active", if (s.length() > 0) s.getJSONObject(0).getString("id") else "")
            putBoolean("startpoint.migrated", true)
            check(commit())
        }
        checkpoint()
        prefs("encrypted_sources_v1").edit().apply {
            // All secrets are cleared before the new ones are written, so sources or PINs absent
            // from the backup do not survive.
            prefs("encrypted_sources_v1").all.keys.filter { it.startsWith("source.") || it.startsWith("profile.pin.") || it in listOf("adult.pin", "tmdb.key") }.forEach { remove(it) }
            BackupModel.rows(d.getJSONArray("sources")).forEach { source ->
                val key = "source.${source.getString("id")}"
                // The key name doubles as the encryption context, matching vault.get("source.$id")
                // in capture.
                putString(key, vault.encrypt(source.getJSONObject("connection").toString(), key))
            }
            BackupModel.keys(d.getJSONObject("security")).forEach { key ->
                putString(key, vault.encrypt(d.getJSONObject("security").getString(key), key))
            }
            d.getJSONObject("preferences").optJSONObject("setting.tmdb-portable-secret")?.getString("value")?.let {
                putString("tmdb.key", vault.encrypt(it, "tmdb.key"))
            }
            check(commit())
        }
        checkpoint()
        // The active profile is reset to "principal" whatever was active before.
        check(prefs("family_profiles_v1").edit()
            .putString("profiles", d.getJSONArray("profiles").toString()).putString("active", "principal")
            .commit())
        checkpoint()
        prefs("family_features_v1").edit().apply {
            // Grant keys are removed as well; restore keeps copies of them in its journal for
            // rollback.
            prefs("family_features_v1").all.keys.filter { BackupModel.featurePart(it) != null || it.endsWith("|grant-v2") }.forEach { remove(it) }
            BackupModel.keys(d.getJSONObject("features")).forEach { key ->
                putString(key, vault.encryptCache(d.getJSONObject("features").getJSONObject(key).toString(), "feature|$key"))
            }
            check(commit())
        }
        checkpoint()
        val provider = prefs("provider_sync_v1")
        provider.edit().also { editor ->
            provider.all.keys.filter { it.startsWith("category-order.") }.forEach { editor.remove(it) }
            BackupModel.keys(d.getJSONObject("order")).forEach { key -> editor.putString(key, d.getJSONObject("order").getJSONArray(key).toString()) }
            check(editor.commit())
        }
        checkpoint()
        // A backup without references saves an empty array.
        BackupReferences(context, vault).save(d.optJSONArray("references") ?: JSONArray())
        FeatureStore(context, vault).let { store ->
            val old = store.clock()
            // A created time more than 300000 ms (five minutes) ahead of now marks the clock
            // suspect: ten minutes ahead does, two minutes ahead does not.
            val created = d.getLong("created")
            val now = System.currentTimeMillis()
            // The wall watermark never moves back; a backup dated in the future marks the clock suspect.
            store.clock(KidsClockGuard(
                maxOf(old.latestWall, created),
                SystemClock.elapsedRealtime(),
                ZoneId.systemDefault().id,
                old.suspect || created > now + 300_000,
                -1
            ))
        }
        check(prefs("family_features_v1").edit().commit())
        // The auto-backup interval is reset to 0 and its material removed; rollback restores both
        // from the journal.
        check(prefs("backup_state_v1").edit().putLong("interval", 0).commit())
        check(prefs("encrypted_sources_v1").edit().remove("backup.auto.material").commit())
        // This last checkpoint lets a caller interrupt after every store has been committed but
        // before restore deletes the journal.
        checkpoint()
    }

    companion object {
        /** Atomic replacement: failure at any byte leaves the old file intact. */
        fun atomic(file: File, bytes: ByteArray) {
            file.parentFile?.mkdirs()
            // The temporary file sits in the same directory so the move stays on one filesystem,
            // and it is synced before the move so its full contents are on disk.
            val new = File(file.parentFile, "${file.name}.new")
            try {
                new.outputStream().use { it.write(bytes); it.fd.sync() }
                // Falls back to a plain replacing move where atomic moves are not supported; the
                // finally block removes any leftover temporary file.
                try { Files.move(new.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING) }
                catch (_: AtomicMoveNotSupportedException) { Files.move(new.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING) }
            } finally { new.delete() }
        }
        /**
         * True only with no sources, profiles empty or just the default "principal", no stored
         * secrets, no part-mapped preference other than hide-adult and language, and "onboarded"
         * unset.
         */
        fun firstInstall(context: Context): Boolean {
            val main = context.getSharedPreferences("demo_state_v1", Context.MODE_PRIVATE)
            val profiles = context.getSharedPreferences("family_profiles_v1", Context.MODE_PRIVATE)
            val encrypted = context.getSharedPreferences("encrypted_sources_v1", Context.MODE_PRIVATE)
            return JSONArray(main.getString("sources", "[]")).length() == 0 &&
                JSONArray(profiles.getString("profiles", "[]")).let { family ->
                    family.length() == 0 || family.length() == 1 && family.getJSONObject(0).let { it.getString("id") == "principal" && it.getString("name") == "Principal" && it.optInt("avatar", -1) == -1 }
                } &&
                encrypted.all.keys.none { it.startsWith("profile.pin.") || it.startsWith("source.") || it in listOf("adult.pin", "tmdb.key") } &&
                main.all.keys.none { BackupModel.mainPart(it) != null && it !in setOf("setting.hide-adult", "setting.language") } &&
                !context.getSharedPreferences("backup_state_v1", Context.MODE_PRIVATE).getBoolean("onboarded", false)
        }
        /**
         * Consumes the list written by restore. Every id is validated before the cache is touched,
         * and the list is removed only after all removals succeed.
         */
        fun invalidateRestoredCaches(context: Context, vault: SecretVault) {
            val state = context.getSharedPreferences("backup_state_v1", Context.MODE_PRIVATE)
            val ids = JSONArray(state.getString("invalidate_sources", "[]")).strings()
            if (ids.isEmpty()) return
            require(ids.all(BackupModel::validId))
            ProviderCache(context, vault).use { cache -> ids.forEach { cache.remove(it) } }
            check(state.edit().remove("invalidate_sources").commit())
        }
    }
}
