/*
 * Holds the player's admin actions for turning off TMDB, measuring and pruning the cache, and
 * testing the connection, each of which launches in viewModelScope and moves storage or network
 * work off the main thread. Results are written back to UI state afterwards. Cache cleaning and
 * connection tests capture the current profile id, and the connection test also takes a serial. A
 * late result is published only if the profile, and for the test the serial, still match. The
 * cacheCleaning and busy flags block a second run until the running one ends.
 */
package com.brirotix.player

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.UiLanguages
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The limits object calls cacheLimits() on every current() call, so the repository reads the
     * present limits each time instead of a copy fixed at construction.
     */
    val repo: DemoRepository = DemoRepository(application, object : SourceCacheLimits {
        override fun current(): SourceCacheLimits = this@DemoViewModel.cacheLimits()
    })

    private val runtime: PlayerRuntime = PlayerRuntimeGraph.from(application)

    /**
     * Read by disableTmdb. While false and a "principal" PIN exists, the action first goes through
     * authorizeAdministrative.
     */
    internal var administrativeGranted: Boolean = false

    /**
     * Bumped by each testConnection. Only the attempt whose serial still equals this field may
     * publish status or clear busy.
     */
    @kotlin.jvm.JvmField
    internal var connectionSerial: Int = 0

    /**
     * True while clearCache runs. It blocks a second clean and is reset whatever the outcome.
     */
    var cacheCleaning by mutableStateOf(false)
        internal set

    private var previewJob: Job? = null

    private var detailsJob: Job? = null

    private var networkJob: Job? = null

    private var tmdbSyncJob: Job? = null

    private var tmdbPreparationSerial = 0


    /** Desactiva TMDB y olvida la clave introducida. */
    fun disableTmdb()

    {
        if (!this.isAdmin)
        {
            return
        }

        // The callback calls disableTmdb again. That call passes this check only if
        // administrativeGranted became true or the PIN is gone; otherwise it asks again.
        if (!(this.administrativeGranted) && repo.family.hasPin("principal"))
        {
            this.authorizeAdministrative()
            {

                disableTmdb()
            }
            return
        }

        // Any running sync is stopped and its flag dropped before the stored TMDB data is wiped.
        this.tmdbSyncJob?.cancel()
        this.tmdbSyncRunning = false
        viewModelScope.launch()
        {

            withContext(kotlinx.coroutines.Dispatchers.IO)
            {

                repo.remote.tmdb.clear()
                repo.invalidateReadCaches()
                ContentPopulationLimits.clearSavedDetailedParts()
                ContentPopulationLimits.clearPersistedGenreImages()

            }

            // These run after withContext returns, back on the scope's main dispatcher, so the UI
            // state changes only once clearing has finished.
            tmdbConfigured = false
            setSetting("tmdb-enabled", "Desactivado")
            tmdbKeyInput = ""
        }
    }


    /** Mide en segundo plano cuánto ocupa la caché. */
    fun measureCache()

    {
        viewModelScope.launch()
        {

            // The reported size is the sum of the remote cache, cached update packages and
            // auxiliary files.
            cacheBytes = withContext(kotlinx.coroutines.Dispatchers.IO)
            {

                repo.remote.cache.sizeBytes() + UpdatePackageGuard.cachedBytes(this@DemoViewModel.getApplication()) + CacheRetention.measuredAuxiliaryBytes(this@DemoViewModel.getApplication())

            }
        }
    }


    /**
     * Limpia solo lo antiguo.
     * Tras confirmar, elimina la caché regenerable sin uso durante al menos 7 días.
     */
    fun clearCache()

    {
        // Non-admins and a clean already in progress both return without showing the confirmation.
        if (!this.isAdmin || this.cacheCleaning)
        {
            return
        }

        this.confirmation = Confirmation(tr("Limpiar caché antigua", "Clean old cache"), tr("Solo se eliminarán imágenes y archivos auxiliares regenerables sin uso durante al menos 7 días. Se conservará la caché reciente para mantener la rapidez. No se borrarán listas, catálogos, EPG, perfiles, favoritos, progreso ni datos TMDB.", "Only regenerable images and auxiliary files unused for at least 7 days will be removed. Recent cache is kept for speed. Sources, catalogs, EPG, profiles, favorites, progress and TMDB data will be kept."))
        {
            // Runs only when the user confirms. The owner is captured so that a result finishing
            // after a profile switch is not shown to the other profile.
            val owner = this@DemoViewModel.profile.id
            this@DemoViewModel.cacheCleaning = true
            viewModelScope.launch()
            {

                runCatching()
                {

                    withContext(kotlinx.coroutines.Dispatchers.IO)
                    {

                        val app = this@DemoViewModel.getApplication<Application>()
                        CacheRetention.prepareFirstObservation(app, androidx.lifecycle.ProcessLifecycleOwner.get().lifecycle.currentState, System.currentTimeMillis())
                        // With the seven-day minimum age described above, anything last used
                        // before now minus 604,800,000 ms is removed from all three stores.
                        val oldFloor = System.currentTimeMillis() - CacheRetention.minimumAgeMs
                        repo.remote.cache.clearArtworkOlderThan(oldFloor)
                        UpdatePackageGuard.clearOlderThan(app, oldFloor)
                        CacheRetention.clearAuxiliaryOlderThan(app, oldFloor)

                    }

                }.onSuccess()
                {

                    if (this@DemoViewModel.profile.id == owner)
                    {
                        this@DemoViewModel.status = tr("Caché antigua limpiada.", "Old cache cleaned.")
                        measureCache()
                    }
                }.onFailure()
                {

                    if (this@DemoViewModel.profile.id == owner)
                    {
                        this@DemoViewModel.status = this@DemoViewModel.message(it)
                    }
                }.also()
                {

                    // Runs after either branch, so the flag is cleared even when cleaning fails.
                    this@DemoViewModel.cacheCleaning = false
                }
            }
        }
    }


    /** Mide la conexión; solo el intento más reciente del mismo perfil publica su resultado. */
    fun testConnection()

    {
        if (this.busy)
        {
            return
        }

        val owner = this.profile.id
        // If another call has raised the serial from 1 to 2 while attempt 1 is still running,
        // attempt 1's result and its finally block are ignored.
        val serial = ++this.connectionSerial
        this.busy = true
        this.busyMessage = tr("Midiendo conexión…", "Measuring connection…")
        this.networkJob = viewModelScope.launch()
        {

            try
            {

                val summary = repo.remote.measureConnection()
                if (serial == this@DemoViewModel.connectionSerial && this@DemoViewModel.profile.id == owner)
                {
                    this@DemoViewModel.status = summary
                }

            } catch (e: Exception)
            {

                // A cancelled job is not reported as an error.
                if (e !is CancellationException && serial == this@DemoViewModel.connectionSerial && this@DemoViewModel.profile.id == owner)
                {
                    this@DemoViewModel.status = this@DemoViewModel.message(e)
                }
            } finally
            {

                // Only the newest attempt clears busy, so an older attempt finishing late cannot
                // end a newer one's busy state.
                if (serial == this@DemoViewModel.connectionSerial)
                {
                    this@DemoViewModel.busy = false
                }
            }
        }
    }
}
