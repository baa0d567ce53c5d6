/*
 * Sorts category names with a comparator, or arranges them by a named mode.
 */
package com.brirotix.player.domain

object CategoryOrder {
    // Adult names last, names starting with a symbol first, then by normalized name.
    val comparator: Comparator<String> = compareBy<String>(
        { CatalogIndex.isAdultName(it) },
        {
            val text = it.trimStart()
            if (text.isNotEmpty() && !Character.isLetterOrDigit(text.codePointAt(0))) 0 else 1
        },
        { CatalogSearch.normalize(it) },
    )

    fun arrange(available: List<String>, provided: List<String>, mode: String): List<String> = when (mode) {
        "A–Z" -> available.sortedBy { CatalogSearch.normalize(it) }
        "Z–A" -> available.sortedByDescending { CatalogSearch.normalize(it) }
        else -> {
            // Other modes keep the provided order for names that are still available, then append
            // the rest. For example, provided [B, X] and available [A, B] gives [B, A].
            val allowed = available.toHashSet()
            (provided.filter { it in allowed } + available).distinct()
        }
    }
}
