/*
 * Holds catalog filter settings, each defaulting to "All", zero, false or empty.
 */
package com.brirotix.player.domain

data class CatalogFilter(
    val genre: String = "All",
    val year: String = "All",
    val minimum: Int = 0,
    val unrated: Boolean = false,
    val query: String = "",
)
