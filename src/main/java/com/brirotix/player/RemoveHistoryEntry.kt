/*
 * Passes deletion of a history JSON record to the activity's manager.
 */
package com.brirotix.player

import org.json.JSONObject

internal fun removeHistoryEntry(activity: BackupActivity, record: JSONObject) {
    activity.manager.removeHistoryRecord(record)
}
