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

    private fun releaseCatalogUi() {
        saveBrowseLocations()
        stopSession()
        previewJob?.cancel()
        detailsJob?.cancel()
        searchJob?.cancel()
        libraryJob?.cancel()
        // Bumping the serials makes any job that captured an older value see its result as stale,
        // even if it finishes after being cancelled.
        libraryLoadSerial++
        indexSerial++
        detailSerial++
        guideJob?.cancel()
        guideSerial++
        indexWarmup?.cancel()
        favoriteJob?.cancel()
        castJob?.cancel()
        castLoading = false
        restrictionJob?.cancel()
        restrictionGeneration++
        restrictionCountJob?.cancel()
        restrictionCountSerial++
        restrictionCounting = false
        restrictionLoading = false
        restrictionIndices = emptyMap()
        restrictionTotals = emptyMap()
        restrictionData = null
        runtime.localLibrary.cancelPending()
        filters.releaseMemory()
        features.releaseForUpdate()
        selected = null
        episodeChoice = null
        details.clear()
        detailErrors.clear()
        searchBase = emptyList()
        searchCounts = emptyMap()
        searching = false
        favoriteRows = emptyList()
        favoriteRowsLibrary = null
        favoriteRequest = null
        filteredResults.clear()
        filteredCacheKey = ""
        watchCache.clear()
        playbackCatalogReturn = null
        library = UnifiedLibrary.EMPTY
        index = CatalogIndex(emptyList())
        // The catalog stays in its loading state until a new library is set, since everything
        // above was just cleared.
        libraryLoading = true
        libraryLoadError = null
    }

    private suspend fun importOneCatalog(
        c: ConnectionConfig,
        kinds: Set<MediaKind>,
        report: MutableList<String>
    ): Boolean {
        // The count callback can arrive from more than one thread, so totals and the last publish
        // time are held in concurrent types.
        val totals = ConcurrentHashMap<MediaKind, Int>()
        val lastCount = AtomicLong(0L)
        val result = repo.remote.importSaved(
            c,
            kinds,
            { kind, n ->
                totals[kind] = n
                // Elapsed realtime is monotonic, so wall-clock changes cannot stall or flood the
                // throttle.
                val now = SystemClock.elapsedRealtime()
                val last = lastCount.get()
                // Publish count updates at most once every 200 ms.
                if (now - last >= 200L && lastCount.compareAndSet(last, now)) {
                    // The live map is passed, so a published update reflects every kind counted so
                    // far, not just this one.
                    viewModelScope.launch { importCountUpdate(c, totals) }
                }
            },
            { done, total -> viewModelScope.launch { importProgressUpdate(c, done, total) } }
        ) { phase ->
            withContext(Dispatchers.Main) { importPhaseUpdate(c, phase) }
        }
        // Backup references are reconciled and the memory cache evicted after the import, so the
        // next read comes from the newly saved entries.
        withContext(catalogSaveDispatcher) {
            BackupReferences(getApplication<Application>(), repo.remote.vault)
                .reconcile(c.id, result.entries, repo.family)
            repo.remote.cache.evictMemory(c.id)
        }
        repo.invalidatePersonalState()
        runtime.features.invalidateMemory()
        report.add(
            "${c.name} · ${
                kinds.joinToString {
                        kind ->
                    "${label(kind)}: ${
                        if (
                            kind in result.completedKinds
                        ) {
                            count(result.entries.count { entry -> entry.item.kind == kind })
                        } else {
                            tr(
                                "ERROR · datos anteriores conservados",
                                "ERROR · previous data kept",
                            )
                        }
                    }"
                }
            }\n${repo.remote.diagnostics.summary(c.id, localeTag.startsWith("en"))}",
        )
        result.warnings.forEach { warning -> report.add("${c.name} · $warning") }
        // Any warning marks this source as failed for the caller, even when some kinds completed.
        return result.warnings.isNotEmpty()
    }

    private fun updateSources(ids: List<String>, kinds: Set<MediaKind>) {
        // This prevents a second update from starting while one is running, and an empty list does
        // nothing.
        if (busy || ids.isEmpty()) return
        pauseTmdbPreparation()
        releaseCatalogUi()
        busy = true
        updatingCatalogs = true
        runtime.groupingWriter.setUpdating(true)
        busyMessage = tr("Preparando la actualización…", "Preparing the update…")
        // The profile is captured so the finally block resets shared flags only if the same
        // profile is still active.
        val owner = profile.id
        networkJob = viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val all = runtime.connections.all()
                    val failures = mutableListOf<String>()
                    val report = mutableListOf<String>()
                    ids.forEachIndexed { position, id ->
                        val text = "${position + 1}/${ids.size}"
                        val c = all.firstOrNull { it.id == id }
                            ?: error(tr("Fuente $text omitida", "Source $text skipped"))
                        if (importOneCatalog(c, kinds, report)) {
                            failures += c.name
                        }
                    }
                    // Orphans are deleted only after every import, against a freshly read
                    // connection list.
                    withContext(catalogSaveDispatcher) {
                        SavedCatalogCleanup(
                            getApplication<Application>(),
                            repo.remote.vault,
                        ).deleteOrphans(runtime.connections.all(), repo.family)
                    }
                    repo.invalidatePersonalState()
                    runtime.features.invalidateMemory()
                    ensureFilterData(owner)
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

    fun cancelNetwork() {
        // During a catalog update, the busy flags are left for the update's finally block to
        // clear.
        if (updatingCatalogs) {
            busyMessage = tr("Cancelando actualización…", "Cancelling update…")
            networkJob?.cancel()
        } else {
            networkJob?.cancel(); busy = false
            status = tr("Operación cancelada.", "Operation cancelled.")
        }
    }

    fun onStart() {
        foregroundActive = true
        introForeground = true
        features.onStart()
        runtime.reminders.reschedule()
    }

    fun ensureDetails(
        entry: Entry,
        play: Boolean = false,
        restart: Boolean = false,
        resumeRecent: Boolean = false
    ) {
        val current = resolved(entry)
        // A repeat request for the details already loading is ignored, unless playback is asked
        // for.
        if (detailBusy == detailKey(current) && !play) return
        detailsJob?.cancel()
        detailErrors.remove(detailKey(current))
        // Channels never load details; they start directly.
        if (current.item.kind == MediaKind.CHANNEL) {
            detailBusy = null
            if (play) start(current, play = true)
            return
        }
        val needsTmdb = tmdbConfigured && CatalogFilters.needsMetadata(current)
        // Loaded details are used as they are when no metadata is needed, or when playing, so
        // playback never waits on metadata.
        if (current.detailsLoaded && (!needsTmdb || play)) {
            detailBusy = null
            if (play) playResolved(current, restart, resumeRecent)
            return
        }
        detailBusy = detailKey(current)
        // The serial lets loadDetails tell whether a newer request or a release has replaced it.
        val serial = ++detailSerial
        detailsJob = viewModelScope.launch {
            loadDetails(play, current, serial, restart, resumeRecent)
        }
    }

    fun isActiveTitle(entry: Entry): Boolean {
        // With no session, nothing counts as active.
        val active = session?.entry ?: return false
        return library.sameContent(active, entry)
    }

}
