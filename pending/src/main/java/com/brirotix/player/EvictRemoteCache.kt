package com.brirotix.player

private suspend fun EvictRemoteCache(model: DemoViewModel, id: String) {
    // Evicts the entry for id through evictMemory on the caller's dispatcher.
    model.repo.remote.cache.evictMemory(id)
}
