/*
 * Blocking wrapper that removeLocalFiles runs under Dispatchers.IO; it passes the names to
 * manager.deleteLocalFiles.
 */
package com.brirotix.player

internal fun BackupActivity.deleteLocalFilesOnIo(names: Set<String>) {
    manager.deleteLocalFiles(names)
}
