package com.brirotix.player

import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.RestrictionIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun DemoViewModel.countRestrictions(
    serial: Int,
    owner: FamilyProfile,
    data: Map<MediaKind, RestrictionIndex>,
) {
    try {
        val totals = withContext(Dispatchers.Default) {
            data.mapValues { (_, index) -> index.summary(owner) }
        }
        // Discard the results if a newer count has started or a different profile is now being
        // edited.
        if (serial == restrictionCountSerial && editingProfile?.id == owner.id) {
            restrictionTotals = totals
        }
    } finally {
        // An older run must not clear the flag while a newer count is still running.
        if (serial == restrictionCountSerial) restrictionCounting = false
    }
}
