package com.brirotix.player.domain

/**
 * Visibilidad de entradas para un perfil.
 *
 * Aplica las mismas reglas que [ProfileRules.allowed], pero memoiza por categoría
 * las comprobaciones de bloqueo y de contenido adulto mientras viva el filtro.
 * Si se pasa [adult], decide qué entradas cuentan como contenido adulto.
 */
internal class ProfileFilter(
    private val profile: FamilyProfile,
    private val adultsVisible: Boolean,
    private val adult: ((Entry) -> Boolean)? = null,
) {
    private val categories = HashMap<String, Boolean>()
    private val adultCategories = HashMap<String, Boolean>()

    /**
     * When an adult predicate is given, it alone decides. Otherwise the entry's flag, any category
     * name or the title marks it adult, and category results are memoized by name.
     */
    private fun adult(e: Entry): Boolean = adult?.invoke(e) ?: (e.adult || e.item.categories.any {
        adultCategories.getOrPut(it) { CatalogIndex.isAdultName(it) }
    } || CatalogIndex.isAdultName(e.item.title))

    fun allows(e: Entry): Boolean {
        if (e.item.hidden || !ProfileRules.sourceAllowed(e.item.sourceId, profile)) return false
        if ((profile.child || !adultsVisible) && adult(e)) return false
        if (profile.blockedItems.isNotEmpty() &&
            profile.blockedItems.contains(ProfileRules.itemKey(e))) return false
        if (profile.blockedCategories.isNotEmpty() &&
            e.item.categories.any { c ->
                val key = "${e.item.sourceId}|${e.item.kind}|$c"
                // Memoized per source, kind and raw category name for the life of this filter, so
                // later changes to blockedCategories are not seen.
                categories.getOrPut(key) {
                    profile.blockedCategories.contains(ProfileRules.categoryKey(e.item.sourceId, e.item.kind, c))
                }
            }) return false
        // No access list for this source and kind allows the entry. With a list, at least one
        // category must be in it, so an entry without categories is rejected.
        return profile.categoryAccess[ProfileRules.groupKey(e.item.sourceId, e.item.kind)]
            ?.let { allowed -> e.item.categories.any { it in allowed } } ?: true
    }
}
