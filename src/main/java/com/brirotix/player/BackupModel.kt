/*
 * Checks backup JSON against structural limits and merges a validated backup into the current app
 * data, producing a new data object plus counts of what happened. Validation migrates schema 0 to
 * 1 and then rejects, with an exception, any backup whose components, profiles, sources, PIN
 * hashes, preferences, features, category order or title references break the rules. Planning
 * first merges sources and then profiles, recording every renamed or matched id in a map. It then
 * copies keyed groups and title references through that map, so incoming references point at the
 * final ids. The merged result is validated once more before being returned.
 */
package com.brirotix.player

import com.brirotix.player.domain.KidsWeekCodec
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProfileNames
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless helpers; every function works on copies or on the objects passed in, and the plan
 * output is built from a copy of the current data.
 */
object BackupModel {
    /**
     * Result of a merge: the merged data, plus counts of sources and profiles added, matched as
     * duplicates, overwritten, kept as they were, and matched with differences.
     */
    data class Plan(
        val data: JSONObject,
        val added: Int,
        val duplicates: Int,
        val updated: Int,
        val kept: Int,
        val conflicts: Int
    )
    /**
     * An empty selection stays empty so that callers can reject it; otherwise the four core parts
     * are always added, so {HISTORY} becomes {HISTORY, SOURCES, PROFILES, SECURITY, PARENTAL}.
     */
    fun dependencies(parts: Set<BackupPart>): Set<BackupPart> = if (parts.isEmpty()) emptySet() else parts + setOf(BackupPart.SOURCES, BackupPart.PROFILES, BackupPart.SECURITY, BackupPart.PARENTAL)
    fun keys(j: JSONObject): List<String> = j.keys().asSequence().toList()
    /**
     * Throws if any element is not an object.
     */
    fun rows(a: JSONArray): List<JSONObject> = (0 until a.length()).map { a.getJSONObject(it) }
    /**
     * Deep copy by serializing and reparsing, so edits to the result never reach the input.
     */
    fun copy(j: JSONObject): JSONObject = JSONObject(j.toString())
    /**
     * Allows 1 to 128 letters, digits, underscores or hyphens, which random UUID strings satisfy.
     */
    fun validId(id: String): Boolean = id.length in 1..128 && Regex("[A-Za-z0-9_-]+").matches(id)
    /**
     * && binds tighter than ||, so a "unified." key counts as a favorite only with ".favorite."
     * and as a setting only with ".provider."; any other key has no part and is rejected by
     * validate.
     */
    fun mainPart(key: String): BackupPart? = when {
        key.startsWith("favorites.") || key.startsWith("unified.") && key.contains(".favorite.") -> BackupPart.FAVORITES
        listOf("progress.","recents.","recent-time.","last-episode.").any { key.startsWith(it) } -> BackupPart.HISTORY
        key.startsWith("setting.") || key.startsWith("family.") || key.startsWith("engine.") ||
        key.startsWith("browse.") ||
        key.startsWith("source.profile.") || key.startsWith("unified.") && key.contains(".provider.") -> BackupPart.SETTINGS
        else -> null
    }
    /**
     * Feature keys have the form profileId|name; only the text after the first pipe picks the
     * part.
     */
    fun featurePart(key: String): BackupPart? = when (key.substringAfter('|')) {
        "seen", "reminders" -> BackupPart.HISTORY
        "collections" -> BackupPart.FAVORITES
        "plan", "usage", "week-v2" -> BackupPart.PARENTAL
        "genres-SERIES","genres-MOVIE" -> BackupPart.HISTORY
        else -> null
    }
    /** Removes a title state's history and favorite data when those parts are not chosen. */
    fun dropUnchosen(state: JSONObject, parts: Set<BackupPart>) { if (BackupPart.HISTORY !in parts) listOf("progress", "recent", "episode").forEach(state::remove); if (BackupPart.FAVORITES !in parts) state.remove("favorite") }
    /**
     * Returns a migrated copy and throws on the first rule a backup breaks; the input is never
     * changed.
     */
    fun validate(data: JSONObject): JSONObject {
        val result = copy(data)
        // Schema 0 is upgraded in place to 1, gaining an empty references array; any other number
        // fails.
        when (result.getInt("schema")) {
            0 -> {
                result.put("schema", 1)
                if (!result.has("references")) result.put("references", JSONArray())
            }

            1 -> Unit
            else -> error("Respaldo de una versión posterior. Actualiza la app.")
        }
        val parts = result.getJSONArray("components").strings().map { BackupPart.valueOf(it) }.toSet()
        // Components must already include their own dependencies, so a backup listing only
        // FAVORITES is rejected.
        require(parts.isNotEmpty() && dependencies(parts) == parts)
        require(result.getLong("created") >= 0)
        val profiles = rows(result.getJSONArray("profiles"))
        val sources = rows(result.getJSONArray("sources"))
        // At most six profiles, and at least one because "principal" is required below.
        require(profiles.size in 1..6 && sources.size <= 1000) { "El respaldo supera el máximo de perfiles o listas." }
        val profileIds = profiles.map { it.getString("id") }
        val sourceIds = sources.map { it.getString("id") }
        require(profileIds.toSet().size == profileIds.size && sourceIds.toSet().size == sourceIds.size && "principal" in profileIds)
        require((profileIds + sourceIds).all { validId(it) })
        // Names are compared after cleaning and lowercasing, so two names differing only in case
        // count as duplicates.
        val profileNames = profiles.map { ProfileNames.clean(it.getString("name")).lowercase() }
        require(profileNames.all { it.isNotBlank() && it.length <= 60 } && profileNames.toSet().size == profileNames.size) { "Los nombres de perfiles deben ser diferentes." }
        profiles.forEach { p ->
            require(p.optInt("avatar", -1) in -1 until 30)
            require(p.getString("id") != "principal" || !p.optBoolean("child"))
            // Profile source lists and category access keys may only name sources present in this
            // backup; calling strings() also checks that the values parse as string arrays.
            p.optJSONArray("sources")?.strings()?.forEach { require(it in sourceIds) }
            p.optJSONObject("categoryAccess")?.let { access ->
                access.keys().forEach { require(it.substringBefore('|') in sourceIds) ; access.getJSONArray(it).strings() }
            }
        }
        sources.forEach { s ->
            require(s.getString("type") in listOf("XTREAM","M3U")); require(s.getString("name").length in 1..120)
            val c = s.getJSONObject("connection")
            require(c.getString("id") == s.getString("id"))
            require(c.getString("type") == s.getString("type")); require(c.getString("server").startsWith("http://") || c.getString("server").startsWith("https://"))
            // Caps the serialized connection object below 32768 characters.
            require(c.toString().length < 32768)
        }
        val security = result.getJSONObject("security")
        // Only the adult PIN or a PIN for a listed profile is allowed, each stored as two Base64
        // fields decoding to 16 and 32 bytes; bad Base64 throws and so also rejects.
        security.keys().forEach { key -> require(key == "adult.pin" || key.startsWith("profile.pin.") && key.removePrefix("profile.pin.") in profileIds); val p = security.getString(key).split(':'); require(p.size == 2 && Base64.getDecoder().decode(p[0]).size == 16 && Base64.getDecoder().decode(p[1]).size == 32) }
        // A child profile may only exist when the principal profile has a PIN.
        require(!profiles.any { it.optBoolean("child") } || security.has("profile.pin.principal")) { "El perfil infantil requiere PIN de Principal." }
        val prefs = result.getJSONObject("preferences")
        // Each preference must belong to a chosen part and carry a declared type whose value has a
        // matching JSON type; int, long and float all accept any number.
        prefs.keys().forEach { key ->
            val part = mainPart(key); require(part != null && part in parts); val p = prefs.getJSONObject(key); require(p.getString("type") in listOf("string","set","boolean","long","int","float"))
            when (p.getString("type")) { "string" -> require(p.get("value") is String); "set" -> p.getJSONArray("value").strings(); "boolean" -> require(p.get("value") is Boolean); else -> require(p.get("value") is Number) }
        }
        val features = result.getJSONObject("features")
        // A feature must belong to a known profile and to a chosen part.
        features.keys().forEach { key ->
            val ok = key.substringBefore('|') in profileIds && featurePart(key).let { it != null && it in parts }
            require(ok); val item = features.getJSONObject(key)
            // Usage day keys must look like yyyy-mm-dd with non-negative totals, and the weekly
            // plan must decode as valid; collection titles are parsed by TitleRef.read to prove
            // they are readable.
            when (key.substringAfter('|')) {
                "usage" -> item.optJSONObject("days")?.keys()?.forEach { require(Regex("\\d{4}-\\d{2}-\\d{2}").matches(it) && item.getJSONObject("days").getLong(it) >= 0) }
                "week-v2" -> require(KidsWeekCodec.decode(item).valid())
                "collections" -> item.optJSONArray("rows")?.let { rows(it) }?.forEach { row -> row.getString("id"); require(row.getString("name").length <= 120); rows(row.getJSONArray("titles")).forEach { TitleRef.read(it) } }
            }
        }
        val order = result.getJSONObject("order")
        // Order keys have the form category-order.<sourceId>.<suffix>; everything before the last
        // dot must be a source id.
        order.keys().forEach { key -> require(key.startsWith("category-order.") && key.removePrefix("category-order.").substringBeforeLast('.') in sourceIds); order.getJSONArray(key).strings() }
        // Without HISTORY a state may carry no progress, recent or episode data.
        result.optJSONArray("references")?.let { refs -> require(refs.length() <= 100_000); rows(refs).forEach { ref -> require(ref.getString("source") in sourceIds); MediaKind.valueOf(ref.getString("kind")); require(ref.getString("id").length in 1..512 && ref.getString("title").length <= 2048); ref.optJSONArray("states")?.let { rows(it) }?.forEach { state -> require(state.getString("profile") in profileIds); if(BackupPart.HISTORY !in parts) require(listOf("progress","recent","episode").none(state::has)); if(BackupPart.FAVORITES !in parts) require(!state.has("favorite")); state.optJSONObject("progress")?.let { require(it.optLong("positionMs") >= 0 && it.optLong("durationMs") >= 0) } } } }
        return result
    }
    // Replaces known ids in plain text, pipe-joined text or JSON-encoded text.
    private fun mapText(text: String, ids: Map<String, String>): String = ids[text] ?: when {
        // Text that fails to parse as JSON is returned unchanged rather than throwing.
        text.startsWith("[") || text.startsWith("{") -> runCatching { if (text.startsWith("[")) mapValue(JSONArray(text), ids).toString() else mapValue(JSONObject(text), ids).toString() }.getOrDefault(text)
        else -> text.split('|').joinToString("|") { ids[it] ?: it }
    }
    /**
     * Rewrites ids in both object keys and string values, recursively; numbers and booleans pass
     * through.
     */
    private fun mapValue(v: Any, ids: Map<String, String>): Any = when (v) {
        is JSONObject -> JSONObject().also { out -> v.keys().forEach { k -> out.put(mapText(k, ids), mapValue(v.get(k), ids)) } }
        is JSONArray -> JSONArray().also { out -> for (i in 0 until v.length()) out.put(mapValue(v.get(i), ids)) }
        is String -> mapText(v, ids); else -> v
    }
    /**
     * Maps each dot-separated segment, so "profile.pin.A" becomes "profile.pin.B" when A maps to
     * B.
     */
    private fun mapKey(k: String, ids: Map<String, String>) = k.split('.').joinToString(".") { mapText(it, ids) }
    /**
     * With replace the current sources and profiles are dropped and the keyed groups of chosen
     * parts are cleared; otherwise backup rows are merged into the current ones according to the
     * conflict mode. securityApproved gates overwriting existing profiles, PINs and parental
     * features.
     */
    fun plan(current: JSONObject, incoming: JSONObject, selected: Set<BackupPart>, replace: Boolean, conflict: BackupConflict, securityApproved: Boolean): Plan {
        // Only parts that are both selected (with their dependencies) and present in the backup
        // are restored.
        val valid = validate(incoming); val parts = dependencies(selected).intersect(valid.getJSONArray("components").strings().map{BackupPart.valueOf(it)}.toSet()); require(parts.isNotEmpty())
        val out = copy(current); val ids = mutableMapOf<String,String>(); var added=0;var dup=0;var updated=0;var kept=0;var conflicts=0
        val oldSources = rows(current.getJSONArray("sources")); val oldProfiles = rows(current.getJSONArray("profiles"))
        val finalSources = if(replace) mutableListOf() else oldSources.map(::copy).toMutableList()
        rows(valid.getJSONArray("sources")).forEach { s ->
            val match = finalSources.firstOrNull { it.getString("id") == s.getString("id") || listOf("type","server","username","password").all { k -> it.getJSONObject("connection").optString(k) == s.getJSONObject("connection").optString(k) } }
            // Every match counts as a duplicate, but only a textual difference counts as a
            // conflict. COPY gives a differing source a fresh UUID; USE overwrites the match but
            // keeps its id; otherwise the current row stays. In every case ids records the final
            // id.
            if (match == null) { finalSources += copy(s); added++ } else { dup++; val differs=match.toString() != s.toString(); if(differs)conflicts++; val old=s.getString("id"); when { conflict==BackupConflict.COPY && differs -> { val id=UUID.randomUUID().toString(); ids[old]=id; finalSources += copy(s).put("id",id).also{it.getJSONObject("connection").put("id",id)}; added++ }; conflict==BackupConflict.USE && differs -> { ids[old]=match.getString("id"); finalSources[finalSources.indexOf(match)] = copy(s).put("id",match.getString("id")).also{it.getJSONObject("connection").put("id",match.getString("id"))}; updated++ }; else -> { ids[old]=match.getString("id"); kept++ } } }
        }
        val finalProfiles = if(replace) mutableListOf() else oldProfiles.map(::copy).toMutableList(); val accepted=linkedSetOf<String>()
        rows(valid.getJSONArray("profiles")).forEach { p ->
            val old = p.getString("id")
            // Principal is matched only by id; other profiles match by id or by a name
            // ProfileNames treats as the same.
            val match = if(old=="principal") finalProfiles.firstOrNull{it.getString("id")=="principal"} else finalProfiles.firstOrNull { it.getString("id") == old || ProfileNames.same(it.getString("name"), p.getString("name")) }
            // An incoming non-principal profile whose name matches Principal can only be restored
            // as a copy.
            require(match?.getString("id") != "principal" || old=="principal" || conflict == BackupConflict.COPY) { "Un perfil coincide con el nombre de Principal. Elige crear copia o restaura reemplazando." }
            // Unlike sources, every profile match counts as a conflict.
            if(match==null){ finalProfiles += copy(p); accepted += old; added++ }else{ dup++; conflicts++; when{
                // The name gets a numbered suffix until it is unique, for example "Ana (2)" and
                // then "Ana (3)"; the base is cut to 50 characters so the name stays within the
                // 60-character limit.
                conflict==BackupConflict.COPY && old!="principal" -> { val id=UUID.randomUUID().toString(); var name=p.getString("name"); var n=2; while(finalProfiles.any{ProfileNames.same(it.getString("name"),name)}){name=p.getString("name").take(50)+" ($n)";n++}; finalProfiles += copy(p).put("id",id).put("name",name); ids[old]=id; accepted+=id; added++ }
                // Overwriting an existing profile needs security approval; without it, or for
                // principal under COPY without approval, the current profile is kept.
                conflict==BackupConflict.USE && securityApproved -> { ids[old]=match.getString("id"); finalProfiles[finalProfiles.indexOf(match)] = copy(p).put("id",match.getString("id")); accepted+=match.getString("id"); updated++ }
                else -> { ids[old]=match.getString("id"); kept++ } } }
        }
        require(finalProfiles.size <= 6) { "La combinación supera seis perfiles. Conserva los actuales o restaura reemplazando." }
        val oldIds=oldProfiles.map{it.getString("id")}.toSet()
        // Without EPG, each source keeps the current epg value of the current source with the same
        // id, or an empty string when that source has none.
        if(BackupPart.EPG !in parts) finalSources.forEach { source -> oldSources.firstOrNull { it.getString("id")==source.getString("id") }?.let { source.getJSONObject("connection").put("epg",it.getJSONObject("connection").optString("epg")) } }
        // In merge mode only new or overwritten profiles get id remapping, so untouched current
        // profiles keep their own references.
        finalProfiles.replaceAll { p -> if(p.getString("id") in accepted || replace) mapValue(p,ids) as JSONObject else p }
        out.put("sources", JSONArray(finalSources)).put("profiles", JSONArray(finalProfiles))
        listOf("preferences","features","security","order").forEach { group ->
            val target=out.getJSONObject(group)
            // On replace, security and order are cleared entirely, but preferences and features
            // only lose keys of the chosen parts.
            if(replace) keys(target).filter{key -> when(group){"preferences" -> mainPart(key)?.let{it in parts}==true;"features" -> featurePart(key)?.let{it in parts}==true;else -> true}}.forEach(target::remove)
            val source=valid.getJSONObject(group)
            source.keys().forEach { key ->
                val part=when(group){"preferences"->mainPart(key);"features"->featurePart(key);"security"->BackupPart.SECURITY;else->BackupPart.EPG}
                if(part==null || part !in parts) return@forEach
                val mapped=mapKey(key,ids); val profile = when(group){"features"->mapped.substringBefore('|'); "security"->mapped.removePrefix("profile.pin.");else->null}
                // Without approval, an existing PIN and parental features of profiles that already
                // existed are never overwritten in a merge.
                if(!replace && !securityApproved && (group=="security" && target.has(mapped) || group=="features" && part==BackupPart.PARENTAL && profile in oldIds)) return@forEach
                // Outside USE, existing keys win during a merge.
                if(!replace && target.has(mapped) && conflict != BackupConflict.USE) return@forEach
                target.put(mapped,mapValue(source.get(key),ids))
            }
        }
        // Carries current usage days over to the matching restored profiles, keeping the larger total per day.
        val outFeatures=out.getJSONObject("features")
        // Each current usage record may land on up to three keys: its own key, its remapped key,
        // and the usage key of a final profile with the same name; keys whose profile is not in
        // the final list are skipped.
        keys(current.getJSONObject("features")).filter{it.endsWith("|usage")}.forEach{old->
            val lease=current.getJSONObject("features").getJSONObject(old); val oldProfile=oldProfiles.firstOrNull{it.getString("id")==old.substringBefore('|')}
            setOfNotNull(old, mapKey(old,ids), oldProfile?.let{val p=finalProfiles.firstOrNull{p->ProfileNames.same(it.getString("name"),p.getString("name"))}; p?.getString("id")?.let{"$it|usage"}}).filter{id -> finalProfiles.any{it.getString("id")==id.substringBefore('|')}}.forEach{target ->
                val dst=outFeatures.optJSONObject(target) ?: copy(lease).also{outFeatures.put(target,it)}
                // An open lease is added to its own day before comparing, so day total 100, lease
                // 20 and a stored 90 give 120; the lease is then reset to 0.
                val days=dst.optJSONObject("days") ?: JSONObject().also{dst.put("days",it)}; lease.optJSONObject("days")?.let{src->src.keys().forEach{d->days.put(d,maxOf(days.optLong(d), src.optLong(d) + (if(d==lease.optString("leaseDate")) lease.optLong("lease") else 0)))}}; dst.put("lease",0)
            }
        }
        // One row per source and title: a current row stays unless matches use the backup, and restored states keep only the chosen parts.
        val mergedReferences = linkedMapOf<String, JSONObject>().also{byTitle -> if(!replace) (current.optJSONArray("references") ?: JSONArray()).let(::rows).forEach{byTitle["${it.getString("source")}|${it.getString("id")}"]=it}; (mapValue(valid.optJSONArray("references") ?: JSONArray(), ids) as JSONArray).let(::rows).forEach{ref -> rows(ref.optJSONArray("states") ?: JSONArray()).forEach{dropUnchosen(it, parts)}; val key="${ref.getString("source")}|${ref.getString("id")}"; if(conflict==BackupConflict.USE) byTitle[key]=ref else byTitle.putIfAbsent(key,ref)}}
        // The merged data always lists every part and receives a fresh creation time.
        out.put("components", JSONArray(BackupPart.entries.map{it.name})).put("references", JSONArray(mergedReferences.values)).put("created",System.currentTimeMillis())
        // Revalidating catches merged states that break the rules, such as a child profile without
        // a principal PIN, and throws instead of returning them.
        return Plan(validate(out),added,dup,updated,kept,conflicts)
    }
}
