/*
 * While holding BackupManager.lock, captures the live configuration and plans how the incoming
 * backup merges into it. It saves an encrypted snapshot of all current parts, then applies the
 * plan. Writing the record and resetting auto-backup are best effort, and the temporary password
 * copy is wiped in every case.
 */
package com.brirotix.player

internal class RestoreBackupWork(
    private val activity: BackupActivity
) {
    fun run(): Result<Unit> = synchronized(BackupManager.lock) {
        val live = activity.manager.data.capture()
        val plan = BackupModel.plan(
            live,
            requireNotNull(activity.incoming),
            activity.selection,
            activity.replace,
            activity.conflict,
            true
        )
        val password = requireNotNull(activity.restorePassword)
        // Works on a copy, so wiping it here leaves the activity's restorePassword intact.
        val secret = password.copyOf()
        val old = try {
            // The snapshot is saved first. If saving throws, restore is never reached and the live
            // data stays unchanged.
            activity.manager.save(BackupArchive.encrypt(live, secret), BackupPart.entries.toSet())
            activity.manager.data.restore(plan.data)
            // Failures in these two calls are captured in a Result and do not stop the restore.
            runCatching { activity.manager.record("restaurado", activity.chosen?.name.orEmpty(), activity.chosen?.length() ?: 0L, activity.selection) }
            runCatching { activity.manager.configureAuto(0) }
        } finally {
            secret.fill('\u0000')
        }
        // Holds the Result of configureAuto(0), the last expression in the try block.
        old
    }
}
