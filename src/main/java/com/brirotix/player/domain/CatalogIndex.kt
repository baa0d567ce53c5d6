package com.brirotix.player.domain

import java.util.concurrent.ConcurrentHashMap

/**
 * Read-only index over a catalogue: entries grouped by kind and category,
 * with adult entries kept after all other entries.
 */
class CatalogIndex(entries: List<Entry>, shared: CatalogIndex? = null, lookup: Map<String, Entry>? = null) {
    companion object {
        /**
         * Terms only match as whole words: a letter or digit right next to a term stops the match,
         * so a longer word that merely starts with a term is not flagged.
         */
        private val adultName = Regex("(^|[^a-z0-9])(adult[oa]?s?|xxx|porn[o]?|18\\+|\\+18)([^a-z0-9]|$)")

        fun isAdultName(name: String): Boolean =
            adultName.containsMatchIn(CatalogSearch.normalize(name))

        /**
         * This must stay in step with the check that builds the adult set below. Entries come from
         * outside this class and are not in that set.
         */
        fun isAdult(e: Entry): Boolean = e.adult || e.item.categories.any(::isAdultName) || isAdultName(e.item.title)
    }

    // Ids of adult entries; a projection reuses the set of the index it came from.
    // Category names repeat across entries, so their check is memoised.
    private val adults: Set<String> = shared?.adults ?: run {
        // Cache of category name to result, local to this build.
        val known = HashMap<String, Boolean>()
        entries.filter { e ->
            e.adult ||
                e.item.categories.any { known.getOrPut(it) { isAdultName(it) } } ||
                isAdultName(e.item.title)
        }.mapTo(HashSet()) { it.item.id }
    }

    private fun adult(e: Entry): Boolean = e.item.id in adults

    val all: List<Entry> = run {
        // The list is only copied when something is hidden.
        val rows = if (entries.none { it.item.hidden }) entries else entries.filterNot { it.item.hidden }
        // A stable split. Non-adult rows keep their order, then adult rows keep theirs. With no
        // adult rows, the list is used as it is.
        if (rows.none(::adult)) {
            rows
        } else {
            ArrayList<Entry>(rows.size).apply {
                rows.filterTo(this) { !adult(it) }
                rows.filterTo(this, ::adult)
            }
        }
    }
    val byId: Map<String, Entry> = lookup ?: all.associateBy { it.item.id }
    /**
     * Every kind gets a key, even an empty one, so getValue on these maps never throws.
     */
    val kinds: Map<MediaKind, List<Entry>> =
        all.groupBy { it.item.kind }.let { g -> MediaKind.entries.associateWith { g[it].orEmpty() } }

    private fun buckets(rows: List<Entry>): Map<String, List<Entry>> {
        val byCategory = LinkedHashMap<String, MutableList<Entry>>()
        rows.forEach { row ->
            row.item.categories.forEach { category ->
                byCategory.getOrPut(category) { mutableListOf() }.add(row)
            }
        }
        // "All" comes first, then categories in the order first seen. An entry is listed in each
        // of its categories. An entry with no categories appears only under "All".
        return linkedMapOf("All" to rows).also { it.putAll(byCategory) }
    }

    private val groups: Map<MediaKind, Map<String, List<Entry>>> =
        MediaKind.entries.associateWith { buckets(kinds.getValue(it)) }

    /** Category names per kind, without "All", in [CategoryOrder] order. */
    val categories: Map<MediaKind, List<String>> =
        MediaKind.entries.associateWith {
            groups.getValue(it).keys.filterNot { name -> name == "All" }
                .sortedWith(CategoryOrder.comparator)
        }

    fun categoryNames(kind: MediaKind, mode: String, provided: List<String> = emptyList()): List<String> =
        CategoryOrder.arrange(groups.getValue(kind).keys.filter { it != "All" }, provided, mode)

    val counts: Map<MediaKind, Map<String, Int>> =
        groups.mapValues { (_, g) -> g.filterKeys { it != "All" }.mapValues { it.value.size } }

    /**
     * getOrPut may build a value twice under a race. Both results are equal.
     */
    private val alpha = ConcurrentHashMap<MediaKind, Map<String, List<Entry>>>()
    private val reverse = ConcurrentHashMap<MediaKind, Map<String, List<Entry>>>()
    private val newest: Map<MediaKind, List<Entry>> by lazy {
        MediaKind.entries.associateWith { k ->
            kinds.getValue(k).sortedWith(
                compareBy<Entry> { adult(it) }.thenByDescending { it.addedAt ?: it.firstSeen },
            )
        }
    }

    /**
     * Returns an index over the entries of this one that pass [allowed],
     * reusing this index's adult set.
     */
    fun project(allowed: (Entry) -> Boolean): CatalogIndex = CatalogIndex(all.filter(allowed), this)

    fun isAdultEntry(entry: Entry): Boolean = adult(entry)

    /**
     * A–Z order: non-adult entries before adult ones, each by normalised title.
     * Cached per kind.
     */
    private fun alphabetic(kind: MediaKind): Map<String, List<Entry>> =
        alpha.getOrPut(kind) {
            buckets(
                kinds.getValue(kind)
                    .map { it to CatalogSearch.normalize(it.item.title) }
                    .sortedWith(compareBy<Pair<Entry, String>> { adult(it.first) }.thenBy { it.second })
                    .map { it.first },
            )
        }

    /**
     * ZA sort mirrors the AZ behaviour: adult titles remain segregated
     * after non-adult titles even when alphabetically reversed.
     */
    private fun reversed(kind: MediaKind): Map<String, List<Entry>> =
        reverse.getOrPut(kind) {
            // Reversing the whole list would put adult entries first. Each part is reversed on its
            // own instead: [a, b, X(adult)] becomes [b, a, X].
            alphabetic(kind).mapValues { (_, rows) ->
                val normal = rows.filterNot(::adult).asReversed()
                val explicit = rows.filter(::adult).asReversed()
                normal + explicit
            }
        }

    /**
     * An unknown sort falls back to default order. An unknown category gives an empty list.
     */
    fun rows(kind: MediaKind, category: String = "All", sort: String = "Default"): List<Entry> =
        (when (sort) { "A–Z" -> alphabetic(kind); "Z–A" -> reversed(kind); else -> groups.getValue(kind) })[category]
            .orEmpty()

    /**
     * Search by normalised title, original title, aliases or channel number,
     * limited to [allowed] ids when given.
     */
    fun search(kind: MediaKind?, category: String?, query: String, allowed: Set<String>? = null): List<Entry> {
        val needle = CatalogSearch.normalize(query.take(120))
        // With no kind, the category filter below is the only category check.
        val base = when {
            kind == null -> all
            category != null -> rows(kind, category)
            else -> kinds.getValue(kind)
        }.asSequence().filter { entry ->
            if (category != null && category !in entry.item.categories) return@filter false
            if (allowed != null && entry.item.id !in allowed) return@filter false
            if (needle.isEmpty()) return@filter true
            // Channel numbers must match exactly. Other fields match on substrings.
            CatalogSearch.normalize(entry.item.title).contains(needle) ||
                entry.item.originalTitle?.let { CatalogSearch.normalize(it).contains(needle) } == true ||
                entry.item.aliases.any { CatalogSearch.normalize(it).contains(needle) } ||
                (entry.item.kind == MediaKind.CHANNEL && entry.item.number?.toString() == needle)
        }
        return base.toList()
    }

    // Newest first per kind, adult entries last; sorted once on first use.
    fun latest(kind: MediaKind, limit: Int): List<Entry> {
        // A negative limit returns nothing.
        return newest.getValue(kind).take(limit.coerceAtLeast(0))
    }
}
