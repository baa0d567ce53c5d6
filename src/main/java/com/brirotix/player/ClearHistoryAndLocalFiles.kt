/*
 * Deletes local copies and history on the IO dispatcher, then resets the history position, the
 * chosen copy and the last button.
 */
package com.brirotix.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BackupActivity.clearHistoryAndLocalFiles() {
    withContext(Dispatchers.IO) { clearLocalFilesAndHistoryOnIo() }
    historyIndex = 0
    chosen = null
    lastButton = null
    message = "Copias locales e historial eliminados."
}
