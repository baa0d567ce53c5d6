package com.brirotix.player

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brirotix.player.domain.ConnectionConfig
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProviderUrls
import com.brirotix.player.domain.SourceSelection
import com.brirotix.player.domain.SourceType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class DemoViewModel(application: Application) : AndroidViewModel(application) {
    val repo = DemoRepository.get(application)
    private val features = application.appFeatures
    private var administrativeGranted = false
    private var networkJob: Job? = null
    var updateSelection by mutableStateOf<Set<String>?>(null)
    var updateReturnFocus: String? = "settings-update"
    private val backStack = mutableListOf<Page>()
    private var wizardId: String? = null
    val lastFocus = mutableMapOf<Page, String>()

    fun saveWizard() {
        // Ignores repeat taps while a check is running.
        if (busy || !isAdmin) return
        if (wizardName.isBlank() || wizardServer.isBlank() ||
            (wizardType == "Xtream Codes" && (wizardUser.isBlank() || wizardPassword.isBlank()))
        ) {
            status = tr("Completa los datos de la lista.", "Complete the source details.")
            return
        }
        // Captured before launching, so wasFirst and the earlier selection describe the state
        // before this source is added.
        val wasFirst = repo.sources.isEmpty()
        val previousSelection = visibleSources.map(DemoSource::id)
        val config = ConnectionConfig(
            id = wizardId,
            name = wizardName.trim(),
            type = if (wizardType == "Xtream Codes") SourceType.XTREAM else SourceType.M3U,
            server = wizardServer.trim(),
            username = wizardUser,
            password = wizardPassword
        )
        busy = true; busyMessage = tr("Comprobando acceso…", "Checking access…")
        networkJob = viewModelScope.launch {
            try {
                val provider = repo.remote.validate(config)
                // Stops here if the job was cancelled while validation ran, so a cancelled check
                // never saves.
                ensureActive()
                // validate() suspends, so the user may have edited the form or left the wizard
                // meanwhile. Save only if the fields still match what was validated. Otherwise ask
                // for Save again.
                if (page == Page.WIZARD &&
                    wizardName.trim() == config.name &&
                    wizardServer.trim() == config.server &&
                    wizardUser == config.username &&
                    wizardPassword == config.password
                ) {
                    repo.remote.saveValidated(copyEpg(config), provider)
                    repo.registerRemote(config)
                    if (wasFirst) repo.selectSource(config.id)
                    selectedSources = SourceSelection.afterAdding(previousSelection, config.id, wasFirst)
                    repo.setSourceSelection(selectedSources)
                    // Reset so the new source is not hidden by an old filter.
                    sourceFilter = ""; repo.setting("source-filter", "", true)
                    details.clear(); rebuildIndex()
                    wizardPassword = ""; wizardUser = ""; wizardServer = ""
                    backStack.clear(); page = Page.HOME; homeKind = MediaKind.CHANNEL
                    lastFocus[Page.HOME] = "home-CHANNEL"; focusNonce++
                    status = tr("Lista validada y guardada.", "Source validated and saved.")
                    confirmation = Confirmation(
                        tr("¿Actualizar esta lista ahora?", "Update this source now?"),
                        tr("Lista guardada. En Mis listas puedes seleccionarla o combinar hasta 3 listas. ¿Descargar ahora sus canales, películas, series y guía?",
                            "Source saved. In My sources you can select it or combine up to 3 sources. Download its channels, movies, series and guide now?")
                    ) { updateSources(listOf(config.id), MediaKind.entries.toSet()) }
                } else status = tr("Los datos cambiaron. Pulsa Guardar de nuevo.", "Details changed. Select Save again.")
            } catch (e: Exception) {
                // Cancellation ends quietly with no error status. busy is still reset in finally.
                if (e !is CancellationException) status = message(e)
            }
            finally { busy = false }
        }
    }

    private fun copyEpg(source: ConnectionConfig): ConnectionConfig {
        // Reuse the stored EPG URL only when server and type are unchanged. Otherwise Xtream
        // derives one from ProviderUrls and M3U gets an empty URL.
        val existing = repo.remote.config(source.id)?.takeIf {
            it.server == source.server && it.type == source.type
        }
        val epg = existing?.epgUrl.orEmpty().ifBlank {
            if (source.type == SourceType.XTREAM) ProviderUrls.epg(source) else ""
        }
        return ConnectionConfig(
            id = source.id,
            name = source.name,
            type = source.type,
            server = source.server,
            username = source.username,
            password = source.password,
            epgUrl = epg
        )
    }

    fun switchSource(id: String) {
        filterSource(id); navigate(Page.HOME)
    }

    fun deleteSource(id: String) {
        if (busy || !isAdmin) return
        // Re-enters itself once authorization succeeds.
        if (!administrativeGranted) return authorizeAdministrative { deleteSource(id) }
        confirmation = Confirmation(
            tr("Eliminar lista", "Delete source"),
            tr("Se borrarán esta cuenta y sus datos locales. Las demás listas se conservarán.",
                "This account and its local data will be removed. Other sources will be kept.")
        ) {
            networkJob = viewModelScope.launch { removeSource(id) }
        }
    }

    fun refreshAccounts() {
        if (!isAdmin) return
        viewModelScope.launch {
            // Iterates over a snapshot, so sources changing during a refresh do not disturb the
            // loop.
            repo.sources.toList().forEach { source ->
                try {
                    repo.remote.refreshAccount(source.id)
                    sourceRevision++
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // Si falla una cuenta, se sigue con las demás.
                }
            }
        }
    }

    fun closeUpdateReport() {
        features.updateReport = null
        // Home always returns to the channel tab. Other pages try updateReturnFocus, then the
        // saved focus, then an empty key.
        lastFocus[page] = if (page == Page.HOME) "home-CHANNEL" else updateReturnFocus ?: lastFocus[page].orEmpty()
        focusNonce++
    }

    fun updateAll() {
        if (!authenticated || busy) return
        val sources = permittedSources.map(DemoSource::id)
        // With more than one permitted source the user picks from a set. With one or none the
        // update starts directly.
        if (sources.size > 1) updateSelection = sources.toSet()
        else updateSources(sources, MediaKind.entries.toSet())
    }

    fun confirmUpdate() {
        // Cleared first so the picker closes. A null selection becomes an empty list.
        val selected = updateSelection.orEmpty().toList()
        updateSelection = null
        updateSources(selected, MediaKind.entries.toSet())
    }

    fun updateModule(kind: MediaKind) {
        updateSources(visibleSources.map(DemoSource::id), setOf(kind))
    }

    fun askCancelCatalogUpdate() {
        // Does nothing unless a catalog update is running.
        if (!updatingCatalogs) return
        confirmation = Confirmation(
            tr("¿Cancelar la actualización?", "Cancel this update?"),
            tr(
                "Se conservarán los datos ya guardados. La biblioteca volverá a estar disponible al terminar la cancelación.",
                "Data already saved will be kept. Your library will be available again when cancellation finishes."
            )
        ) { cancelNetwork() }
    }

}
