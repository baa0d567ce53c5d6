/*
 * Decrypts and checks a chosen backup file on the IO dispatcher using the given password. On
 * success, it moves the activity into the restore view with default choices and hands the password
 * array over to the activity. On failure, it wipes the password and rethrows the error.
 */
package com.brirotix.player

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReadBackupValidation(
    private val activity: BackupActivity,
    private val secret: CharArray,
    private val file: File
) {
    suspend fun run() {
        try {
            val validated = withContext(Dispatchers.IO) { validateBackupFile(file, secret) }
            activity.incoming = validated
            // The initial selection is every component listed in the file. An unknown component
            // name makes valueOf throw, which also wipes the secret.
            activity.selection = validated.getJSONArray("components").strings().map(BackupPart::valueOf).toSet()
            // Zeroes any earlier password before its reference is replaced.
            activity.restorePassword?.fill('\u0000')
            activity.restorePassword = secret
            activity.replace = true
            activity.security = activity.welcome
            activity.advanced = false
            activity.conflict = BackupConflict.KEEP
            activity.plan = null
            activity.view = "restore"
            activity.message = "Archivo verificado. Todavía no se ha modificado tu configuración."
        } catch (error: Exception) {
            // The array is wiped only here, because on success the activity still holds it as
            // restorePassword.
            secret.fill('\u0000')
            throw error
        }
    }
}
