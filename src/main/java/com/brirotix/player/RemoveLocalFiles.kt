/*
 * Deletes the named local copies on the IO dispatcher, then leaves file-management mode with an
 * empty selection.
 */
package com.brirotix.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BackupActivity.removeLocalFiles(names: Set<String>) {
    withContext(Dispatchers.IO) { deleteLocalFilesOnIo(names) }
    // A null chosen gives null, which a Set<String> never contains, so the selection stays null.
    if (chosen?.name in names) chosen = null
    fileDeleteSelection = emptySet()
    localFileManage = false
    lastButton = null
    message = "Copias locales eliminadas."
}
