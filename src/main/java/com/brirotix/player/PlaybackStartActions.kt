/*
 * Shows one button that either resumes or starts an entry, labelled Continue when saved progress
 * exists and Play otherwise. For series, the view model's chosen episode drives both the label and
 * what the click starts. Without a chosen episode, the entry itself is played.
 */
package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind

@Composable
fun PlaybackStartActions(
    vm: DemoViewModel,
    entry: Entry,
    modifier: Modifier = Modifier,
    focus: FocusRequester? = null,
) {
    val detailed = vm.resolved(entry)
    val selectedEpisode = if (detailed.item.kind == MediaKind.SERIES) {
        detailed.episodes.firstOrNull { it.id == vm.episodeChoice }
    } else {
        null
    }
    val saved = if (detailed.item.kind == MediaKind.SERIES) {
        // With no episode chosen, a series counts as saved when its id is among the recents of its
        // source. Otherwise an episode counts only with a position above zero and not completed.
        if (selectedEpisode == null) detailed.item.id in vm.repo.recents(detailed.item.sourceId)
        else vm.episodeProgress(detailed, selectedEpisode)?.let { it.positionMs > 0 && !it.completed } == true
    } else {
        vm.progress(detailed)?.let { it.positionMs > 0 && !it.completed } == true
    }
    // Series share one fixed tag, while other kinds include the item id, e.g. "play-42".
    val testTag = if (detailed.item.kind == MediaKind.SERIES) "series-play" else "play-${detailed.item.id}"
    val label = vm.tr(if (saved) "Continuar" else "Reproducir", if (saved) "Continue" else "Play")
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The caller's modifier and focus requester go to the button, not to the surrounding
            // Column.
            Action(vm, testTag, label, modifier, focusRequester = focus) {
                if (selectedEpisode != null) vm.start(detailed, selectedEpisode)
                else vm.playEntry(detailed)
            }
        }
    }
}
