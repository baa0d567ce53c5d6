/*
 * Refreshes the catalogs of chosen saved connections in the background, then deletes orphaned
 * saved catalogs, invalidates cached state and publishes one status line. updateSources raises
 * busy, updatingCatalogs and the grouping writer's updating flag before launching. After the
 * import completes or throws, the finally block lowers them on the main dispatcher under
 * catalogsMutation if the starting profile is still active. Imports run one connection at a time
 * on the IO dispatcher, in the order of ids.
 */
package com.brirotix.player

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brirotix.player.domain.CatalogFilters
import com.brirotix.player.domain.CatalogIndex
import com.brirotix.player.domain.ConnectionConfig
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.RestrictionIndex
import com.brirotix.player.domain.UnifiedLibrary
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    val repo = DemoGraph.repository(application)
    private val runtime = DemoGraph.runtime(application)
    private val filters = DemoGraph.filters(application)
    val features = DemoGraph.features(application)

    /**
     * lateinit, so any read before assignment throws.
     */
    internal lateinit var restrictionIndices: Map<MediaKind, RestrictionIndex>

    private var detailsJob: Job? = null
    internal var detailSerial = 0
    private var searchJob: Job? = null
    private var libraryJob: Job? = null
    private var libraryLoadSerial = 0
    private var previewJob: Job? = null
    private var indexWarmup: Job? = null
    private var indexSerial = 0
    private var guideJob: Job? = null
    internal var guideSerial = 0
    private var favoriteJob: Job? = null
    private var castJob: Job? = null
    private var restrictionJob: Job? = null
    private var restrictionCountJob: Job? = null
    internal var restrictionCountSerial = 0
    internal var restrictionGeneration = 0
    private var networkJob: Job? = null
    private val details = mutableStateMapOf<String, Entry>()
    private val detailErrors = mutableStateMapOf<String, String>()
    private lateinit var library: UnifiedLibrary
    private var favoriteRows: List<Entry> = emptyList()
    private var favoriteRowsLibrary: UnifiedLibrary? = null
    private var favoriteRequest: Triple<UnifiedLibrary, String, Int>? = null
    private val watchCache = java.util.HashMap<String, Watched>()
    private var filteredCacheKey = ""
    private val filteredResults = mutableMapOf<String, List<Entry>>()
    private var playbackCatalogReturn: Entry? = null
    private var introForeground = false
    internal var foregroundActive = true


    /**
     * Takes connection ids and the media kinds passed to each import; ids are matched against the
     * stored connections and processed in the given order.
     */
    private fun updateSources(ids: List<String>, kinds: Set<MediaKind>) {
        // This prevents a second update from starting while one is running, and an empty list does
        // nothing.
        if (busy || ids.isEmpty()) return
        pauseTmdbPreparation()
        releaseCatalogUi()
        // These assignments run synchronously before the launch, so busy is already true when the
        // call returns and a second call is rejected by the check above.
        busy = true
        updatingCatalogs = true
        // The grouping writer is given the same updating state as updatingCatalogs, and the
        // finally block sets both back together.
        runtime.groupingWriter.setUpdating(true)
        busyMessage = tr("Preparando la actualización…", "Preparing the update…")
        // The profile is captured so the finally block resets shared flags only if the same
        // profile is still active.
        val owner = profile.id
        // Stored in networkJob; the finally block sets it back to null only for the same profile.
        networkJob = viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // Connections are read once before the loop. An id not in this list is
                    // reported as skipped and is not counted as a failure.
                    val all = runtime.connections.all()
                    val failures = mutableListOf<String>()
                    val report = mutableListOf<String>()
                    ids.forEachIndexed { position, id ->
                        val text = "${position + 1}/${ids.size}"
                        val c = all.firstOrNull { it.id == id }
                            ?: run { report += tr("Fuente $text omitida", "Source $text skipped"); return@forEachIndexed }
                        // A true result from importOneCatalog adds the connection's name to
                        // failures; report messages are appended through the list passed in.
                        if (importOneCatalog(c, kinds, report)) {
                            failures += c.name
                        }
                    }
                    // Orphans are deleted only after every import, against a freshly read
                    // connection list.
                    withContext(catalogSaveDispatcher) {
                        // The cleanup runs on catalogSaveDispatcher nested inside the IO block,
                        // and the code waits for it before invalidating any state.
                        SavedCatalogCleanup(
                            getApplication<Application>(),
                            repo.remote.vault,
                        ).deleteOrphans(runtime.connections.all(), repo.family)
                    }
                    // Personal state and feature memory are invalidated only after all imports and
                    // the cleanup; filter data is then ensured for the captured owner profile.
                    repo.invalidatePersonalState()
                    runtime.features.invalidateMemory()
                    ensureFilterData(owner)
                    // Failures are compared with ids.size, which includes skipped ids. With 2 ids,
                    // one skipped and one failing, the partial branch is taken.
                    status = when {
                        failures.isEmpty() -> "✅ " + tr("Actualización completa", "Update complete")
                        // With 3 sources all warning, the update is reported as failing entirely.
                        // With 1 of 3 warning, it is reported as partial, naming that source.
                        failures.size == ids.size -> "⚠️ " + tr(
                            "No se pudo actualizar ninguna fuente. Se conservaron los datos anteriores.",
                            "No source could be updated. Previous data was kept."
                        )
                        else -> "⚠️ " + tr(
                            "Catálogo parcial. No se pudieron actualizar: ${failures.joinToString()}. Las demás fuentes y los datos seguros se conservaron.",
                            "Partial catalog. Could not update: ${failures.joinToString()}. Other sources and safe data were kept."
                        )
                    }
                }
            } finally {
                // Runs on the main dispatcher combined with catalogsMutation, after the IO block
                // returns or throws.
                withContext(Dispatchers.Main + catalogsMutation) {
                    if (profile.id == owner) {
                        updatingCatalogs = false
                        runtime.groupingWriter.setUpdating(false)
                        busy = false
                        busyMessage = ""
                        networkJob = null
                    }
                }
            }
        }
    }
}
