/*
 * Holds an import's entries and optional extras; by default, every media kind counts as completed.
 */
package com.brirotix.player.domain

data class ImportResult(
    val entries: List<Entry>,
    val account: ProviderAccount? = null,
    val epgUrl: String? = null,
    val warnings: List<String> = emptyList(),
    val completedKinds: Set<MediaKind> = MediaKind.entries.toSet(),
    val categoryOrder: Map<MediaKind, List<String>> = emptyMap(),
)
