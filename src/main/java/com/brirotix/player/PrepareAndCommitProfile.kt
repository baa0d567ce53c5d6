/*
 * Prepares the target profile's local library and retries once if the first result is already
 * stale. The result is committed only when three checks still hold: the entry serial is unchanged,
 * the prepared data is still current, and the stored profile for expectedCurrentId equals target.
 * If any check fails, it returns without committing.
 */
package com.brirotix.player

import com.brirotix.player.domain.FamilyProfile

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.prepareAndCommitProfile(
    model: DemoViewModel,
    sourceIds: List<String>,
    target: FamilyProfile,
    adults: Boolean,
    serial: Int,
    expectedCurrentId: String,
) {
    try {
        var prepared = model.runtime.localLibrary.prepare(sourceIds, target, adults, null).await()
        if (!model.runtime.localLibrary.current(prepared)) {
            // The first result is already stale; prepare once more.
            prepared = model.runtime.localLibrary.prepare(sourceIds, target, adults, null).await()
        }
        ensureActive()
        if (serial != model.profileEntrySerial ||
            !model.runtime.localLibrary.current(prepared) ||
            model.repo.family.get(expectedCurrentId) != target
        ) return
        model.chooseProfileCommit(expectedCurrentId, prepared)
    } catch (error: Exception) {
        if (error !is CancellationException) model.status = model.message(error)
    } finally {
        // Only the latest entry attempt clears profileEntering; an older attempt leaves the flag
        // to the newer one.
        if (serial == model.profileEntrySerial) model.profileEntering = false
    }
}
