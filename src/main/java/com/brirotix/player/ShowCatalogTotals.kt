/*
 * Sets the busy message to the connection name and a count for each media kind, showing zero for
 * kinds missing from totals.
 */
package com.brirotix.player

import com.brirotix.player.domain.ConnectionConfig
import com.brirotix.player.domain.MediaKind
import java.util.concurrent.ConcurrentHashMap

internal fun DemoViewModel.showCatalogTotals(c: ConnectionConfig, totals: ConcurrentHashMap<MediaKind, Int>) {
    busyMessage = "${c.name} · ${MediaKind.entries.joinToString(" · ") { "${label(it)}: ${count(totals[it] ?: 0)}" }}"
}
