/*
 * Rebuilds a saved catalog position for reuse, and returns the default location unless remembering
 * is on and the saved category still exists.
 */
package com.brirotix.player.domain

object CatalogLocations {
    fun restore(
        saved: CatalogLocation?,
        remember: Boolean,
        categories: Set<String>,
        matches: (String, String) -> Boolean
    ): CatalogLocation =
        if (remember && saved != null && saved.category in categories) {
            // A saved title that no longer matches its category discards the whole position.
            if (saved.title != null && !matches(saved.title, saved.category)) {
                CatalogLocation()
            } else {
                saved.copy(
                    sort = saved.sort.takeIf { it in listOf("Default", "A\u2013Z", "Z\u2013A") }
                        ?: "Default",
                    index = saved.index.coerceAtLeast(0)
                )
            }
        } else {
            CatalogLocation()
        }
}
