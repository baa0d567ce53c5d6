/*
 * Runs one suspending backup step and turns any failure into a message on the activity.
 * Cancellation exits quietly, while other errors also get an error record.
 */
package com.brirotix.player

import java.util.concurrent.CancellationException

internal class BackupTaskRunner(
    private val activity: BackupActivity
) {
    suspend fun run(block: suspend () -> Unit) {
        try {
            block()
        } catch (error: CancellationException) {
            // Cancellation sets no message and writes no record, but the finally block still runs.
            return
        } catch (error: Exception) {
            activity.message = when (error) {
                is IllegalArgumentException, is IllegalStateException ->
                    error.message?.takeIf { it in backupPublicErrors }
                        ?: "No se pudo completar este paso. Tu configuración se conserva. Vuelve a intentarlo desde Respaldo y restauración."
                else -> "No se pudo completar. Comprueba el archivo, la contraseña o el espacio disponible."
            }
            activity.manager.record("operación", status = "error")
        } finally {
            // Runs on every exit path, including success, cancellation and failure.
            activity.busy = false
            activity.version++
        }
    }
}
