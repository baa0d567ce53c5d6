/*
 * Narrows a catalog to one source and scope, then matches a normalized query against titles,
 * aliases and channel numbers. Normalization strips accents, lowercases text and collapses
 * whitespace, so the query and the item text compare alike.
 */
package com.brirotix.player.domain

import java.text.Normalizer
import java.util.Locale

object CatalogSearch {
    private val diacritics = Regex("\\p{M}+")
    private val whitespace = Regex("\\s+")

    /**
     * Example: " Café  Au Lait" becomes "cafe au lait", because NFKD splits é into e plus a
     * combining mark that the regex removes.
     */
    fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKD)
            .replace(diacritics, "")
            .lowercase(Locale.ROOT)
            .trim()
            .replace(whitespace, " ")

    fun search(
        catalog: List<CatalogItem>,
        scope: SearchScope,
        input: String,
        global: Boolean = false
    ): SearchResult {
        val scoped = catalog.filter {
            it.sourceId == scope.sourceId && !it.hidden &&
                (scope.kind == null || it.kind == scope.kind) &&
                (scope.category == null || it.categories.contains(scope.category)) &&
                (scope.allowedKeys == null || ItemKey(it.sourceId, it.kind, it.id) in scope.allowedKeys)
        }
        val query = normalize(input.take(120))
        // An empty query returns nothing in global mode and the whole scope otherwise, and the
        // total is always the scoped count.
        if (query.isEmpty()) return SearchResult(if (global) emptyList() else scoped, scoped.size)
        val matches = scoped.filter { item ->
            (listOfNotNull(item.title, item.originalTitle) + item.aliases)
                .any { normalize(it).contains(query) } ||
                item.kind == MediaKind.CHANNEL && item.number?.toString() == query
        }
        return SearchResult(matches, scoped.size)
    }
}
