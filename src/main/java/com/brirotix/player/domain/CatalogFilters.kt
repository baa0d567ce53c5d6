/*
 * Filters, buckets and sorts catalog entries. matches applies the genre, year-band, rating and
 * title-query tests, project runs them over a list and groups hits by media kind, and order sorts
 * the result.
 */
package com.brirotix.player.domain

object CatalogFilters {
    /**
     * Normalized labels too broad to count as genres. An entry tagged only with these has no
     * genres, so it falls under Other.
     */
    private val generic = setOf("all","todos","todas","general","sin categoria","uncategorized","otros","vod","series","live")
    // Only finite ratings in (0, 10] count as a score.
    fun score(e: Entry): Double? { val s=e.rating; return if(s!=null && s.isFinite() && s > 0 && s <= 10) s else null }
    fun needsMetadata(e: Entry) = e.image.isNullOrBlank() || e.description.isBlank() || year(e)==null || score(e)==null || e.genres.isEmpty()
    /**
     * A stored year counts only within 1800..2100. Otherwise, non-channel items fall back to
     * UnifiedLibrary.year.
     */
    fun year(e: Entry): Int? = e.year?.takeIf { it in 1800..2100 } ?: if (e.item.kind != MediaKind.CHANNEL) UnifiedLibrary.year(e) else null
    fun genres(e: Entry): Set<String> = (e.genres + e.item.categories).filter { CatalogSearch.normalize(it) !in generic && it.isNotBlank() }.let { ContentGenres.identify(it) }
    /**
     * Single-year labels run down to 2020, and older years fall into fixed bands that matches
     * reads as inclusive ranges.
     */
    fun years(current:Int) = listOf("All") + (current downTo 2020).map(Int::toString) + listOf("2015-2019","2010-2014","2005-2009","2000-2004","1990-1999","1980-1989","1970-1979","1960-1969","1950-1959","<1950","Unknown")

    fun matches(e: Entry, f: CatalogFilter): Boolean {
        // Other keeps only entries with no specific genre, while a named genre needs a normalized
        // match.
        if (f.genre != "All" && (f.genre == "Other" || !genres(e).any { CatalogSearch.normalize(it) == CatalogSearch.normalize(f.genre) })) {
            if (f.genre == "Other") { if (genres(e).isNotEmpty()) return false } else return false
        }
        if (f.year != "All") {
            val y = year(e)
            if (f.year == "Unknown") { if (y != null) return false }
            else if (y == null) return false
            else if (f.year == "<1950") { if (y >= 1950) return false }
            else { val b=f.year.split('-').mapNotNull(String::toIntOrNull); if (b.isEmpty() || y !in b.first()..b.last()) return false }
        }
        // With unrated set, only unscored entries stay. Otherwise, a positive minimum drops
        // unscored entries and those scoring below it.
        val r=score(e); if (f.unrated){ if (r != null) return false } else if (f.minimum > 0 && (r ?: return false) < f.minimum) return false
        val q=CatalogSearch.normalize(f.query)
        return q.isBlank() || CatalogSearch.normalize(e.item.title).contains(q)
    }

    fun project(entries: List<Entry>, f: CatalogFilter, members: (Entry) -> List<Entry> = { listOf(it) }, check: () -> Unit = {}): Map<MediaKind, List<Entry>> {
        val out = MediaKind.entries.associateWith { mutableListOf<Entry>() }
        val g = HashMap<Pair<Set<String>, Set<String>>, Set<String>>()
        val selected = CatalogSearch.normalize(f.genre)
        entries.forEachIndexed { i, s ->
            // Invoke the check callback every 512 entries.
            if (i % 512 == 0) check()
            // An entry is kept when any member passes. Genres are cached per tag pair, so matches
            // gets genre All to skip recomputing them.
            if (members(s).any { candidate ->
                val genreMatches = f.genre == "All" || g.getOrPut(candidate.genres to candidate.item.categories) { genres(candidate) }.let { if (f.genre == "Other") it.isEmpty() else it.any { v -> CatalogSearch.normalize(v) == selected } }
                genreMatches && matches(candidate, if (f.genre == "All") f else f.copy(genre = "All"))
            }) out.getValue(s.item.kind) += s
        }
        return out
    }

    fun order(rows: List<Entry>, sort: String) = when (sort) {
        "A\u2013Z" -> rows.sortedBy { CatalogSearch.normalize(it.item.title) }
        "Z\u2013A" -> rows.sortedByDescending { CatalogSearch.normalize(it.item.title) }
        "Year \u2191" -> rows.sortedWith(compareBy<Entry> { year(it)==null }.thenBy{year(it)})
        "Year \u2193" -> rows.sortedWith(compareBy<Entry> { year(it)==null }.thenByDescending{year(it)})
        else -> rows
    }
}
