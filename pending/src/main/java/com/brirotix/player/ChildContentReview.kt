package com.brirotix.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.brirotix.player.domain.FamilyProfile

class ChildContentReview(private val vm: DemoViewModel) {
    var prompt by mutableStateOf<ChildContentPrompt?>(null)
        private set

    private var commit: (() -> Unit)? = null

    // Draft id and its sources as they were when the draft was opened
    private var openedDraft: String? = null
    private var openedSources: Set<String> = emptySet()

    fun reset() {
        prompt = null
        commit = null
        openedDraft = null
        openedSources = emptySet()
    }

    fun opened(profile: FamilyProfile) {
        if (!profile.child || vm.profileDraft?.id != profile.id) return
        openedDraft = profile.id
        openedSources = profile.allowedSources.orEmpty().toSet()
    }

    fun sourcesChanged(profile: FamilyProfile) {
        if (profile.id != openedDraft) return
        // Any source edit drops the snapshot, so later prompts report changed.
        openedDraft = null
        openedSources = emptySet()
    }

    fun requestCreate(profile: FamilyProfile, save: () -> Unit) {
        val unchanged = openedDraft == profile.id &&
            openedSources == profile.allowedSources.orEmpty()
        prompt = ChildContentPrompt(profile = profile, openedReview = unchanged)
        commit = save
    }

    fun sourceAdded(profile: FamilyProfile, source: String) {
        prompt = ChildContentPrompt(profile = profile, openedReview = false, addedSource = source)
        commit = null
    }

    fun dismiss() {
        prompt = null
        commit = null
    }

    fun review(request: ChildContentPrompt) {
        // Only the prompt currently shown counts; a stale prompt or a non-admin caller does
        // nothing.
        if (prompt !== request || !vm.isAdmin) return
        dismiss()
        vm.openRestrictions(request.profile.id, request.addedSource)
    }

    fun accept(request: ChildContentPrompt) {
        if (prompt !== request || !vm.isAdmin) return
        // Read before dismiss(), which clears commit.
        val action = commit
        dismiss()
        // Prompts from sourceAdded carry no save action, so accepting only closes them.
        if (request.addedSource != null) return
        // If the draft differs from the prompted profile, the current draft is saved instead of
        // the stored action.
        if (vm.profileDraft != request.profile) vm.saveProfileDraft()
        else action?.invoke()
    }
}
