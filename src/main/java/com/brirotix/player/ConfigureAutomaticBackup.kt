/*
 * Sets up scheduled backups on the IO dispatcher. It derives key material from the passphrase and
 * hands that material and the day interval to the manager. The derived key and the passphrase are
 * both zeroed afterwards, even if a step throws.
 */
package com.brirotix.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BackupActivity.configureAutomaticBackup(
    secret: CharArray,
    days: Int
) = try {
    withContext(Dispatchers.IO) {
        val material = BackupArchive.material(secret)
        try {
            manager.configureAuto(days, material)
        } finally {
            // Wipe the derived key once it has been handed over
            material.key.fill(0)
        }
    }
    // Set only when configureAuto returns without throwing.
    message = "Respaldo automático configurado. Fire OS puede retrasarlo; el historial solo registra archivos realmente generados."
} finally {
    secret.fill('\u0000')
}
