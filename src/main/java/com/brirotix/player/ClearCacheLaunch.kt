/*
 * Frees cache space on the IO dispatcher, then reports the result. The bytes freed are the sum of
 * pruned unused images and pruned sports agenda entries. The bytes kept are the size of the files
 * left under cacheDir plus the separately reported image cache size. cacheBytes is always updated,
 * but messages appear only while the requesting profile is still active and is an admin.
 * cacheCleaning is reset on every exit.
 */
package com.brirotix.player

import android.app.Application

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.clearCacheLaunch(model: DemoViewModel, ownerId: String) {
    try {
        val cleared = withContext(Dispatchers.IO) {
            val context = model.getApplication<Application>()
            val oldImages = model.repo.remote.pruneUnusedImages()
            val agendaCache = File(context.cacheDir, "sports_agenda_v1")
            val since = CacheRetention.observedSince(context)
            val removedAgenda = CacheRetention.prune(agendaCache, since)
            // Walks cacheDir recursively and counts only regular files, then adds the image cache
            // bytes, which are reported separately.
            val remaining = context.cacheDir.walkTopDown()
                .filter(File::isFile)
                .sumOf(File::length) + model.repo.remote.imageCacheBytes()
            // The first value is bytes freed and the second is bytes remaining; for example, 300
            // pruned image bytes plus 200 agenda bytes gives a first value of 500.
            oldImages + removedAgenda to remaining
        }
        model.cacheBytes = cleared.second
        // If the profile has changed or the user is not an admin, only the size is updated and no
        // status or notice is shown.
        if (ownerId != model.profile.id || !model.isAdmin) return
        model.status = model.tr("Limpieza terminada. Liberados: ", "Cleanup complete. Freed: ") +
            bytesLabel(cleared.first)
        model.notice = Notice(
            model.tr("Limpieza de caché terminada", "Cache cleanup complete"),
            model.tr("Espacio liberado: ", "Space freed: ") + bytesLabel(cleared.first) + "\n" +
                model.tr("Caché conservada: ", "Cache kept: ") + bytesLabel(cleared.second) +
                "\n\n" + model.tr(
                    "Se conservan los archivos recientes o protegidos para mantener la rapidez. Tus listas, catálogos, EPG, perfiles, favoritos, progreso y datos TMDB siguen guardados.",
                    "Recent or protected files are kept for speed. Sources, catalogs, EPG, profiles, favorites, progress and TMDB data remain saved.",
                ),
        )
    } catch (error: Exception) {
        // Failures are reported only to the profile that started the cleanup; cancellation stays
        // silent.
        if (error !is CancellationException && ownerId == model.profile.id) model.status = model.tr(
            "No se pudo completar la limpieza. Los datos guardados se conservan.",
            "Cleanup could not be completed. Saved data is kept.",
        )
    } finally {
        // Runs after an early return, a failure or a cancellation, so the cleaning flag never
        // stays set.
        model.cacheCleaning = false
    }
}
