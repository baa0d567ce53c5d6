package com.brirotix.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stores the PIN on the IO dispatcher, then bumps the profile revision and runs [after].
 */
internal suspend fun DemoViewModel.storeProfilePin(
    after: () -> Unit,
    id: String,
    pin: String,
    hadPin: Boolean
) {
    withContext(Dispatchers.IO) {
        repo.family.setPin(id, pin)
        // The flag is saved only for non-principal profiles gaining their first PIN; a missing
        // profile saves nothing.
        if (id != "principal" && !hadPin) {
            repo.family.get(id)?.let { updated ->
                repo.family.save(updated.copy(entryPinEnabled = true))
            }
        }
    }
    profileRevision++
    after()
}
