/*
 * Builds, on the default dispatcher, one restriction index per media kind from the rows, using the
 * owner's child setting.
 */
package com.brirotix.player

import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.RestrictionIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restrictionsByKind(rows: List<Entry>, owner: FamilyProfile) =
    withContext(Dispatchers.Default) {
        // Every MediaKind gets its own entry in the result map.
        MediaKind.entries.associateWith { kind -> RestrictionIndex.build(rows, kind, owner.child) }
    }
