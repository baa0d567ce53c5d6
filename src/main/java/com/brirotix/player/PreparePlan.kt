/*
 * Builds a merge plan from a fresh local capture and the loaded backup; it throws if no backup is
 * loaded.
 */
package com.brirotix.player

internal fun BackupActivity.preparePlan(): BackupModel.Plan {
    val local = manager.data.capture()
    val incoming = requireNotNull(incoming)
    return BackupModel.plan(local, incoming, selection, replace, conflict, security)
}
