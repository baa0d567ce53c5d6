/*
 * Saved catalog position whose defaults are category "All", sort "Default" and index zero.
 */
package com.brirotix.player.domain

data class CatalogLocation(
    val category: String = "All",
    val sort: String = "Default",
    val title: String? = null,
    val index: Int = 0
)
