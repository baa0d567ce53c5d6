/*
 * Checks an entered PIN against the family store on the IO dispatcher, then either unlocks the
 * activity or shows a failure message.
 */
package com.brirotix.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BackupActivity.checkPin(pin: CharArray, family: FamilyStore) {
    try {
        val ok = withContext(Dispatchers.IO) { verifyPinOnIo(family, pin) }
        if (ok) {
            unlocked = true
            // Clearing the message removes any failure text left by an earlier wrong attempt.
            message = ""
        } else {
            message = "PIN incorrecto o bloqueado temporalmente. Tras 5 intentos espera 30 segundos."
        }
    } finally {
        // Wipe the PIN from memory.
        pin.fill('\u0000')
    }
}
