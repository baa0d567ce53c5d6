/*
 * Holds matched catalog items with a total count for the searched scope.
 */
package com.brirotix.player.domain

data class SearchResult(val items: List<CatalogItem>, val totalInScope: Int)
