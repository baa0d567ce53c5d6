/*
 * Reads stored sports data for an owner, source and key, checked against the current snapshot; a
 * null result is passed through unchanged.
 */
package com.brirotix.player

import com.brirotix.player.domain.UnifiedLibrary

internal class RefreshSportsRestored(private val features: AppFeatures, private val owner: String, private val source: String, private val key: String, private val snapshot: UnifiedLibrary) {
    suspend operator fun invoke(): PreparedSports? = features.savedSports.read(owner, source, key, snapshot)
}
