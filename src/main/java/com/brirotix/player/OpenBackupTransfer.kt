/*
 * Opens a local-network BackupTransfer session on the device's current IPv4 address and serves a
 * bundled page. The page can download the chosen backup, upload a new one, or confirm an external
 * copy. Callbacks touch the screen on the UI thread only while it is in the foreground and the
 * epoch still matches.
 */
package com.brirotix.player

import android.net.ConnectivityManager
import java.net.Inet4Address

internal suspend fun BackupActivity.openBackupTransfer(epoch: Int): BackupTransfer {
    val connectivity = getSystemService(ConnectivityManager::class.java)!!
    val properties = connectivity.getLinkProperties(connectivity.activeNetwork)
    // Serve only on a private (or, where the network is this machine, loopback) IPv4 address of
    // the active network, as BackupTransfer accepts.
    val address = properties
        ?.linkAddresses
        ?.map { it.address }
        ?.filterIsInstance<Inet4Address>()
        ?.firstOrNull { it.isSiteLocalAddress || it.isLoopbackAddress }
        ?: error("Conecta el Fire TV y tu celular o laptop a la misma red local.")
    return BackupTransfer(
        address = address,
        page = assets.open("backup-transfer.html").use { it.readBytes() },
        download = { chosen?.takeIf { it.exists() }?.let { it.name to it.readBytes() } },
        received = { data ->
            val imported = synchronized(BackupManager.lock) { manager.received(data) }
            runOnUiThread {
                if (foreground && epoch == transferEpoch) {
                    chosen = imported
                    transferExport = false
                    message = "Respaldo recibido. Pulsa Revisar archivo en la TV para continuar."
                    version++
                }
            }
        },
        exported = { name ->
            manager.exportAttempt(name)
            Unit
        },
        confirmed = { name ->
            manager.confirmExport(name)
            runOnUiThread {
                if (foreground && epoch == transferEpoch) {
                    // The local file has just been confirmed and removed, so it stops being the
                    // chosen one.
                    if (chosen?.name == name) chosen = null
                    message = "Copia externa confirmada. Archivo local eliminado del Fire TV."
                    version++
                }
            }
        }
    )
}
