/*
 * Captures the selected data on the IO dispatcher, then stores the snapshot, switches the view to
 * create and clears the message.
 */
package com.brirotix.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun captureCreateSnapshot(activity: BackupActivity) {
    val capturedData = withContext(Dispatchers.IO) { activity.manager.data.capture(activity.selection) }
    activity.snapshot = capturedData
    activity.view = "create"
    activity.message = ""
}
