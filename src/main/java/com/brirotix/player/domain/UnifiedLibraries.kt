package com.brirotix.player.domain

/**
 * Owns every visual unified view for a set of enabled sources. The base is built
 * once; family grids, star-only views and search filters reuse it as projections
 * instead of rebuilding the whole library. It keeps a tiny bounded cache so
 * adjacent mode changes stay instant without turning into an unbounded memory
 * store.
 */
class UnifiedLibraries @JvmOverloads constructor(
    private val plans: GroupingPlans? = null,
    private val persistence: GroupingPersistence? = null,
) {
    private class Record(
        val sources: Map<String, List<Entry>>,
        val base: UnifiedLibrary,
    ) {
        val views = ArrayList<View>()
    }

    private data class View(
        val policy: FamilyProfile,
        val adults: Boolean,
        val filter: String?,
        val library: UnifiedLibrary,
    )

    private val records = ArrayList<Record>()

    /** Immutable, lock-free projection snapshot. */
    private data class Ready(val sources: Map<String, List<Entry>>, val view: View)

    @Volatile
    private var ready: List<Ready> = emptyList()

    /**
     * Matches only when both maps hold the same source ids and each id maps to the very same list
     * instance, so a reloaded source with equal rows still counts as a new generation.
     */
    private fun same(a: Map<String, List<Entry>>, b: Map<String, List<Entry>>): Boolean =
        a.keys == b.keys && a.all { (id, rows) -> b[id] === rows }

    /** True only if [a] can serve every source generation in [b]. */
    private fun contains(a: Map<String, List<Entry>>, b: Map<String, List<Entry>>): Boolean =
        a.keys.containsAll(b.keys) && b.all { (id, rows) -> a[id] === rows }

    /**
     * Normalizes the profile into a cache key by blanking credentials and per-session fields and
     * narrowing allowedSources to the sources actually present. Profiles that differ only in those
     * fields then share one projection.
     */
    private fun policy(p: FamilyProfile, input: Map<String, List<Entry>>): FamilyProfile {
        val sources =
            input.keys.filter { ProfileRules.sourceAllowed(it, p) }.toSet()
        return p.copy(
            allowedSources = sources,
        )
    }

    /** Immediately reuse only a fully ready projection; never cold-wait for UI. */
    fun peek(
        input: Map<String, List<Entry>>,
        profile: FamilyProfile,
        adults: Boolean,
        filter: String?,
    ): UnifiedLibrary? {
        val key = policy(profile, input)
        // Lock-free read of the published snapshot, which lists the newest entries first.
        return ready.firstOrNull {
            contains(it.sources, input) && it.view.policy == key &&
                it.view.adults == adults && it.view.filter == filter &&
                it.view.library.indexReady()
        }?.view?.library
    }

    @Synchronized
    fun retainSources(ids: Set<String>) {
        // An empty set only cancels pending persistence and leaves the cache intact.
        if (ids.isEmpty()) {
            persistence?.cancel()
            return
        }
        val total = records.sumOf { it.base.groups.size }
        if (total > 100_000 && records.none { it.sources.keys.containsAll(ids) }) {
            // Oversized cache that covers none of the requested sources is dropped.
            persistence?.cancel()
            records.clear()
            ready = emptyList()
        }
    }

    @Synchronized
    fun invalidateSources(ids: Set<String>) {
        persistence?.cancel()
        records.removeAll { record -> record.sources.keys.any { it in ids } }
        ready = ready.filterNot { row -> row.sources.keys.any { it in ids } }
    }

    @Synchronized
    fun clearMemory() {
        persistence?.cancel()
        records.clear()
        ready = emptyList()
    }

    @Synchronized
    fun get(
        input: Map<String, List<Entry>>,
        profile: FamilyProfile,
        adults: Boolean,
        filter: String?,
        check: () -> Unit = {},
    ): UnifiedLibrary {
        val key = policy(profile, input)
        var record = records.find { same(it.sources, input) }
            ?: records.find { contains(it.sources, input) }
        if (record == null) {
            persistence?.cancel()
            // Drop records holding another generation of any requested source.
            records.removeAll { rec ->
                input.any { (id, rows) -> rec.sources.containsKey(id) && rec.sources[id] !== rows }
            }
            // Keeps only snapshot rows whose sources map is the identical object held by a
            // surviving record.
            ready = ready.filter { row -> records.any { it.sources === row.sources } }
            // Reuse a persisted grouping plan if one exists; otherwise build the base.
            val restored = plans?.read(input, check)
            val all = restored ?: UnifiedLibrary.build(
                input,
                // The base uses a neutral profile; per-profile settings are
                // applied by the projection below.
                FamilyProfile("@base", ""),
                true,
                null,
                check,
            )
            record = Record(input, all)
            records.add(record)
            if (restored == null && plans != null) {
                // The write runs asynchronously when persistence is available, otherwise inline
                // under this lock.
                if (persistence != null) persistence.submit { plans.write(input, all, it) }
                else plans.write(input, all, check)
            }
        } else records.remove(record).also { records.add(record) }

        // The cache holds at most two records, or only one when their combined groups exceed
        // 250,000. Index 0 is the least recently used, and the current record sits at the end, so
        // it is never evicted here.
        while (records.size > 2 || (records.size > 1 && records.sumOf { it.base.groups.size } > 250_000)) {
            records.removeAt(0)
        }
        val existing = record.views.find {
            it.policy == key && it.adults == adults && it.filter == filter
        }
        val result = existing?.library ?: UnifiedLibrary.project(
            record.base,
            profile.copy(admin = false, allowedSources = key.allowedSources),
            adults,
            filter,
            check,
        )
        // Moving the view to the end keeps views ordered from least to most recently used.
        existing?.let(record.views::remove)
        record.views.add(View(key, adults, filter, result))
        // The cache holds at most six views, or two when their combined groups exceed 350,000. The
        // current view is always kept.
        while (
            record.views.size > 6 ||
            (record.views.size > 2 && record.views.sumOf { it.library.groups.size } > 350_000)
        ) {
            record.views.removeAt(0)
        }
        // Builds the index eagerly before the snapshot is published.
        result.index
        // Reversed so that peek's firstOrNull prefers the most recently used match.
        ready = records
            .flatMap { rec -> rec.views.filter { it.library.indexReady() }.map { Ready(rec.sources, it) } }
            .asReversed()
        return result
    }
}
