/*
 * Refreshes each listed source in order, after loading the local library and saving catalogs
 * first. For each id it imports the catalog and, when channels are wanted, the TV guide, adding
 * lines to a shared report and counting sources that failed or finished degraded. Cancellation is
 * rethrown past the per-source handlers to the outer catch, which records it as cancelled, while
 * other per-source errors are counted and do not stop the loop. The finally block always clears
 * the busy state and saves the diagnostics overview, but profile-dependent work runs only while
 * the owner is still the active, authenticated, foreground profile.
 */
package com.brirotix.player

import androidx.lifecycle.viewModelScope
import com.brirotix.player.domain.MediaKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

suspend fun DemoViewModel.updateSources(ids: List<String>, wantedKinds: Set<MediaKind>, owner: String) {
    val report = mutableListOf<String>()
    var failed = 0
    // Counts incomplete imports and guide errors; unlike failed, these only soften the final
    // status.
    var degraded = 0
    var cancelledByUser = false
    try {
        withContext(localLibraryDispatcher) { loadLocalLibrary() }
        withContext(catalogSaveDispatcher) { saveCatalogs() }
        ids.forEach { id ->
            currentCoroutineContext().ensureActive()
            // An id without a connection is skipped with no attempt mark and no saveCatalog.
            val cfg = withContext(Dispatchers.IO) { connection(id) } ?: return@forEach
            repo.remote.markAttempt(id)
            try {
                busyMessage = "${tr("Actualizando", "Updating")} ${cfg.name}…"
                // The import appends its own lines to report and returns true when the result is
                // incomplete.
                val incomplete = importOneCatalog(cfg, wantedKinds, report)
                if (incomplete) degraded++
                if (MediaKind.CHANNEL in wantedKinds) {
                    try {
                        busyMessage = "${tr("Actualizando guía de TV", "Updating TV guide")} · ${cfg.name}"
                        // Each progress callback launches its own coroutine in viewModelScope
                        // instead of running inline.
                        val guideCount = repo.remote.refreshGuide(id, false) { read, matched ->
                            viewModelScope.launch { guideProgress(cfg, read, matched) }
                        }
                        // A zero count is reported as no data rather than as an error.
                        if (guideCount != 0) {
                            report += "${cfg.name} · EPG: ${count(guideCount)}${tr(" programas guardados", " programmes saved")}"
                        } else {
                            report += "${cfg.name} · EPG: ${tr("Sin datos · no se reintentará. Se conserva la guía anterior.", "No data · no retry. Previous guide kept.")}"
                        }
                    } catch (error: CancellationException) {
                        // Rethrown so the Exception handler below does not swallow cancellation as
                        // a guide error.
                        throw error
                    } catch (error: Exception) {
                        // Guía externa no bloquea el catálogo local.
                        degraded++
                        report += "${cfg.name} · EPG: ${message(error)}"
                    }
                }
            } catch (error: CancellationException) {
                // Passes cancellation to the outer catch so the loop ends instead of counting a
                // failure.
                throw error
            } catch (error: Exception) {
                failed++
                val diag = repo.remote.diagnostics.summary(cfg.id, localeTag.startsWith("en"))
                report += "${cfg.name} · ${message(error)}\n$diag"
            }
            // Runs after a success or a handled failure, but not after cancellation.
            withContext(catalogSaveDispatcher) { saveCatalog(id) }
        }
        // Failures win over degradation: with failed = 1 and degraded = 2 the failure message is
        // shown.
        if (failed > 0) {
            status = tr(
                "Actualización terminada: $failed listas fallaron. Se conservan sus datos anteriores.",
                "Update finished: $failed sources failed. Their previous data was kept."
            )
        } else {
            status = if (degraded <= 0) tr("Actualización completada.", "Update completed.") else tr(
                "Catálogo actualizado; algunos módulos o guías no estuvieron disponibles.",
                "Catalog updated; some modules or guides were unavailable."
            )
        }
    } catch (_: CancellationException) {
        cancelledByUser = true
        status = tr(
            "Actualización cancelada. Los datos guardados se conservan.",
            "Update cancelled. Saved data is kept."
        )
    } catch (error: Exception) {
        failed++
        status = message(error)
    } finally {
        // Only the profile that started the update, still signed in and in the foreground, gets
        // its library rebuilt.
        if (owner == profile.id && authenticated && foregroundActive) {
            busyMessage = tr("Preparando la biblioteca actualizada…", "Preparing the updated library…")
            try {
                // NonCancellable lets this suspend work finish even when the update was cancelled.
                withContext(NonCancellable) {
                    finishProfileTransition(owner)
                }
            } catch (error: Exception) {
                // A cancellation here leaves libraryLoadError and libraryLoading untouched.
                if (error !is CancellationException) {
                    libraryLoadError = message(error)
                    libraryLoading = false
                }
            }
            sourceRevision++
            updateReturnFocus = lastFocus[page]
            runtime.reminders.reschedule()
        } else libraryLoading = false
        withContext(NonCancellable) { finishSourceUpdate() }
        runtime.groupingWriter.updating = false
        if (owner == profile.id && authenticated && foregroundActive) {
            // The last entry is the cancellation status when cancelled, otherwise a usage hint.
            features.updateReport = report.toList() + listOf(
                if (cancelledByUser) status else tr(
                    "En Mis listas puedes seleccionar la lista importada o combinar hasta 3 listas para verlas juntas.",
                    "In My sources you can select the imported source or combine up to 3 sources to view together."
                )
            )
        }
        // Saved whatever the owner, joining report entries and the status with blank lines.
        repo.remote.diagnostics.saveOverview(report.joinToString("\n\n") + "\n\n" + status)
        busy = false; updatingCatalogs = false
        if (page == Page.HOME) {
            homeKind = MediaKind.CHANNEL
            lastFocus[page] = "home-CHANNEL"
        }
        if (page in listOf(Page.GUIDE, Page.SPORTS) && authenticated && foregroundActive) loadSavedGuides()
        focusNonce++
    }
}
