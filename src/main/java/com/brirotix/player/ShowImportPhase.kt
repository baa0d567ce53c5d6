/*
 * Sets the busy message to the connection name and the phase as rendered by importPhase.
 */
package com.brirotix.player

import com.brirotix.player.domain.ConnectionConfig

internal fun DemoViewModel.showImportPhase(c: ConnectionConfig, phase: String) {
    busyMessage = "${c.name} · ${importPhase(phase)}"
}
