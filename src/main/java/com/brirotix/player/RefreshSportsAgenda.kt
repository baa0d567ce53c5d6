/*
 * Builds the sports agenda for one source by pairing each of that source's channels in the given
 * groups with its cached programmes, all checked against one library snapshot.
 */
package com.brirotix.player

import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.SportEvent
import com.brirotix.player.domain.SportsAgenda
import com.brirotix.player.domain.UnifiedLibrary
import java.time.Instant
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class RefreshSportsAgenda(
    private val groups: List<Entry>,
    private val snapshot: UnifiedLibrary,
    private val source: String,
    private val features: AppFeatures
) {
    suspend operator fun invoke(): List<SportEvent> {
        val worker = currentCoroutineContext()
        // The pipeline is a lazy sequence. A group missing from the snapshot adds nothing, only
        // members whose item sourceId equals source are kept, and each kept member becomes (entry,
        // programme) pairs.
        val contexts = groups.asSequence()
            .flatMap {
                snapshot.group(it)?.members.orEmpty().asSequence()
                    .filter { signal -> signal.item.sourceId == source }
            }
            .flatMap { entry ->
                features.vm.repo.remote.cache
                    .programmes(entry)
                    .asSequence()
                    .map { entry to it }
            }
            .asIterable()
        // The callback uses the context captured above, so the build throws CancellationException
        // once this coroutine is cancelled.
        return SportsAgenda.build(contexts, Instant.now()) { worker.ensureActive() }
    }
}
