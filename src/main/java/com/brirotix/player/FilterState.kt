/*
 * Filters the catalog off the main thread and publishes the results as Compose state for a grid.
 * refresh snapshots its inputs into a Request and skips inputs that are already shown or already
 * running. Otherwise it cancels the previous job and launches a new one. That job reuses or
 * rebuilds a LocalFilterIndex on IO, projects it on Default, and publishes only if it is still the
 * newest job. releaseMemory and clear bump serial, so late jobs drop their output.
 */
package com.brirotix.player

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.brirotix.player.domain.CatalogFilter
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.LocalFilterIndex
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.UnifiedLibrary

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FilterState(private val vm: DemoViewModel, private val scope: CoroutineScope) {
    var spec by mutableStateOf(CatalogFilter()); var kind by mutableStateOf<MediaKind?>(null); var sort by mutableStateOf("Default"); var results by mutableStateOf<Map<MediaKind, List<Entry>>>(emptyMap())
    /**
     * Holds every input that can change the results, so data-class equality lets refresh spot a
     * repeated request.
     */
    private data class Request(val library: UnifiedLibrary, val owner: String, val sourceRevision: Int, val metadataRevision: Long, val spec: CatalogFilter, val sort: String)
    private var localIndex: LocalFilterIndex? = null
    private var indexLibrary: UnifiedLibrary? = null
    /**
     * These three index fields are written together by the current job and cleared together by
     * releaseMemory.
     */
    private var indexRevision = -1L
    // serial invalidates any running request whenever it changes
    private var job: Job? = null; private var serial = 0; private var pending: Request? = null; private var completed: Request? = null
    var loading by mutableStateOf(false)
    /**
     * A fresh LazyGridState resets the scroll position, so callers can only trigger that through
     * this class.
     */
    var grid by mutableStateOf(LazyGridState())
        private set

    fun releaseMemory() {
        indexLibrary = null; localIndex = null; indexRevision = -1L
        // Bumping serial makes any running job fail its id == serial checks, so it neither caches
        // nor publishes.
        job?.cancel(); serial += 1; pending = null; completed = null; results = emptyMap(); loading = false
    }
    fun clear() {
        releaseMemory()
        spec = CatalogFilter(); kind = null; sort = "Default"; grid = LazyGridState()
    }

    /**
     * The selection is cleared even when the kind is unchanged.
     */
    fun selectKind(value: MediaKind) { if (kind != value) { kind = value; grid = LazyGridState() }; vm.selected = null }

    fun refresh() {
        val request = Request(vm.library, vm.profile.id, vm.sourceRevision, vm.repo.remote.cache.metadataRevision.get(), spec, sort)
        if (request == completed) {
            // The shown results already match, for example after changing the sort and back, so
            // the now-stale pending job is cancelled.
            if (pending != null) { job?.cancel(); serial += 1; pending = null; loading = false }
            return
        }
        // The same request is already running, so it is left to finish.
        if (request == pending) return
        job?.cancel(); val id = ++serial; pending = request
        val owner = request.owner; val library = request.library; val filter = request.spec; val order = request.sort
        loading = true
        job = scope.launch {
            try {
                val revision = vm.repo.remote.cache.metadataRevision.get()
                // reuse the cached index only when it was built for this library and metadata revision
                val index = localIndex.takeIf { indexLibrary === library && indexRevision == revision } ?: withContext(Dispatchers.IO) {
                    val worker = currentCoroutineContext()
                    // Saved metadata is loaded once per distinct source id, and the callback lets
                    // cancellation stop the load.
                    val sources = library.groups.values.flatMap { it.members }.map { it.item.sourceId }.toSet().associateWith { vm.repo.remote.cache.savedFilterMetadata(it) { worker.ensureActive() } }
                    // Each member is resolved, then overlaid with its source's saved metadata for
                    // its id when present.
                    LocalFilterIndex(library.index.all, { key -> library.group(key)?.members.orEmpty().map { member -> vm.repo.remote.cache.resolved(member).let { item -> sources[item.item.sourceId]?.get(item.item.id)?.apply(item) ?: item } } }, { worker.ensureActive() })
                }.also { if (id == serial) { indexLibrary = library; indexRevision = revision; localIndex = it } }
                val value = withContext(Dispatchers.Default) { val worker = currentCoroutineContext(); index.project(filter, order) { worker.ensureActive() } }
                // Drops the value if the profile or library changed meanwhile or a newer request
                // started.
                if (owner != vm.profile.id || library !== vm.library || id != serial) return@launch
                // Scroll is kept when only the revisions changed.
                if (completed?.spec != request.spec || completed?.sort != request.sort || completed?.library !== library) grid = LazyGridState()
                results = value; completed = request
            } catch (failure: CancellationException) { throw failure } catch (failure: Exception) { if (id == serial) vm.status = vm.tr("No se pudieron leer los datos del filtro. Vuelve a intentarlo.", "Filter data could not be read. Please try again.") } finally { if (id == serial) { pending = null; loading = false } }
        }
    }
}
