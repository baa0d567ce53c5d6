/*
 * Runs backup work for the job scheduler on a background thread under BackupManager.lock; recover
 * runs first, the rest only if not stopped, and a stopped job asks to be rescheduled.
 */
package com.brirotix.player

import android.app.job.JobParameters
import android.app.job.JobService

class BackupJob : JobService() {
    /**
     * Written by onStopJob, read by the worker thread.
     */
    @Volatile private var stopped = false

    override fun onStartJob(params: JobParameters): Boolean {
        stopped = false
        Thread({
            try {
                val manager = BackupManager(applicationContext)
                synchronized(BackupManager.lock) {
                    manager.data.recover()
                    if (!stopped) { manager.automatic(); manager.remind() }
                }
            } catch (_: Exception) {
                // Los errores se ignoran; el trabajo se da por terminado igualmente.
            } finally { jobFinished(params, stopped) }
        }, "backup-local-job").start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stopped = true
        return true
    }
}
