/*
 * Groups catalog entries of one media kind by category so a profile's category visibility can be
 * shown and toggled. build filters the entries, dropping adult ones for a child view, then indexes
 * them per category and orders the names. The other methods read those rows against a
 * FamilyProfile's categoryAccess and blockedCategories.
 */
package com.brirotix.player.domain

class RestrictionIndex private constructor(
    val categories: List<String>,
    private val rows: Map<String, List<Entry>>,
    private val entries: List<Entry>,
) {
    val categoryNames = categories.toSet()

    /**
     * A category is visible when the group has no access set or the set lists it, and it is not
     * blocked; an empty index is never all visible.
     */
    fun allCategoriesVisible(profile: FamilyProfile, source: String, kind: MediaKind): Boolean {
        val allowed = profile.categoryAccess[ProfileRules.groupKey(source, kind)]
        return categories.isNotEmpty() && categories.all { name ->
            allowed?.contains(name) != false &&
                ProfileRules.categoryKey(source, kind, name) !in profile.blockedCategories
        }
    }

    fun selectAllCategories(
        profile: FamilyProfile,
        source: String,
        kind: MediaKind,
        visible: Boolean,
    ): FamilyProfile {
        if (profile.admin) return profile
        // Unblocks every category of this index and sets the group's access set to all names or
        // none, so visibility then depends on categoryAccess alone.
        val blocked = categories.mapTo(HashSet()) { ProfileRules.categoryKey(source, kind, it) }
        val access = profile.categoryAccess + (ProfileRules.groupKey(source, kind) to
            if (visible) categoryNames else emptySet())
        return profile.copy(
            blockedCategories = profile.blockedCategories - blocked,
            categoryAccess = access,
        )
    }

    fun titles(category: String): List<Entry> = rows[category].orEmpty()

    fun count(category: String): Int = rows[category]?.size ?: 0

    fun summary(profile: FamilyProfile): RestrictionSummary {
        // Source and kind come from the first accepted entry, so an empty index gives a zero
        // summary.
        val source = entries.firstOrNull()?.item?.sourceId ?: return RestrictionSummary(0, 0)
        val kind = entries.first().item.kind
        val allowed = profile.categoryAccess[ProfileRules.groupKey(source, kind)]
        val categoryCount = categories.count { category ->
            allowed?.contains(category) != false &&
                ProfileRules.categoryKey(source, kind, category) !in profile.blockedCategories
        }
        val filter = ProfileFilter(profile, true)
        return RestrictionSummary(categoryCount, entries.count(filter::allows))
    }

    companion object {
        fun build(entries: List<Entry>, kind: MediaKind, child: Boolean): RestrictionIndex {
            val rows = linkedMapOf<String, MutableList<Entry>>()
            val accepted = ArrayList<Entry>()
            val adult = HashMap<String, Boolean>()
            entries.forEach { entry ->
                if (entry.item.kind != kind) return@forEach
                if (child) {
                    if (entry.adult) return@forEach
                    // Adult checks are cached per category name, since many entries share
                    // categories.
                    if (entry.item.categories.any { adult.getOrPut(it) { CatalogIndex.isAdultName(it) } } ||
                        CatalogIndex.isAdultName(entry.item.title)) return@forEach
                }
                accepted += entry
                // An entry with several categories joins each row, while one with none is accepted
                // but sits in no row.
                entry.item.categories.forEach { rows.getOrPut(it) { ArrayList() } += entry }
            }
            // For a child view, names passing suggestedChildCategory sort first (false before
            // true), then CategoryOrder decides.
            val names = rows.keys.sortedWith(
                compareBy<String> { child && !ProfileRules.suggestedChildCategory(it) }
                    .then(CategoryOrder.comparator),
            )
            return RestrictionIndex(names, rows, accepted)
        }
    }
}
