/*
 * Stores per-profile feature records (collections, reminders, usage, weekly schedules, grants,
 * genre counts, seen titles) as JSON objects that the vault encrypts, saved in private shared
 * preferences under "<profile>|<key>". Every read and write goes through get and put: get decrypts
 * once and caches the object, and put updates the cache and writes encrypted text. A stored value
 * that cannot be decrypted or parsed comes back with "__corrupt" set, and several readers turn
 * that into restrictive defaults. Decoded weeks and the seen-title index have their own caches,
 * which invalidateMemory and deleteProfile clear along with the main cache.
 */
package com.brirotix.player

import android.content.Context
import com.brirotix.player.domain.DayRule
import com.brirotix.player.domain.KidsClockGuard
import com.brirotix.player.domain.KidsDay
import com.brirotix.player.domain.KidsDayMode
import com.brirotix.player.domain.KidsGrant
import com.brirotix.player.domain.KidsLimitMode
import com.brirotix.player.domain.KidsPlan
import com.brirotix.player.domain.KidsWeek
import com.brirotix.player.domain.KidsWeekCodec
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.UsageBook
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/** Encrypted per-profile family records, cached in memory. */
class FeatureStore(context: Context, private val vault: SecretVault) {
    private val prefs = context.getSharedPreferences("family_features_v1", Context.MODE_PRIVATE)
    /**
     * Holds the same JSONObject instances returned to callers, so changing a returned object
     * changes the cache; addGenres relies on this before writing back.
     */
    private val memory = HashMap<String, JSONObject>()
    private val manualIndex = HashMap<String, Map<String, JSONObject>>()
    private val weeks = HashMap<String, KidsWeek>()

    @Synchronized
    private fun get(profile: String, key: String): JSONObject {
        // The id is both the preference key and, prefixed with "feature|", the context string
        // passed to the vault for encryption and decryption.
        val id = "$profile|$key"
        memory[id]?.let { return it }
        val value = runCatching {
            prefs.getString(id, null)?.let { JSONObject(vault.decryptCache(it, "feature|$id")) }
        }.getOrNull() ?: JSONObject().apply {
            if (prefs.contains(id)) put("__corrupt", true)
        }
        memory[id] = value
        return value
    }

    @Synchronized
    private fun put(profile: String, key: String, value: JSONObject) {
        val id = "$profile|$key"
        memory[id] = value
        // Memory is updated before the asynchronous write, so later reads in this process already
        // see the new value.
        prefs.edit().putString(id, vault.encryptCache(value.toString(), "feature|$id")).apply()
    }

    fun collections(profile: String): List<CustomCollection> {
        val array = get(profile, "collections").optJSONArray("rows") ?: return emptyList()
        // Each row needs "id" and "name"; one malformed row makes this whole call throw.
        return List(array.length()) { i ->
            val item = array.getJSONObject(i)
            val titles = item.optJSONArray("titles")
            CustomCollection(
                item.getString("id"), item.getString("name"),
                titles?.let { rows -> List(rows.length()) { j -> TitleRef.read(rows.getJSONObject(j)) } }
                    .orEmpty()
            )
        }
    }

    fun collections(profile: String, rows: List<CustomCollection>) {
        put(profile, "collections", JSONObject().put("rows", JSONArray().apply {
            rows.forEach { c ->
                put(JSONObject().put("id", c.id).put("name", c.name).put("titles", JSONArray().apply {
                    c.titles.forEach { put(it.json()) }
                }))
            }
        }))
    }

    fun reminders(profile: String): List<ReminderRecord> {
        val array = get(profile, "reminders").optJSONArray("rows") ?: return emptyList()
        return List(array.length()) { i ->
            runCatching { ReminderRecord.read(array.getJSONObject(i)) }.getOrNull()
        }.filterNotNull()
    }

    fun reminders(profile: String, rows: List<ReminderRecord>) {
        put(profile, "reminders", JSONObject().put("rows", JSONArray().apply { rows.forEach { put(it.json()) } }))
    }

    fun usage(profile: String): UsageBook {
        val json = get(profile, "usage")
        val totals = json.optJSONObject("totals")
        val days = json.optJSONObject("days")
        // A corrupt usage record yields a fresh book holding Long.MAX_VALUE / 2 of use for today;
        // halving leaves room for further additions without overflowing Long.
        if (json.optBoolean("__corrupt")) {
            return UsageBook(System.currentTimeMillis(), days = mutableMapOf(LocalDate.now().toString() to Long.MAX_VALUE / 2))
        }
        val book = UsageBook(
            since = json.optLong("since", System.currentTimeMillis()),
            totals = MediaKind.entries.associateWith { kind -> totals?.optLong(kind.name) ?: 0L }.toMutableMap(),
            days = days?.keys()?.asSequence()?.associateWith { date -> days.getLong(date) }?.toMutableMap()
                ?: mutableMapOf()
        )
        // A save with reserve = true stores a 2000 lease for that day; the next load adds it to
        // that date and saves again without reserve, so it counts once. Example: 60000 stored plus
        // lease 2000 gives 62000, and the rewrite stores lease 0.
        val lease = json.optLong("lease").coerceIn(0, 2000)
        val leaseDate = json.optString("leaseDate")
        // Only a yyyy-MM-dd shaped date is accepted as a day key.
        if (lease > 0 && leaseDate.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))) {
            book.days[leaseDate] = (book.days[leaseDate] ?: 0) + lease
            usage(profile, book)
        }
        return book
    }

    fun usage(profile: String, book: UsageBook, reserve: Boolean = false) {
        put(profile, "usage", JSONObject().put("since", book.since)
            .put("totals", JSONObject().apply { book.totals.forEach { (k, v) -> put(k.name, v) } })
            .put("days", JSONObject(book.days))
            .put("lease", if (reserve) 2000 else 0)
            .put("leaseDate", LocalDate.now().toString()))
    }

    fun week(profile: String): KidsWeek {
        // Returns the cached KidsWeek, so repeated calls skip decoding.
        weeks[profile]?.let { return it }
        val json = get(profile, "week-v2")
        // An empty "week-v2" means no week saved yet: the older "plan" record is migrated if
        // present, otherwise a default week is used. The result is cached but not stored until
        // week(profile, week) is called. A corrupt record has the marker key, so it goes to
        // decode.
        val week = if (json.length() == 0) {
            val old = get(profile, "plan")
            if (old.length() == 0) KidsWeek() else KidsWeek.migrate(plan(profile))
        } else {
            runCatching { KidsWeekCodec.decode(json) }
                .getOrElse { KidsWeek(days = (1..7).associateWith { KidsDay(KidsDayMode.DAILY, 0) }) }
        }
        weeks[profile] = week
        return week
    }

    fun week(profile: String, week: KidsWeek) {
        // An invalid week throws before anything is stored or cached.
        require(week.valid())
        put(profile, "week-v2", KidsWeekCodec.encode(week))
        weeks[profile] = week
    }

    fun grant(profile: String): KidsGrant? = runCatching {
        val json = get(profile, "grant-v2")
        // Empty or corrupt records lack "date" and give null; other read failures also become null
        // through runCatching.
        if (!json.has("date")) return null
        KidsGrant(json.getString("date"), json.optLong("extra"), json.optLong("outside"), json.optBoolean("free"))
    }.getOrNull()

    fun grant(profile: String, grant: KidsGrant?) {
        // Passing null clears the grant by storing an empty object.
        put(profile, "grant-v2", if (grant == null) JSONObject() else JSONObject()
            .put("date", grant.date).put("extra", grant.extraMs)
            .put("outside", grant.outsideUntil).put("free", grant.freeToday))
    }

    fun clock(): KidsClockGuard {
        // Device-wide data is kept under the "@device" key instead of any real profile's.
        val json = get("@device", "parental-clock")
        return KidsClockGuard(
            json.optLong("wall"), json.optLong("elapsed"), json.optString("zone"),
            json.optBoolean("suspect") || json.optBoolean("__corrupt"), json.optInt("boot", -1)
        )
    }

    fun clock(clock: KidsClockGuard) {
        put("@device", "parental-clock", JSONObject()
            .put("wall", clock.latestWall).put("elapsed", clock.elapsed)
            .put("zone", clock.zone).put("suspect", clock.suspect).put("boot", clock.boot))
    }

    fun genres(profile: String, kind: MediaKind): Map<String, Int> {
        val row = get(profile, "genres-$kind")
        // Keys starting "__", such as the corrupt marker, and non-positive counts are left out.
        return row.keys().asSequence().filterNot { it.startsWith("__") }
            .mapNotNull { k -> row.optInt(k).takeIf { it > 0 }?.let { k to it } }
            .toMap()
    }

    fun addGenres(profile: String, kind: MediaKind, names: Set<String>) {
        // Channels and empty name sets change nothing and write nothing.
        if (kind == MediaKind.CHANNEL || names.isEmpty()) return
        val row = get(profile, "genres-$kind")
        names.forEach { row.put(it, row.optInt(it) + 1) }
        put(profile, "genres-$kind", row)
    }

    fun plan(profile: String): KidsPlan {
        val json = get(profile, "plan")
        // A corrupt plan comes back enabled with every day's rule disabled.
        if (json.optBoolean("__corrupt")) return KidsPlan(true, (1..7).associateWith { DayRule(false) })
        val days = json.optJSONObject("days")
        val legacyTime = days?.keys()?.asSequence()?.any { days.optJSONObject(it)?.optBoolean("window") == true } == true
        val legacyLimit = days?.keys()?.asSequence()?.any { days.optJSONObject(it)?.has("limit") == true } == true
        // Without a stored mode, data where some day has "limit" and none has "window" defaults to
        // DAILY; otherwise HOURS. An unknown mode name also becomes HOURS.
        val fallback = if (!legacyTime && legacyLimit) KidsLimitMode.DAILY.name else KidsLimitMode.HOURS.name
        val mode = runCatching { KidsLimitMode.valueOf(json.optString("mode", fallback)) }
            .getOrDefault(KidsLimitMode.HOURS)
        return KidsPlan(json.optBoolean("enabled"), (1..7).associateWith { day ->
            val row = days?.optJSONObject(day.toString())
            // A missing day row gives enabled, no window, minutes 0 to 1440 and no limit; if
            // building the rule throws, that day becomes DayRule(false).
            runCatching {
                DayRule(row?.optBoolean("enabled", true) ?: true, row?.optBoolean("window") ?: false,
                    row?.optInt("from", 0) ?: 0, row?.optInt("until", 1440) ?: 1440,
                    if (row?.has("limit") == true) row.optInt("limit") else null)
            }.getOrDefault(DayRule(false))
        }, mode)
    }

    fun plan(profile: String, plan: KidsPlan) {
        put(profile, "plan", JSONObject().put("enabled", plan.enabled).put("mode", plan.mode.name).put("days", JSONObject().apply {
            plan.days.forEach { (day, rule) ->
                put(day.toString(), JSONObject().put("enabled", rule.enabled).put("window", rule.window)
                    .put("from", rule.from).put("until", rule.until).put("limit", rule.limitMinutes))
            }
        }))
    }

    fun manual(profile: String, ref: TitleRef): JSONObject? {
        // The index maps "kind|id" and each "kind|alias" to the row, so any identifier of a title
        // finds it.
        val index = manualIndex.getOrPut(profile) {
            val rows = get(profile, "seen").optJSONArray("rows") ?: JSONArray()
            HashMap<String, JSONObject>().also { result ->
                for (i in 0 until rows.length()) {
                    val row = rows.getJSONObject(i)
                    val key = TitleRef.read(row.getJSONObject("ref"))
                    (listOf(key.id) + key.aliases).forEach { result["${key.kind}|$it"] = row }
                }
            }
        }
        // The ref's own id is tried first, then its aliases in order; the first hit wins.
        return (listOf(ref.id) + ref.aliases).firstNotNullOfOrNull { index["${ref.kind}|$it"] }
    }

    fun manual(profile: String, ref: TitleRef, episodes: Set<String>?) {
        // The cached index is dropped so the next lookup rebuilds it from the new rows.
        manualIndex.remove(profile)
        val old = get(profile, "seen").optJSONArray("rows") ?: JSONArray()
        val rows = JSONArray()
        for (i in 0 until old.length()) {
            val candidate = old.getJSONObject(i)
            // Every stored row matching ref is removed first; passing null episodes only removes.
            if (!TitleRef.read(candidate.getJSONObject("ref")).matches(ref)) rows.put(candidate)
        }
        episodes?.let { rows.put(JSONObject().put("ref", ref.json()).put("episodes", JSONArray(it.toList()))) }
        put(profile, "seen", JSONObject().put("rows", rows))
    }

    @Synchronized
    fun invalidateMemory() {
        // Later reads decrypt again from preferences.
        memory.clear()
        manualIndex.clear()
        weeks.clear()
    }

    @Synchronized
    fun deleteProfile(profile: String) {
        weeks.remove(profile)
        manualIndex.remove(profile)
        val prefix = "$profile|"
        memory.keys.filter { it.startsWith(prefix) }.forEach(memory::remove)
        // All stored keys with this profile's prefix are removed in one asynchronous edit.
        prefs.edit().also { edit -> prefs.all.keys.filter { it.startsWith(prefix) }.forEach(edit::remove) }.apply()
    }
}
