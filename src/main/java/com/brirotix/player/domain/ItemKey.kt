/*
 * Identifies a media item by its source, kind and id.
 */
package com.brirotix.player.domain

data class ItemKey(
    val sourceId: String,
    val kind: MediaKind,
    val id: String,
)
