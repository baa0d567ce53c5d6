package com.brirotix.player

import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.SourceSelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Siembra en segundo plano el caché de los 3 primeros servicios guardados.
 * Se hidratan DE UNO en UNO y en secuencia; el fallo de uno no detiene a los
 * demás, pero la cancelación sí se propaga.
 */
fun ProviderService.warmSavedCatalogs(ids: List<String>, scope: CoroutineScope) =
    scope.launch {
        // Only the first three ids are warmed.
        ids.take(3).forEach { id ->
            ensureActive()
            try {
                hydrate(id)
            } catch (e: Exception) {
                // On the JVM the coroutine CancellationException is this same class, so rethrowing
                // keeps cancellation working; other failures are dropped and the next id still
                // hydrates.
                if (e is CancellationException) throw e
            }
        }
    }

/**
 * Reanuda las VISTAS DERIVADAS de los servicios guardados: ceba los contadores
 * del caché fuera del hilo de main y prepara la biblioteca local del perfil
 * activo con sus servicios permitidos.
 */
fun DemoViewModel.warmSavedViews(scope: CoroutineScope) = scope.launch {
    val saved = repo.sources.map { it.id }
    // Los contadores se leen del caché en disco: fuera del main.
    withContext(Dispatchers.IO) { saved.forEach { repo.remote.cache.primeCounts(it) } }
    val p = profile
    val ids = SourceSelection.effective(
        repo.sources.filter { ProfileRules.sourceAllowed(it.id, p) }.map { it.id },
        repo.sourceSelection(p.id),
    )
    // Adult content is on only for a non-child profile without a PIN whose hide-adult setting is
    // not "Activado"; an unset setting counts as "Desactivado".
    val adults = !p.child && !hasPin && repo.profileSetting(p.id, "hide-adult", "Desactivado") != "Activado"
    try {
        runtime.localLibrary.prepare(ids, p, adults, null).await()
    } catch (e: Exception) {
        if (e is CancellationException) throw e
    }
}

/**
 * Resuelve las VISTAS DEL DISPOSITIVO de todos los perfiles fuera del hilo de
 * main. Solo actúa cuando todos los servicios pedidos tienen caché íntegro, y
 * por perfil solo cuando todos sus servicios seleccionados están en ese caché.
 */
suspend fun DemoViewModel.warmRelatedViews(ids: List<String>) {
    // Sin caché íntegro en todos los servicios no hay nada que reconciliar.
    if (ids.any { it !in repo.remote.cache.complete }) return
    val input = ids.associateWith {
        repo.remote.cache.catalogs[it] ?: emptyList()
    }
    val current = profile
    // toList copies the profiles, so later changes to the family list do not affect the loop on
    // the Default thread.
    val profiles = repo.family.profiles.toList()
    // El contexto de cada perfil se captura antes de pasar al hilo de trabajo.
    val selections = profiles.associate { p ->
        val allowed = SourceSelection.effective(
            repo.sources.filter { ProfileRules.sourceAllowed(it.id, p) }.map { it.id },
            repo.sourceSelection(p.id),
        )
        p.id to allowed
    }
    val adults = profiles.associate { p ->
        p.id to (!p.child && !hasPin &&
            repo.profileSetting(p.id, "hide-adult", "Desactivado") != "Activado")
    }
    withContext(Dispatchers.Default) {
        // Los perfiles ajenos primero y el activo al final. Cooperativo: se
        // comprueba la cancelación entre perfiles y durante cada resolve.
        val worker = currentCoroutineContext()
        (profiles.filter { it.id != current.id } + current).forEach { p ->
            worker.ensureActive()
            val sel = selections[p.id] ?: return@forEach
            // A profile with no selected services, or with one outside the complete cache, is
            // skipped rather than resolved from a partial slice.
            if (sel.isEmpty() || sel.any { it !in input }) return@forEach
            val slice = input.filterKeys { it in sel }
            // The callback lets resolve stop partway through when the coroutine is cancelled.
            runtime.libraries.get(slice, p, adults[p.id] == true, null) { worker.ensureActive() }
        }
    }
}
