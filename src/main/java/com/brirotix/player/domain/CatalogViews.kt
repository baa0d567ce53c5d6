/*
 * Caches catalog indexes per source and per effective profile restrictions, so repeated lookups
 * with the same row list skip rebuilding. get reuses or builds a base index for each source and
 * filters it into a view for restricted profiles. It then publishes the result to a volatile
 * snapshot that is read without locking. Passing a new rows instance, or calling invalidate,
 * discards everything built for that source.
 */
package com.brirotix.player.domain

class CatalogViews {
    /**
     * Base index built from one row list, reused only while callers pass that same list instance.
     */
    private data class Source(val rows: List<Entry>, val base: CatalogIndex)
    private data class Key(val source: String, val profile: FamilyProfile, val visible: Boolean)
    private data class Ready(val rows: List<Entry>, val index: CatalogIndex)

    /**
     * Access-ordered maps, so keys.first() is the least recently used entry when trimming to two
     * sources and four views.
     */
    private val sources = LinkedHashMap<String, Source>(4, 0.75f, true)
    private val views = LinkedHashMap<Key, CatalogIndex>(8, 0.75f, true)
    /**
     * Replaced whole under the lock, so get and hasPrepared can read it unsynchronized.
     */
    @Volatile private var ready: Map<Key, Ready> = emptyMap()
    private val unrestricted = FamilyProfile("", "")
    /**
     * Counts base indexes and filtered views built, not cache hits.
     */
    var builds = 0
        private set

    private fun key(source: String, p: FamilyProfile, visible: Boolean): Key {
        // With no restrictions and adults visible, every profile shares one key, which get answers
        // with the base index.
        if (!p.child && visible && p.blockedCategories.isEmpty() && p.blockedItems.isEmpty() && p.categoryAccess.isEmpty())
            return Key(source, unrestricted, true)
        // Reset the profile's identity fields and keep only the rules for this source,
        // so profiles with the same effective restrictions share one cached view.
        val n = p.copy(
            "",
            "",
            p.child,
            false,
            0,
            p.blockedCategories.filterTo(linkedSetOf()) { it.startsWith("$source|") },
            p.blockedItems.filterTo(linkedSetOf()) { it.startsWith("$source|") },
            null,
            p.categoryAccess.filterKeys { it.startsWith("$source|") },
        )
        return Key(source, n, visible)
    }

    fun hasPrepared(source: String, rows: List<Entry>, profile: FamilyProfile, visible: Boolean): Boolean =
        ready[key(source, profile, visible)]?.rows === rows

    private fun publish(key: Key, rows: List<Entry>, index: CatalogIndex): CatalogIndex {
        // Drops entries for evicted sources, then removes the oldest insertions beyond eight.
        val next = LinkedHashMap(ready.filterKeys { it.source in sources })
        next[key] = Ready(rows, index)
        while (next.size > 8) next.remove(next.keys.first())
        ready = next
        return index
    }

    fun get(source: String, rows: List<Entry>, profile: FamilyProfile, adultsVisible: Boolean): CatalogIndex {
        if (!ProfileRules.sourceAllowed(source, profile)) return CatalogIndex(emptyList())
        val k = key(source, profile, adultsVisible)
        ready[k]?.let { if (it.rows === rows) return it.index }
        synchronized(this) {
            // Checked again because another thread may have published this key since the unlocked
            // read.
            ready[k]?.let { if (it.rows === rows) return it.index }
            var s = sources[source]
            // A different rows instance means new data, so every view and snapshot built from the
            // old one is dropped.
            if (s == null || s.rows !== rows) {
                s = Source(rows, CatalogIndex(rows))
                sources[source] = s
                views.keys.removeAll { it.source == source }
                ready = ready.filterKeys { it.source != source }
                builds++
                while (sources.size > 2) {
                    val old = sources.keys.first()
                    sources.remove(old)
                    views.keys.removeAll { it.source == old }
                }
            }
            if (k.profile == unrestricted && k.visible) return publish(k, rows, s.base)
            val view = views[k] ?: s.base.project(
                ProfileFilter(profile, adultsVisible, s.base::isAdultEntry)::allows
            ).also {
                views[k] = it
                builds++
                while (views.size > 4) views.remove(views.keys.first())
            }
            return publish(k, rows, view)
        }
    }

    @Synchronized
    fun invalidate(source: String) {
        sources.remove(source)
        views.keys.removeAll { it.source == source }
        ready = ready.filterKeys { it.source != source }
    }
}
