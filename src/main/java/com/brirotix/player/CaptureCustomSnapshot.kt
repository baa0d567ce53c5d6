/*
 * Captures the selection on the IO dispatcher, then keeps the snapshot, shows the custom view and
 * empties the message.
 */
package com.brirotix.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun captureCustomSnapshot(activity: BackupActivity) {
    val capturedData = withContext(Dispatchers.IO) { activity.manager.data.capture(activity.selection) }
    activity.snapshot = capturedData
    activity.view = "custom"
    activity.message = ""
}
