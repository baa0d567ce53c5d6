package com.brirotix.player

import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.PinHash

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Hashes the requested PIN off the main thread and attaches it to the matching draft. */
@Suppress("TooGenericExceptionCaught", "SwallowedException")
internal suspend fun DemoViewModel.protectDraftPin(
    draft: FamilyProfile,
    after: () -> Unit,
    pin: String
) {
    var applied = false
    try {
        val hash = withContext(Dispatchers.IO) { PinHash.create(pin) }
        // Hashing suspends; if the draft was discarded or replaced meanwhile, the hash is dropped.
        if (isAdmin && profileDraft?.id == draft.id) {
            // The hash is kept beside the draft until the profile is saved.
            draftPinHash = draft.id to hash
            profileRevision++
            applied = true
        }
    } catch (error: Exception) {
        if (error !is CancellationException && profileDraft?.id == draft.id) {
            status = tr(
                "No se pudo proteger el PIN. Inténtalo otra vez.",
                "Could not secure the PIN. Please try again."
            )
        }
    } finally {
        // Busy belongs to the current draft, so a replaced draft leaves it untouched.
        if (profileDraft?.id == draft.id) busy = false
    }
    // Outside the try, so failures in after() are not reported as a PIN error.
    if (applied) after()
}
