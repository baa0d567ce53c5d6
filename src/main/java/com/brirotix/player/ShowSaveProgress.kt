/*
 * Sets the busy message to the saving label, the connection name and the done-out-of-total counts.
 */
package com.brirotix.player

import com.brirotix.player.domain.ConnectionConfig

internal fun DemoViewModel.showSaveProgress(c: ConnectionConfig, done: Int, total: Int) {
    busyMessage = "${tr("Guardando catálogo local", "Saving local catalog")} · ${c.name} · ${count(done)} / ${count(total)}"
}
