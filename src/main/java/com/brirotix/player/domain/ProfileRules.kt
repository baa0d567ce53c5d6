/*
 * Decides which catalog entries a profile may see, and builds the pipe-joined keys for blocked
 * items, blocked categories, category access and per-profile state. allowed checks in this order:
 * hidden, source, adult, blocked item, blocked category, then the category allow list.
 */
package com.brirotix.player.domain

import kotlin.text.Regex

object ProfileRules {
    /**
     * A term matches only as a whole word, so "kids tv" matches and "kidsville" does not.
     */
    private val childCategory = Regex(
        "(^|[^a-z0-9])(kids|children|childrens|infantil(?:es)?|ninos|preescolar|baby|junior|nick jr|cbeebies)([^a-z0-9]|$)"
    )

    fun suggestedChildCategory(name: String): Boolean =
        !CatalogIndex.isAdultName(name) && childCategory.containsMatchIn(CatalogSearch.normalize(name))

    /**
     * A profile with its own PIN uses it. Other non-child profiles use the principal PIN only when
     * child profiles exist.
     */
    fun entryPinId(profile: FamilyProfile, hasOwnPin: Boolean, hasChildren: Boolean): String? =
        when {
            !profile.entryPinEnabled -> null
            hasOwnPin -> profile.id
            !profile.child && hasChildren -> "principal"
            else -> null
        }

    fun categoryKey(source: String, kind: MediaKind, name: String) =
        "$source|$kind|${ProviderUrls.stableId(name)}"

    fun itemKey(entry: Entry) =
        "${entry.item.sourceId}|${entry.item.kind}|${entry.item.id}"

    fun groupKey(source: String, kind: MediaKind) =
        "$source|$kind"

    /**
     * A null allowedSources means every source is allowed, and admins skip the list.
     */
    fun sourceAllowed(source: String, profile: FamilyProfile): Boolean =
        profile.admin || profile.allowedSources?.contains(source) != false

    fun allowed(entry: Entry, profile: FamilyProfile, adultsVisible: Boolean = true): Boolean {
        if (entry.item.hidden) return false
        if (!sourceAllowed(entry.item.sourceId, profile)) return false
        if ((profile.child || !adultsVisible) && CatalogIndex.isAdult(entry)) return false
        if (profile.blockedItems.isNotEmpty() && profile.blockedItems.contains(itemKey(entry))) return false
        if (profile.blockedCategories.isNotEmpty() && entry.item.categories.any {
                categoryKey(entry.item.sourceId, entry.item.kind, it) in profile.blockedCategories
            }) return false
        // With no entry for this source and kind, nothing is restricted. Otherwise at least one of
        // the item's categories must be listed.
        val authorized = profile.categoryAccess[groupKey(entry.item.sourceId, entry.item.kind)] ?: return true
        return entry.item.categories.any { it in authorized }
    }

    /** Lo reciente excluye siempre el contenido adulto. */
    fun recentAllowed(entry: Entry, profile: FamilyProfile, adultsVisible: Boolean = true): Boolean =
        allowed(entry, profile, adultsVisible) && !CatalogIndex.isAdult(entry)

    /**
     * The principal profile keeps the bare source, such as "iptv", while profile "p2" gets
     * "iptv.profile.p2".
     */
    fun stateScope(profileId: String, source: String): String =
        if (profileId == "principal") source else "$source.profile.$profileId"
}
