/*
 * Keeps family profiles as a JSON array in private shared preferences, tracks the active profile,
 * and stores each profile's PIN record in the vault under "profile.pin.<id>". Construction loads
 * the saved array, drops entries that fail to parse, makes sure a "principal" admin profile exists
 * at index 0 and that the active id exists, then writes the list back. save and delete change the
 * in-memory list first and then call persist, so preferences mirror the list. verifyPin keeps
 * failure counts and a thirty-second lock in the same preferences file.
 */
package com.brirotix.player

import android.content.Context
import android.content.SharedPreferences
import com.brirotix.player.domain.AvatarChoice
import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.PinHash
import com.brirotix.player.domain.ProfileLimits
import com.brirotix.player.domain.ProfileNames
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Owns the persisted profile metadata plus each profile's PIN record in the vault. */
class FamilyStore(context: Context, private val vault: SecretVault) {
    private val prefs = context.getSharedPreferences("family_profiles_v1", Context.MODE_PRIVATE)
    private val mutableProfiles = mutableListOf<FamilyProfile>()
    /**
     * Defaults to "principal" when nothing is stored; init resets it if the stored id matches no
     * loaded profile.
     */
    var activeId: String = prefs.getString("active", "principal").orEmpty()
        private set
    /**
     * Returns the backing mutable list itself, so readers see later saves and deletes without
     * fetching again.
     */
    val profiles: List<FamilyProfile> get() = mutableProfiles
    /**
     * Throws NoSuchElementException if no profile has activeId; init and delete keep activeId
     * pointing at an existing profile.
     */
    val current: FamilyProfile get() = mutableProfiles.first { it.id == activeId }

    init {
        // An unparsable stored string falls back to an empty array instead of failing
        // construction.
        val saved = runCatching { JSONArray(prefs.getString("profiles", "[]")) }.getOrDefault(JSONArray())
        // Each entry is parsed inside its own runCatching, so an entry missing "id" or "name" is
        // dropped while the rest still load.
        for (index in 0 until saved.length()) runCatching {
            val obj = saved.getJSONObject(index)
            val id = obj.getString("id")
            val categoryMap = mutableMapOf<String, Set<String>>()
            obj.optJSONObject("categoryAccess")?.let { map ->
                for (key in map.keys()) categoryMap[key] = map.getJSONArray(key).strings().toSet()
            }
            // Child and admin flags come from the id, not the stored flags: only "principal" is
            // admin and it is never a child. Avatar values are passed as null when their keys are
            // absent. A missing "sources" key becomes null, not an empty set, and entryPinEnabled
            // defaults to true.
            mutableProfiles += FamilyProfile(
                id = id,
                name = obj.getString("name"),
                child = id != "principal" && obj.optBoolean("child"),
                admin = id == "principal",
                avatar = AvatarChoice.restore(
                    obj.takeIf { it.has("avatar") }?.optInt("avatar", -1),
                    id == "principal",
                    obj.takeIf { it.has("avatarChosen") }?.optBoolean("avatarChosen")
                ),
                blockedCategories = obj.strings("categories"),
                blockedItems = obj.strings("items"),
                allowedSources = if (obj.has("sources")) obj.strings("sources") else null,
                categoryAccess = categoryMap,
                sportsEnabled = obj.optBoolean("sports"),
                entryPinEnabled = obj.optBoolean("entryPinEnabled", true)
            )
        }
        // Ensures a principal profile even on first launch or when every stored entry failed to
        // parse.
        if (mutableProfiles.none { it.id == "principal" }) {
            mutableProfiles.add(
                0,
                FamilyProfile(id = "principal", name = "Principal", admin = true)
            )
        }
        if (mutableProfiles.none { it.id == activeId }) activeId = "principal"
        // Writes back at once, so dropped entries and an added principal are reflected in storage.
        persist()
    }

    fun get(id: String): FamilyProfile? = mutableProfiles.find { it.id == id }
    fun select(id: String) {
        // Unknown ids throw IllegalArgumentException and leave the active profile unchanged.
        require(mutableProfiles.any { it.id == id })
        activeId = id
        prefs.edit().putString("active", id).apply()
    }

    fun save(profile: FamilyProfile) {
        // The name is normalised before every check, so uniqueness is judged on the cleaned name.
        val clean = profile.copy(name = ProfileNames.clean(profile.name))
        // Only "principal" may be admin, and "principal" must be admin.
        require(clean.name.isNotBlank() && clean.admin == (clean.id == "principal"))
        require(!(clean.child && clean.admin))
        val existing = get(clean.id)
        // Keeping a name that ProfileNames.same treats as the profile's current one passes;
        // otherwise the name must be available, with clean.id passed alongside the list.
        require(
            (existing?.let { ProfileNames.same(it.name, clean.name) } ?: false) ||
                ProfileNames.available(mutableProfiles, clean.name, clean.id)
        ) { "Ya existe un perfil con ese nombre." }
        val index = mutableProfiles.indexOfFirst { it.id == clean.id }
        if (index >= 0) mutableProfiles[index] = clean
        else {
            // The six-profile limit applies only to new ids; existing profiles are replaced in
            // place at their index.
            require(ProfileLimits.canCreate(mutableProfiles.size)) {
                "Se permiten como máximo seis perfiles, incluyendo Principal."
            }
            mutableProfiles += clean
        }
        persist()
    }

    fun delete(id: String) {
        require(id != "principal")
        // The PIN record goes too, so a later profile reusing the id starts without a PIN.
        mutableProfiles.removeAll { it.id == id }
        vault.remove("profile.pin.$id")
        if (activeId == id) select("principal")
        persist()
    }

    /**
     * Serialises the whole list on every change; avatarChosen is written as avatar >= 0, and
     * apply() makes the write asynchronous.
     */
    private fun persist() {
        val array = JSONArray()
        mutableProfiles.forEach { profile ->
            array.put(JSONObject()
                .put("id", profile.id).put("name", profile.name).put("child", profile.child)
                .put("avatar", profile.avatar).put("avatarChosen", profile.avatar >= 0)
                .put("sports", profile.sportsEnabled).put("entryPinEnabled", profile.entryPinEnabled)
                .put("categories", JSONArray(profile.blockedCategories.toList()))
                .put("items", JSONArray(profile.blockedItems.toList())).apply {
                    // The key is left out when allowedSources is null, and init reads that back as
                    // null.
                    profile.allowedSources?.let { put("sources", JSONArray(it.toList())) }
                    val accessMap = JSONObject()
                    profile.categoryAccess.forEach { (host, access) ->
                        accessMap.put(host, JSONArray(access.toList()))
                    }
                    put("categoryAccess", accessMap)
                })
        }
        prefs.edit().putString("profiles", array.toString()).apply()
    }

    fun hasPin(id: String): Boolean = vault.contains("profile.pin.$id")
    fun setPin(id: String, pin: String) {
        require(get(id) != null)
        vault.put("profile.pin.$id", PinHash.create(pin))
    }

    /** Stores a new profile together with its encoded PIN; the PIN is removed again if saving fails. */
    internal fun saveProtected(profile: FamilyProfile, encodedPin: String) {
        require(get(profile.id) == null)
        // The encoded PIN must be two Base64 parts split by one colon, decoding to 16 and 32
        // bytes; bad Base64 makes decode throw.
        val parts = encodedPin.split(':')
        require(parts.size == 2 &&
            Base64.getDecoder().decode(parts[0]).size == 16 &&
            Base64.getDecoder().decode(parts[1]).size == 32)
        // The PIN is stored before save; if save throws (name taken, limit reached), the record is
        // removed and the same error rethrown.
        vault.put("profile.pin.${profile.id}", encodedPin)
        try { save(profile) } catch (error: Exception) {
            vault.remove("profile.pin.${profile.id}")
            throw error
        }
    }
    fun removePin(id: String) {
        // The principal's PIN can only be removed while no child profile exists.
        require(id != "principal" || mutableProfiles.none { it.child })
        vault.remove("profile.pin.$id")
    }
    fun verifyPin(id: String, pin: String): Boolean {
        val now = System.currentTimeMillis()
        // While the lock time is in the future, attempts return false without checking the PIN or
        // counting.
        if (now < prefs.getLong("blocked.$id", 0)) return false
        // A profile without a PIN record never verifies.
        val record = vault.get("profile.pin.$id") ?: return false
        val ok = PinHash.verify(pin, record)
        // Success resets the count. Example: four stored failures plus one more gives 5, stored as
        // 5 % 5 = 0, with a lock until now + 30 000 ms.
        val failures = if (ok) 0 else prefs.getInt("failures.$id", 0) + 1
        prefs.edit().putInt("failures.$id", failures % 5).apply()
        if (failures >= 5) prefs.edit().putLong("blocked.$id", now + 30_000).apply()
        return ok
    }

    /**
     * A missing or non-array key yields an empty set.
     */
    private fun org.json.JSONObject.strings(key: String): Set<String> {
        val array = optJSONArray(key) ?: return emptySet()
        return array.strings().toSet()
    }
}
