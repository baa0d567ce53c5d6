package com.brirotix.player

import com.brirotix.player.domain.FamilyProfile

import java.util.concurrent.CancellationException

/**
 * Every early return below still passes through the finally block, so busy is cleared on all
 * paths.
 */
@Suppress("LongMethod", "ReturnCount", "TooGenericExceptionCaught", "SwallowedException")
internal suspend fun DemoViewModel.saveProfileDraftSteps(
    original: FamilyProfile,
    approved: FamilyProfile?
) {
    try {
        // A child profile gets each of its allowed sources prepared first.
        if (original.child) {
            (original.allowedSources ?: emptySet()).forEach { source ->
                prepareChildSource(original.id, source)
            }
        }

        // Preparing sources suspends, so the draft, page or admin state may have changed
        // meanwhile; the save is then silently dropped.
        val draft = profileDraft ?: return
        if (draft.id != original.id) return
        if (!isAdmin || page != Page.PROFILE_CREATE) return

        // A child profile needs the principal administrator PIN to be set first.
        if (draft.child && !repo.family.hasPin("principal")) {
            confirmation = Confirmation(
                tr("PIN del administrador Principal", "Principal administrator PIN"),
                tr(
                    "Protege la administración y evita que un niño entre a perfiles de adultos. Este PIN no pertenece al perfil infantil.",
                    "Protects administration and prevents a child from entering adult profiles. This PIN does not belong to the kids profile."
                ),
            ) {
                // Once the principal PIN exists, the save is attempted again from the start.
                setProfilePin("principal") { saveProfileDraft() }
            }
            return
        }

        // A child draft that differs from the approved one goes through the content review.
        if (draft.child && approved != draft) {
            // The review decides; its callback saves this draft.
            childReview.requestCreate(draft) { saveProfileDraft(draft) }
            return
        }

        // Save with the pending PIN hash when one was set for this draft.
        val pendingPin = draftPinHash
            ?.takeIf { pending -> pending.first == draft.id }
            ?.second
        // A pending hash for a different draft id is ignored, and the profile is saved without a
        // PIN.
        if (pendingPin != null) {
            repo.family.saveProtected(draft, pendingPin)
        } else {
            repo.family.save(draft.copy(entryPinEnabled = false))
        }
        draftPinHash = null
        profileDraft = null
        childReview.reset()
        profileRevision++
        back()
        // Evaluated after back(), so focus is recorded for the page back() leaves current.
        lastFocus[page] = "manage-" + draft.id
        status = tr("Perfil creado con éxito.", "Profile created.")
        notice = Notice(
            tr("Perfil creado con éxito.", "Profile created."),
            tr("Ya puedes elegirlo en la pantalla de perfiles.", "You can now choose it on the profile screen.")
        )
    } catch (error: Exception) {
        // Cancellation is not shown as an error; any other failure becomes the status text.
        if (error !is CancellationException) status = message(error)
    } finally {
        busy = false
    }
}
