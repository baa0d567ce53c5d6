/*
 * Gates adult content behind a PIN with throttling; a correct PIN unlocks content or, for
 * "remove", deletes the PIN and turns hiding off, then rebuilds the index.
 */
package com.brirotix.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DemoViewModel.adultActionBlock(action: String, value: String) {
    val blocked = repo.setting("pin-blocked-until", "0").toLongOrNull() ?: 0L
    // Attempts are refused outright until the stored block time has passed.
    if (System.currentTimeMillis() < blocked) {
        status = tr("Espera 30 segundos antes de intentarlo de nuevo.", "Wait 30 seconds before trying again.")
        return
    }
    val valid = withContext(Dispatchers.IO) { verifyPinBlock(value) }
    if (!valid) {
        val failures = (repo.setting("pin-failures", "0").toIntOrNull() ?: 0) + 1
        // The count is stored modulo 5: from a stored 4, this failure gives 5, saves 0 and blocks
        // retries for 30000 ms.
        repo.setting("pin-failures", (failures % 5).toString(), true)
        if (failures >= 5) repo.setting("pin-blocked-until", (System.currentTimeMillis() + 30_000).toString(), true)
        status = tr("PIN incorrecto.", "Incorrect PIN.")
        return
    }
    repo.setting("pin-failures", "0", true)
    if (action != "remove") adultUnlocked = true
    else {
        withContext(Dispatchers.IO) { removePinBlock() }
        hasPin = false; adultUnlocked = false; setSetting("hide-adult", "Desactivado")
    }
    rebuildIndex()
}
