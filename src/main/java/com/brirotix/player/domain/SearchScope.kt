/*
 * Search bounds: a required source id plus optional kind, category and allowed item keys.
 */
package com.brirotix.player.domain

data class SearchScope(
    val sourceId: String,
    val kind: MediaKind? = null,
    val category: String? = null,
    val allowedKeys: Set<ItemKey>? = null,
)
