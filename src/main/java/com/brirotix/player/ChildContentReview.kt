/*
 * Holds and draws a confirmation prompt that appears before a child profile is created or a source
 * is added to one. ChildContentReview keeps the prompt in Compose state, along with the save
 * callback to run on accept, and ChildContentReviewDialog recomposes from that state and sends its
 * two buttons back to accept or review. Whether the parent reviewed the categories is inferred
 * from a snapshot of the draft's sources: opened records it and sourcesChanged clears it. So
 * opened must run before requestCreate for the confirm wording to appear.
 */
package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.brirotix.player.domain.FamilyProfile

class ChildContentReview(private val vm: DemoViewModel) {
    /**
     * Non-null shows ChildContentReviewDialog and null hides it; only this class can assign it.
     */
    var prompt by mutableStateOf<ChildContentPrompt?>(null)
        private set

    /**
     * Save action from requestCreate, held only while its prompt is showing; it is null for
     * source-added prompts.
     */
    private var commit: (() -> Unit)? = null

    // Draft id and its sources as they were when the draft was opened
    private var openedDraft: String? = null
    private var openedSources: Set<String> = emptySet()

    /**
     * Clears the prompt, the pending save and the snapshot together, so no stale openedReview
     * carries into a later draft.
     */
    fun reset() {
        prompt = null
        commit = null
        openedDraft = null
        openedSources = emptySet()
    }

    fun opened(profile: FamilyProfile) {
        // Only a child profile that is the view model's current draft is snapshotted; otherwise
        // any earlier snapshot stays.
        if (!profile.child || vm.profileDraft?.id != profile.id) return
        openedDraft = profile.id
        openedSources = profile.allowedSources.orEmpty().toSet()
    }

    fun sourcesChanged(profile: FamilyProfile) {
        // Any later change to this draft's sources drops the snapshot, so requestCreate will
        // report openedReview as false.
        if (profile.id != openedDraft) return
        openedDraft = null
        openedSources = emptySet()
    }

    fun requestCreate(profile: FamilyProfile, save: () -> Unit) {
        // True only when a snapshot exists for this id and the current sources still compare equal
        // to it; opened followed by sourcesChanged always yields false.
        val unchanged = openedDraft == profile.id &&
            openedSources == profile.allowedSources.orEmpty()
        prompt = ChildContentPrompt(profile = profile, openedReview = unchanged)
        // Replaces any earlier pending save, so the latest request wins.
        commit = save
    }

    fun sourceAdded(profile: FamilyProfile, source: String) {
        // Source-added prompts carry no save action, so accepting them only closes the dialog.
        prompt = ChildContentPrompt(profile = profile, openedReview = false, addedSource = source)
        commit = null
    }

    fun dismiss() {
        prompt = null
        commit = null
    }

    fun review(request: ChildContentPrompt) {
        // The identity check ignores clicks from a prompt that has since been replaced or
        // dismissed, and non-admins cannot act.
        if (prompt !== request || !vm.isAdmin) return
        dismiss()
        // The prompt is cleared before opening the restrictions for this profile, passing the new
        // source when there is one.
        vm.openRestrictions(request.profile.id, request.addedSource)
    }

    fun accept(request: ChildContentPrompt) {
        if (prompt !== request || !vm.isAdmin) return
        // Read before dismiss(), which nulls commit.
        val action = commit
        dismiss()
        if (request.addedSource != null) return
        // If the draft no longer equals the profile the prompt was built from, saveProfileDraft
        // runs instead of the captured callback.
        if (vm.profileDraft != request.profile) vm.saveProfileDraft()
        else action?.invoke()
    }
}

@Composable
fun ChildContentReviewDialog(vm: DemoViewModel) {
    // With no prompt nothing is composed, so the dialog appears and disappears with prompt.
    val request = vm.childReview.prompt ?: return
    val adding = request.addedSource != null
    val page = vm.page
    // Captured once per prompt, before the dialog's own focus entries can change the page's stored
    // focus.
    val previousFocus = remember(request) { vm.lastFocus[page] }
    DisposableEffect(request) {
        onDispose {
            // Restore the focus the page had before the dialog opened, if still on the same page
            if (vm.page == page) {
                if (previousFocus != null) vm.lastFocus[page] = previousFocus else vm.lastFocus.remove(page)
                vm.focusNonce++
            }
        }
    }
    // Provides the same key used as the id of the review button below.
    CompositionLocalProvider(LocalRequestedFocus provides "child-review-edit") {
    // Outside clicks are ignored, but a dismiss request still clears the prompt through dismiss,
    // dropping the pending save.
    AlertDialog(onDismissRequest = { vm.childReview.dismiss() }, containerColor = panel, modifier = Modifier.width(760.dp),
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
        title = {
            Txt(
                when {
                    // adding is tested first, so a source-added prompt always gets this title.
                    adding -> vm.tr("Revisa el contenido de la nueva lista", "Review the new source's content")
                    request.openedReview -> vm.tr("Confirmar contenido del perfil infantil", "Confirm the kids profile's content")
                    else -> vm.tr("Revisa el contenido para este perfil", "Review the content for this profile")
                },
                size = 23, bold = true
            )
        },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 300.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Txt(
                    if (request.openedReview) vm.tr(
                        "Has abierto la revisión de categorías. Confirma que las categorías y los títulos permitidos son adecuados para este perfil. La clasificación del proveedor puede contener errores.",
                        "You opened the category review. Confirm that the allowed categories and titles are appropriate for this profile. The provider's classification may contain errors."
                    )
                    else vm.tr(
                        "Hemos seleccionado automáticamente las categorías que parecen infantiles. Esta selección se basa en la información del proveedor y puede contener errores.",
                        "We automatically selected categories that appear to be for children. This selection is based on provider information and may contain errors."
                    ),
                    size = 17, color = muted, maxLines = 8
                )
                // The extra warning appears for automatic selections and new sources, but not when
                // confirming an unchanged review.
                if (!request.openedReview) {
                    Txt(
                        vm.tr(
                            "Es importante que revises las categorías y los títulos para asegurarte de que el niño tenga acceso solo al contenido que consideres adecuado.",
                            "Review the categories and titles to make sure the child can access only content you consider appropriate."
                        ),
                        size = 17, color = muted, maxLines = 7
                    )
                }
            }
        },
        confirmButton = {
            Action(
                vm, "child-review-accept",
                if (adding) vm.tr("Entendido", "Understood")
                else if (request.openedReview) vm.tr("Confirmar y crear perfil", "Confirm and create profile")
                else vm.tr("Entendido, crear perfil", "Understood, create profile")
            ) { vm.childReview.accept(request) }
        },
        dismissButton = {
            Action(
                vm, "child-review-edit",
                if (request.openedReview) vm.tr("Volver a revisar", "Review again")
                else vm.tr("Revisar categorías", "Review categories")
            ) { vm.childReview.review(request) }
        }
    )
    }
}
