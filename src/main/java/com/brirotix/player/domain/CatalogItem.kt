/*
 * Immutable catalog record with source, kind, title, categories, and optional aliases and number.
 */
package com.brirotix.player.domain

data class CatalogItem(val sourceId: String, val kind: MediaKind, val id: String, val title: String, val categories: Set<String>, val originalTitle: String? = null, val aliases: List<String> = emptyList(), val number: Int? = null, val hidden: Boolean = false)
