package com.brirotix.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.brirotix.player.domain.CatalogSearch
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.GuideWindow
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.UnifiedLibrary

import java.time.Instant

/**
 * Channels of [sourceId] that have programme rows alive in the current
 * [start, end) window, ordered by [sort].
 *
 * A programme without a stop time is treated as lasting 30 minutes.
 */
internal fun guideEntries(
    snapshot: UnifiedLibrary,
    sourceId: String,
    vm: DemoViewModel,
    now: MutableState<Instant>,
    start: MutableLongState,
    end: Long,
    sort: String,
    saved: Set<String>,
): List<Entry> =
    snapshot.index.kinds.getValue(MediaKind.CHANNEL)
        .filter { entry ->
            snapshot.group(entry)?.members?.any { it.item.sourceId == sourceId } == true &&
                vm.repo.remote.cache.programmes(entry.real(snapshot, sourceId)).any { programme ->
                    val at = now.value
                    // A missing stop time becomes start plus 1800 seconds, so a programme starting
                    // at 20:00 with no stop counts as running until 20:30.
                    val stop = programme.stop ?: programme.start.plusSeconds(1800L)
                    // Overlap test against the half-open window. With the window [1000, 2000), a
                    // programme starting at 1990 is kept, while one stopping exactly at 1000 is
                    // dropped.
                    GuideWindow.alive(programme, at) &&
                        programme.start.epochSecond < end && stop.epochSecond > start.value
                }
        }
        .let { channels ->
            when (sort) {
                "A–Z" -> channels.sortedBy { CatalogSearch.normalize(it.item.title) }
                "Z–A" -> channels.sortedByDescending { CatalogSearch.normalize(it.item.title) }
                "Favorites" -> channels.sortedBy { it.item.id !in saved } // stable: saved items lead
                "EPG" -> channels.sortedBy { vm.repo.remote.cache.programmes(it.real(snapshot, sourceId)).isEmpty() }
                else -> channels
            }
        }

/** The member of this channel's group that comes from [sourceId]; its programmes are the ones saved. */
private fun Entry.real(snapshot: UnifiedLibrary, sourceId: String): Entry =
    snapshot.group(this)?.members?.firstOrNull { it.item.sourceId == sourceId } ?: this
