/*
 * Blocking wrapper that clearHistoryAndLocalFiles runs under Dispatchers.IO; it delegates to the
 * activity's manager.
 */
package com.brirotix.player

internal fun BackupActivity.clearLocalFilesAndHistoryOnIo() {
    manager.clearLocalFilesAndHistory()
}
