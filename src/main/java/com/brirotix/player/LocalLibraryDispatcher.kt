/*
 * Coroutine dispatcher backed by one daemon thread named local-library, so queued tasks run one at
 * a time in order.
 */
package com.brirotix.player

import android.os.Process
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

/** Single low-priority daemon thread for local library work. */
val localLibraryDispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { runnable ->
    Thread({
        // This runs on the new thread itself, because the one-argument setThreadPriority changes
        // the priority of the calling thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        runnable.run()
    }, "local-library").apply { isDaemon = true }
}.asCoroutineDispatcher()
