/*
 * Loads restriction rows for a profile's source, groups them by media kind, and publishes them
 * only while the request is still the latest one for the profile being edited.
 */
package com.brirotix.player

import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.MediaKind
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DemoViewModel.prepareRestrictions(source: String, owner: FamilyProfile, generation: Int, kind: MediaKind) {
    try {
        if (source.isBlank()) return
        // Child profiles go through prepareChildSource; all other profiles are hydrated from
        // repo.remote.
        val rows = if (owner.child) prepareChildSource(owner.id, source) else repo.remote.hydrate(source)
        val ready = restrictionsByKind(rows, owner)
        // Results from an older request or for another profile are dropped.
        if (generation == restrictionGeneration && editingProfile?.id == owner.id) {
            // restrictionIndices keeps every kind's result, while restrictionData holds only the
            // requested kind.
            restrictionIndices = ready
            restrictionData = ready[kind]
            countRestrictions()
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is not reported to the user.
    } catch (error: Exception) {
        status = message(error)
    } finally {
        // This runs even after a blank source or an error, and the generation check stops an older
        // request from clearing the loading flag of a newer one.
        if (generation == restrictionGeneration) restrictionLoading = false
    }
}
