/*
 * Indexes every member alternative of each entry as one document, grouped by the entry's position,
 * with bitsets per genre, year and score. project intersects those sets, then maps surviving
 * documents back to one entry per group. The check callbacks run every 256 entries while indexing
 * and every 512 documents while projecting.
 */
package com.brirotix.player.domain

import java.util.BitSet

/** Bitset index over catalog entries and their member alternatives, used for fast filtering. */
class LocalFilterIndex(entries: List<Entry>, members: (Entry) -> List<Entry>, check: () -> Unit = {}) {
    private val representatives = entries
    private val docs = ArrayList<Document>()
    private val genre = HashMap<String, BitSet>()
    private val years = HashMap<Int, BitSet>()
    private val scores = HashMap<Int, BitSet>()
    private val unknownYear = BitSet()
    private val unknownScore = BitSet()
    private val other = BitSet()
    private val display = HashMap<Int, Entry>()

    init {
        // Alternatives sharing the same genres and categories reuse one genre lookup.
        val genreCache = HashMap<Pair<Any?, Any?>, Set<String>>()
        entries.forEachIndexed { group, entry ->
            if (group % 256 == 0) check()
            // An entry with no members is indexed as its own single alternative.
            val values = members(entry).ifEmpty { listOf(entry) }
            values.forEach { alternative ->
                val document = docs.size
                val year = CatalogFilters.year(alternative)
                val score = CatalogFilters.score(alternative)
                docs += Document(group, CatalogSearch.normalize(alternative.item.title), year, score)
                // The first alternative of a group fixes the shown entry; its year and rating
                // replace the entry's only when known.
                display.putIfAbsent(group, entry.copy(year = year ?: entry.year, rating = score ?: entry.rating))
                val names = genreCache.getOrPut(alternative.genres to alternative.item.categories) { CatalogFilters.genres(alternative) }
                if (names.isEmpty()) other.set(document)
                names.forEach { genre.getOrPut(CatalogSearch.normalize(it)) { BitSet() }.set(document) }
                if (year == null) unknownYear.set(document) else years.getOrPut(year) { BitSet() }.set(document)
                // Scores are bucketed by truncation, so 7.9 lands in bucket 7 and a minimum of 8
                // excludes it.
                if (score == null) unknownScore.set(document) else scores.getOrPut(score.toInt()) { BitSet() }.set(document)
            }
        }
    }

    fun project(f: CatalogFilter, sort: String = "Default", check: () -> Unit = {}): Map<MediaKind, List<Entry>> {
        val mask = BitSet(docs.size).apply { set(0, docs.size) }
        if (f.genre != "All") mask.and(if (f.genre == "Other") other else genre[CatalogSearch.normalize(f.genre)] ?: BitSet())
        if (f.year != "All") mask.and(BitSet().also { out ->
            if (f.year == "Unknown") out.or(unknownYear) else {
                // "1990-1999" matches 1990 through 1999 inclusive, "2001" matches only 2001,
                // "<1950" matches earlier years and unparsable labels match nothing.
                val range = f.year.split('-').mapNotNull(String::toIntOrNull)
                years.forEach { (year, ids) -> if (if (f.year == "<1950") year < 1950 else range.isNotEmpty() && year in range.first()..range.last()) out.or(ids) }
            }
        })
        // Unrated takes precedence over a minimum score.
        if (f.unrated) mask.and(unknownScore)
        else if (f.minimum > 0) mask.and(BitSet().also { out -> scores.forEach { (score, ids) -> if (score >= f.minimum) out.or(ids) } })

        val query = CatalogSearch.normalize(f.query)
        val matches = BitSet(representatives.size)
        var document = mask.nextSetBit(0)
        var visited = 0
        while (document >= 0) {
            if (visited++ % 512 == 0) check()
            // Title match is a substring test on normalized text; one matching alternative selects
            // its whole group.
            if (query.isBlank() || docs[document].title.contains(query)) matches.set(docs[document].group)
            document = mask.nextSetBit(document + 1)
        }
        val result = MediaKind.entries.associateWith { mutableListOf<Entry>() }
        var group = matches.nextSetBit(0)
        while (group >= 0) {
            // Groups are added in index order; every media kind appears in the result, possibly
            // empty, before sorting.
            val entry = display[group] ?: representatives[group]
            result.getValue(entry.item.kind) += entry
            group = matches.nextSetBit(group + 1)
        }
        return result.mapValues { CatalogFilters.order(it.value, sort) }
    }

    private data class Document(val group: Int, val title: String, val year: Int?, val score: Double?)
}
