/*
 * Serves a unified library for a list of source ids, either at once from a fully cached state
 * through hot or through a background job. prepare tries hot first, then reuses a still-running
 * job for an equal key, cancels jobs for other id lists and queues a new one. The mutex runs jobs
 * one at a time, and each job rechecks hot, trims and hydrates the sources, then groups them and
 * logs timings. The pending map is guarded by this object's monitor, and each job removes its own
 * entry when it completes.
 */
package com.brirotix.player

import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.UnifiedLibraries
import java.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Prepares unified libraries for a set of sources one at a time, sharing an
 * in-flight preparation between identical requests.
 */
internal class LocalLibraryLoader(private val service: ProviderService, private val libraries: UnifiedLibraries) {
    private data class Key(val ids: List<String>, val policy: FamilyProfile, val adults: Boolean, val filter: String?)
    private val scope = CoroutineScope(SupervisorJob() + localLibraryDispatcher)
    private val pending = linkedMapOf<Key, Deferred<PreparedLibrary>>()
    private val preparation = Mutex()

    fun hot(ids: List<String>, profile: FamilyProfile, adults: Boolean, filter: String?): PreparedLibrary? {
        // Only sources that are fully cached can be served without preparation.
        if (!ids.all { service.cache.complete.contains(it) }) return null
        // Sources without a cached catalog contribute an empty list.
        val sources = ids.associateWith { service.cache.catalogs[it].orEmpty() }
        return libraries.peek(sources, profile, adults, filter)?.let { PreparedLibrary(sources, it) }
    }
    /**
     * Compares by identity, so a catalog replaced by a new list instance makes an earlier result
     * stale even if its contents are equal.
     */
    fun current(result: PreparedLibrary) = result.sources.all { (id, entries) -> service.cache.complete.contains(id) && service.cache.catalogs[id] === entries }
    @Synchronized fun cancelPending() { pending.values.toList().also { pending.clear() }.forEach { it.cancel() } }

    fun prepare(ids: List<String>, profile: FamilyProfile, adults: Boolean, filter: String?): Deferred<PreparedLibrary> {
        return synchronized(this) {
            hot(ids, profile, adults, filter)?.let { return CompletableDeferred(it) }
            // The key profile keeps only the child flag, blocks, category access and the allowed
            // subset of ids, so requests that differ in other profile fields share one job.
            val listing = FamilyProfile("", "", profile.child, false, 0, profile.blockedCategories, profile.blockedItems, ids.filter { ProfileRules.sourceAllowed(it, profile) }.toSet(), profile.categoryAccess, sportsEnabled = false, entryPinEnabled = true)
            val key = Key(ids.toList(), listing, adults, filter)
            // A completed entry is not reused, so a new job replaces it.
            pending[key]?.takeIf { !it.isCompleted }?.let { return it }
            // Only jobs for a different id list are cancelled, so jobs for the same ids under
            // another key keep running.
            pending.filterKeys { it.ids != key.ids }.values.toList().forEach { it.cancel() }
            val queued = System.nanoTime()
            // The job starts lazily so that its pending entry and completion handler exist before
            // it can run.
            scope.async(start = CoroutineStart.LAZY) {
                preparation.withLock {
                    // An earlier job may have filled the cache while this one waited for the lock.
                    hot(ids, profile, adults, filter)?.let { return@withLock it }
                    val started = System.nanoTime()
                    libraries.retainSources(ids.toSet())
            withContext(Dispatchers.IO) { service.trimMemory(ids.toSet()) }
                    ids.forEach { service.hydrate(it) }
                    val branchMs = (System.nanoTime() - started) / 1_000_000
                    val brancheStarted = System.nanoTime()
                    val sources = ids.associateWith { service.cache.catalogs[it].orEmpty() }
                    // The callback lets cancellation stop the grouping partway.
                    val prepared = PreparedLibrary(sources, libraries.get(sources, profile, adults, filter) { coroutineContext.ensureActive() })
                    // Durations use integer division, so 2_500_000 ns is logged as 2 ms.
                    service.diagnostics.saveOpening(JSONObject().put("at", Instant.now().toString()).put("queueMs", (started - queued) / 1_000_000).put("readMs", branchMs).put("groupingMs", (System.nanoTime() - brancheStarted) / 1_000_000).put("titles", sources.values.sumOf { it.size }).put("sources", ids.size))
                    prepared
                }
            }.also { deferred ->
                pending[key] = deferred
                // The identity check stops an older job from removing a newer job stored under the
                // same key.
                deferred.invokeOnCompletion { synchronized(this) { if (pending[key] === deferred) pending.remove(key) } }
                deferred.start()
            }
        }
    }
}
