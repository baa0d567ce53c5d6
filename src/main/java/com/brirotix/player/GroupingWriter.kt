/*
 * Runs grouping work as one debounced, cancellable job on a single low-priority daemon thread.
 * Each submit cancels the previous job, then waits 1.5 s unless updating is set. It skips the run
 * when heap headroom is low. The work receives a callback that throws once its job is cancelled,
 * so a newer submit can stop it partway.
 */
package com.brirotix.player

import android.os.Process
import com.brirotix.player.domain.GroupingPersistence
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class GroupingWriter : GroupingPersistence {
    private val dispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { work ->
        Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            work.run()
        }, "catalog-recipes").apply { isDaemon = true }
    }.asCoroutineDispatcher()
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private var job: Job? = null
    @Volatile var updating = false
    /**
     * Reads job under the lock but joins outside it, so submit and cancel are not blocked during
     * the wait.
     */
    suspend fun finishPending() { synchronized(this) { job }?.join() }
    override fun cancel() { synchronized(this) { job?.cancel(); job = null } }
    override fun submit(work: (() -> Unit) -> Unit) = synchronized(this) {
        cancel(); job = scope.launch {
            if (!updating) delay(1_500)
            val runtime = Runtime.getRuntime()
            // Skip the work when less than 32 MiB of heap headroom is left.
            if (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory()) < 33_554_432L) return@launch
            // Other failures are swallowed, but cancellation is rethrown so the job ends as
            // cancelled.
            try { val owner = coroutineContext; work { owner.ensureActive() } } catch (e: Exception) { if (e is CancellationException) throw e }
        }
    }
}
