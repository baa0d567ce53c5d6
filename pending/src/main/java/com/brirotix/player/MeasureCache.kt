package com.brirotix.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Total bytes of files under cacheDir plus the remote image cache.
 */
private suspend fun DemoViewModel.measureCache() = withContext(Dispatchers.IO) {
    application.cacheDir.walkTopDown().filter { it.isFile }.sumOf { it.length() } + repo.remote.imageCacheBytes()
}
