/*
 * Groups one source's channels from the given groups by sport, with a member lookup limited to
 * that source in the snapshot.
 */
package com.brirotix.player

import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.Sport
import com.brirotix.player.domain.SportsAgenda
import com.brirotix.player.domain.UnifiedLibrary
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class RefreshSportsBySport(
    private val groups: List<Entry>,
    private val snapshot: UnifiedLibrary,
    private val source: String
) {
    suspend operator fun invoke(): Map<Sport?, List<Entry>> {
        val worker = currentCoroutineContext()
        // A group absent from the snapshot gives an empty list. The trailing lambda throws
        // CancellationException once this coroutine is cancelled.
        return SportsAgenda.channels(groups, { id ->
            snapshot.group(id)?.members.orEmpty().filter { it.item.sourceId == source }
        }) { worker.ensureActive() }
    }
}
