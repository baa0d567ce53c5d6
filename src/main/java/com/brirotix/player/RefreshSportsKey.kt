/*
 * Computes the saved-sports cache key from the family profile policy, the adults flag and the
 * source list.
 */
package com.brirotix.player

import com.brirotix.player.domain.FamilyProfile

internal class RefreshSportsKey(private val features: AppFeatures, private val policy: FamilyProfile, private val adults: Boolean, private val sources: List<String>) {
    suspend operator fun invoke(): String = features.savedSports.key(policy, adults, sources)
}
