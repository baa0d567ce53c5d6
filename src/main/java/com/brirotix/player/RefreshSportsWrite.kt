/*
 * Saves a computed sport grouping and agenda, bundled together as PreparedSports, under the given
 * owner, source and key. The owner set is also passed on to savedSports.write.
 */
package com.brirotix.player

import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.Sport
import com.brirotix.player.domain.SportEvent

internal class RefreshSportsWrite(
    private val features: AppFeatures,
    private val owner: String,
    private val source: String,
    private val key: String,
    private val bySport: Map<Sport?, List<Entry>>,
    private val agenda: List<SportEvent>,
    private val owners: Set<String>
) {
    suspend operator fun invoke() {
        features.savedSports.write(owner, source, key, PreparedSports(bySport, agenda), owners)
    }
}
