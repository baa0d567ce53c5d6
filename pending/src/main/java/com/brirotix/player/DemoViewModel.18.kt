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
     * Limits are read through current() on each call, so the repository sees the values as they
     * stand at that moment.
     */
    val repo: DemoRepository = DemoRepository(application, object : SourceCacheLimits {
        override fun current(): SourceCacheLimits = this@DemoViewModel.cacheLimits()
    })

    private val runtime: PlayerRuntime = PlayerRuntimeGraph.from(application)

    internal var administrativeGranted: Boolean = false

    /**
     * The field is exposed as a plain JVM field without getter or setter.
     */
    @kotlin.jvm.JvmField
    internal var connectionSerial: Int = 0

    var cacheCleaning by mutableStateOf(false)
        internal set

    private var previewJob: Job? = null

    private var detailsJob: Job? = null

    private var networkJob: Job? = null

    private var tmdbSyncJob: Job? = null

    private var tmdbPreparationSerial = 0

    /**
     * Deja en manos de TMDB los puntos sin género/año, manteniendo un avance recuperable.
     */
    private fun executeTmdbPreparation()
    {
        if (!this.isAdmin || !(this.tmdbConfigured) || this.tmdbSyncRunning || this.busy || !(this.tmdbPreparationOpen) || this.page != Page.SETTINGS || this.settingsSection != "Metadata")
        {
            return
        }

        // Detail and preview loads and the playback session are stopped before preparation starts.
        this.detailsJob?.cancel()
        this.previewJob?.cancel()
        stopSession()
        // "All" keeps every permitted source; any other value keeps only the source with that id,
        // so an unknown id leaves the list empty.
        val ids = this.permittedSources.map { it.id }.filter { (this.tmdbPreparationSource == "All") || it == this.tmdbPreparationSource }
        // Any value other than "Movie" or "Series" passes null as the kind.
        val selectedKind = when (this.tmdbPreparationKind)
        {
            "Movie" -> MediaKind.MOVIE
            "Series" -> MediaKind.SERIES
            else -> null
        }
        val preparedLanguage = UiLanguages.tmdb(this.language)
        // Each run takes a new serial. Only the run whose serial is still current may write the
        // message, the running flag or the revision.
        val serial = ++this.tmdbPreparationSerial
        this.tmdbSyncRunning = true
        this.tmdbSyncMessage = tr("Preparando género y año…", "Preparing genres and years…")
        this.tmdbSyncJob = viewModelScope.launch()
        {

            try
            {

                TmdbFilterPreparation(repo.remote.cache, repo.remote.tmdb)
                    .run(ids, selectedKind, preparedLanguage,
                            tmdbPreparationProgress(serial, this@DemoViewModel))

            } catch (e: Exception)
            {

                // A superseded or cancelled run stays silent, so it cannot overwrite the state of
                // a newer run.
                if (e !is CancellationException && serial == this@DemoViewModel.tmdbPreparationSerial)
                {
                    this@DemoViewModel.tmdbSyncMessage = tr("No se pudo continuar. El avance se conserva; vuelve a intentarlo.",
                            "Unable to continue. Progress is saved; try again.")
                }
            } finally
            {

                // The running flag is cleared and the revision bumped after success, failure or
                // cancellation, but only for the latest run.
                if (serial == this@DemoViewModel.tmdbPreparationSerial)
                {
                    this@DemoViewModel.tmdbSyncRunning = false
                    this@DemoViewModel.metadataRevision++
                }
            }
        }
    }

    /** Comprueba la clave introducida y, si es válida, habilita TMDB. */
    fun configureTmdb()
    {
        if (this.busy || !this.isAdmin)
        {
            return
        }

        if (!(this.administrativeGranted) && repo.family.hasPin("principal"))
        {
            this.authorizeAdministrative()
            {

                // The call runs again once authorization completes, and the same guards are
                // checked again.
                configureTmdb()
            }
            return
        }

        this.busy = true
        this.busyMessage = tr("Comprobando TMDB…", "Checking TMDB…")
        // The key is read before the launch, so edits made during the check do not change what is
        // verified.
        val key = this.tmdbKeyInput
        this.networkJob = viewModelScope.launch()
        {

            try
            {

                repo.remote.tmdb.configure(key)
                this@DemoViewModel.tmdbConfigured = true
                setSetting("tmdb-enabled", "Activado")
                this@DemoViewModel.tmdbKeyInput = ""
                this@DemoViewModel.status = tr("TMDB habilitado.", "TMDB enabled.")
                this@DemoViewModel.notice = Notice(tr("TMDB está listo", "TMDB is ready"),
                        tr("Ahora podrás consultar reparto y fichas de actores. Para completar solo género y año faltantes del catálogo, usa Configuración → TMDB → Actualizar género y año del catálogo. Es un proceso manual independiente y puede tomar un tiempo considerable. TMDB es un servicio externo e independiente de Lumen Deck.",
                                "You can now view cast and actor profiles. To complete only missing catalogue genres and years, use Settings → TMDB → Update catalogue genres and years. This separate manual process can take considerable time. TMDB is an external service independent from Lumen Deck."))

            } catch (e: Exception)
            {

                if (e !is CancellationException)
                {
                    this@DemoViewModel.status = this@DemoViewModel.message(e)
                }
            } finally
            {

                // The flag is cleared after success, failure or cancellation.
                this@DemoViewModel.busy = false
            }
        }
    }

    /** Desactiva TMDB y olvida la clave introducida. */
    fun disableTmdb()
    {
        if (!this.isAdmin)
        {
            return
        }

        if (!(this.administrativeGranted) && repo.family.hasPin("principal"))
        {
            this.authorizeAdministrative()
            {

                disableTmdb()
            }
            return
        }

        // The preparation is cancelled before its data is cleared. The flag is reset here because
        // cancellation does not reach the job's finally block at once.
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

            // These fields are set only after the IO work returns without throwing, so a failed
            // clear leaves TMDB marked as configured.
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

            cacheBytes = withContext(kotlinx.coroutines.Dispatchers.IO)
            {

                repo.remote.cache.sizeBytes() + UpdatePackageGuard.cachedBytes(this@DemoViewModel.getApplication()) + CacheRetention.measuredAuxiliaryBytes(this@DemoViewModel.getApplication())

            }
        }
    }

    /** Indica si la caché se observa desde hace menos de una semana (604800000 ms). */
    fun cacheObservationWeek(): Boolean
    {
        // 604800000 ms = 7 × 24 × 3600 × 1000. For example, observation that began 3 days ago
        // returns true.
        return System.currentTimeMillis() - CacheRetention.observedSince(getApplication<Application>()) < 604800000L
    }

    /**
     * Limpia solo lo antiguo.
     * Tras confirmar, elimina la caché regenerable sin uso durante al menos 7 días.
     */
    fun clearCache()
    {
        if (!this.isAdmin || this.cacheCleaning)
        {
            return
        }

        this.confirmation = Confirmation(tr("Limpiar caché antigua", "Clean old cache"), tr("Solo se eliminarán imágenes y archivos auxiliares regenerables sin uso durante al menos 7 días. Se conservará la caché reciente para mantener la rapidez. No se borrarán listas, catálogos, EPG, perfiles, favoritos, progreso ni datos TMDB.", "Only regenerable images and auxiliary files unused for at least 7 days will be removed. Recent cache is kept for speed. Sources, catalogs, EPG, profiles, favorites, progress and TMDB data will be kept."))
        {
            // The profile is captured so a result is not shown after a switch to another profile.
            // The cleaning flag is still reset either way.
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
                        // One cutoff is computed here, so all three stores drop entries by the
                        // same instant.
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
                        // The size is measured again so the shown figure reflects the removal.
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

                    // This runs after either outcome, so a failed clean never leaves the flag set.
                    this@DemoViewModel.cacheCleaning = false
                }
            }
        }
    }

    /** Borra recientes y progreso de las listas visibles; los favoritos se conservan. */
    fun clearHistory()
    {
        this.confirmation = Confirmation(tr("Borrar historial", "Clear history"), tr("Se borrarán los recientes y el progreso de tus listas. Los favoritos se conservan.", "Recent items and progress for your sources will be cleared. Favorites will be kept."))
        {
            // Only visible sources are cleared; history of hidden sources is kept.
            for (source in this@DemoViewModel.visibleSources)
            {
                repo.clearHistory(source.id)
            }
            // Only the current profile's frames are cleared.
            runtime.frames.clear(this@DemoViewModel.profile.id)
            this@DemoViewModel.stateRevision++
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
        // The serial is taken before the launch. A later attempt makes this one's result and error
        // stale.
        val serial = ++this.connectionSerial
        this.busy = true
        this.busyMessage = tr("Midiendo conexión…", "Measuring connection…")
        this.networkJob = viewModelScope.launch()
        {

            try
            {

                val summary = repo.remote.measureConnection()
                // The result is published only if no newer attempt started and the profile has not
                // changed.
                if (serial == this@DemoViewModel.connectionSerial && this@DemoViewModel.profile.id == owner)
                {
                    this@DemoViewModel.status = summary
                }

            } catch (e: Exception)
            {

                if (e !is CancellationException && serial == this@DemoViewModel.connectionSerial && this@DemoViewModel.profile.id == owner)
                {
                    this@DemoViewModel.status = this@DemoViewModel.message(e)
                }
            } finally
            {

                // Only the latest attempt clears busy, so an older one finishing cannot end a
                // newer one's busy state.
                if (serial == this@DemoViewModel.connectionSerial)
                {
                    this@DemoViewModel.busy = false
                }
            }
        }
    }
}
