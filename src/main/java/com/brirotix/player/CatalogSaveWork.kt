/*
 * Provides a coroutine dispatcher backed by a single daemon thread at background priority, so
 * saves dispatched here share one thread and do not keep the process alive.
 */
package com.brirotix.player

import android.os.Process

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

private val service: ExecutorService = Executors.newSingleThreadExecutor { task -> Thread({ Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); task.run() }, "catalog-save").apply { isDaemon = true } }
val catalogSaveDispatcher: ExecutorCoroutineDispatcher = service.asCoroutineDispatcher()
