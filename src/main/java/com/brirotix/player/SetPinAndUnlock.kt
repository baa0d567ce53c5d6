/*
 * Stores a new PIN on the IO dispatcher, marks the activity unlocked and wipes the array.
 */
package com.brirotix.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BackupActivity.setPinAndUnlock(first: CharArray, family: FamilyStore) {
    try {
        withContext(Dispatchers.IO) { setPinOnIo(family, first) }
        // Reached only if setPinOnIo returns normally; if it throws, the activity stays locked but
        // the finally still wipes the array.
        unlocked = true
        message = "PIN creado."
    } finally {
        // Wipe the PIN from memory.
        first.fill('\u0000')
    }
}
