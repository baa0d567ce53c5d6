/*
 * Encrypts a capture of the current selection off the main thread, saves it with that selection's
 * dependencies, and always clears the passphrase afterwards.
 */
package com.brirotix.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BackupActivity.createBackup(secret: CharArray) = try {
    chosen = withContext(Dispatchers.IO) {
        // The shared lock keeps the capture and the save together as one step.
        synchronized(BackupManager.lock) {
            val payload = manager.data.capture(selection)
            manager.save(
                BackupArchive.encrypt(payload, secret),
                BackupModel.dependencies(selection)
            )
        }
    }
    view = "file"
    message = "Respaldo creado. Guárdalo fuera del Fire TV; si pierdes su contraseña no podrás recuperarlo."
} finally {
    secret.fill('\u0000')
}
