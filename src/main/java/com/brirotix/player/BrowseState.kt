/*
 * Holds a browse selection as category, sort, optional selected item and index, with defaults.
 */
package com.brirotix.player

internal data class BrowseState(
    val category: String = "All",
    val sort: String = "Default",
    val selected: String? = null,
    val index: Int = 0,
)
