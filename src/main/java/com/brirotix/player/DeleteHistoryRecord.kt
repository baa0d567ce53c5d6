/*
 * Removes one history record on the IO dispatcher, then returns the history view to index zero and
 * clears the last button.
 */
package com.brirotix.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun BackupActivity.deleteHistoryRecord(record: JSONObject) {
    // The qualified this passes the activity, not the coroutine scope, to removeHistoryEntry.
    withContext(Dispatchers.IO) { removeHistoryEntry(this@deleteHistoryRecord, record) }
    historyIndex = 0
    lastButton = null
    message = "Registro eliminado."
}
