/*
 * Runs the restore on the IO dispatcher, then wipes the stored password and drops the validated
 * backup and plan. Finally it switches to the done view.
 */
package com.brirotix.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RestoreBackupFinish(
    private val activity: BackupActivity
) {
    suspend fun run() {
        withContext(Dispatchers.IO) { RestoreBackupWork(activity).run() }
        // The characters are zeroed before the reference is released.
        activity.restorePassword?.fill('\u0000')
        activity.restorePassword = null
        activity.incoming = null
        activity.plan = null
        activity.message = "Restauración completada. Entra a tu perfil y pulsa Actualizar listas para descargar los catálogos y la guía EPG."
        activity.view = "done"
        activity.unlocked = true
    }
}
