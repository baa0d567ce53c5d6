/*
 * Draws the catalog's list entries, the Live TV channel list, the season and episode items of the
 * series details and the posters of the filter grid. Each item renders through TvBox or Action and
 * reports focus, OK and long OK back to the view model, which owns the selection, the favourites
 * and playback. Focus links are wired per item: a selected catalog row publishes its
 * FocusRequester to focusLinks.row, and each filter poster registers its requester in the shared
 * posters map for the grid's routing.
 */
package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.Episode
import com.brirotix.player.domain.MediaKind

/**
 * One row of a catalog list: focus picks the title, OK opens it, holding OK toggles the
 * favourite. The selected row is the one focus returns to from the details (focusLinks.row).
 */
@Composable
internal fun CatalogEntryItem(rows: List<Entry>, vm: DemoViewModel, focusLinks: CatalogFocusLinks, relativeIndex: Int, e: Entry) {
    val requester = remember { FocusRequester() }
    // getValue throws when browse holds no state for this kind, so browse state must exist for
    // every kind listed.
    val selected = vm.browse.getValue(e.item.kind).selected == e.item.id
    // SideEffect runs after the composition is applied, so the link changes only when a
    // composition is committed; rows that are not selected leave it untouched.
    if (selected) SideEffect { focusLinks.row = requester }
    // Read only for the read itself: if stateRevision is snapshot state, this read makes the row
    // recompose whenever it changes.
    vm.stateRevision
    TvBox(
        vm, "entry-${e.item.id}", Modifier.fillMaxWidth().height(if (e.item.kind == MediaKind.CHANNEL) 52.dp else 72.dp), selected,
        focusRequester = requester,
        onFocused = { vm.pick(e, relativeIndex) },
        onLongClick = { vm.toggleFavorite(e) },
        onClick = playAction(e, vm),
    ) {
        Row(Modifier.padding(6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            if (e.item.kind == MediaKind.CHANNEL) {
                // A channel without a number shows its position instead, so index 4 shows 5.
                Txt(e.item.number?.toString() ?: "${relativeIndex + 1}", 13, muted, modifier = Modifier.width(34.dp), maxLines = 1)
                Poster(vm.posterEntry(e), Modifier.size(40.dp))
            } else {
                Poster(vm.posterEntry(e), Modifier.width(40.dp).height(60.dp))
            }
            Column(Modifier.weight(1f)) {
                Txt(e.item.title, 15, bold = selected, maxLines = if (e.item.kind == MediaKind.CHANNEL) 1 else 2)
                e.year?.let { Txt(it.toString(), 12, muted, maxLines = 1) }
            }
            if (vm.isFavorite(e)) Symbol(Glyph.HEART, vm.tr("Favorito", "Favorite"), Modifier.size(16.dp), accent)
        }
    }
}

/** The channel list of Live TV; ▶ goes to the preview. */
@Composable
internal fun LiveChannelList(vm: DemoViewModel, rows: List<Entry>, listState: LazyListState, modifier: Modifier, focusLinks: CatalogFocusLinks) {
    LazyColumn(
        modifier.catalogListNavigation(vm, MediaKind.CHANNEL, rows, focusLinks.preview),
        listState,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Items are keyed by id, so LazyColumn keeps each row's state with its entry when the list
        // changes; the ids must be unique within rows.
        itemsIndexed(rows, key = { _, e -> e.item.id }) { index, e -> CatalogEntryItem(rows, vm, focusLinks, index, e) }
    }
}

/** A season button of the series details. */
@Composable
fun seasonItem(season: Int, vm: DemoViewModel, resolved: Entry) {
    // Choosing a season clears episodeChoice, so no episode of the previous season stays
    // highlighted.
    Action(vm, "season-$season", vm.tr("Temporada", "Season") + " $season", Modifier.fillMaxWidth(), selected = vm.season == season) {
        vm.season = season
        vm.episodeChoice = null
    }
}

/** An episode row of the series details; OK plays it. */
@Composable
fun episodeItem(episode: Episode, vm: DemoViewModel, resolved: Entry) {
    // Focus moves episodeChoice, so the highlighted episode follows the cursor; OK starts the
    // resolved series at that episode.
    TvBox(
        vm, "episode-${episode.id}", Modifier.fillMaxWidth(), vm.episodeChoice == episode.id,
        onFocused = { vm.episodeChoice = episode.id },
        onClick = { vm.start(resolved, episode) },
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Txt("${episode.number}. " + episode.title, 15, maxLines = 2)
            episode.durationMs?.let { Txt(formatTime(it), 12, muted, maxLines = 1) }
        }
    }
}

/**
 * One poster of the filter grid: registered in posters for the grid's focus route (PosterEffect),
 * ▲ from the first row goes to the filter actions, OK opens, holding OK toggles the favourite.
 */
@Composable
internal fun FilterPosterItem(
    entries: List<Entry>,
    vm: DemoViewModel,
    posters: MutableMap<String, FocusRequester>,
    rowHeight: Dp,
    initials: Map<String, String>,
    cardHeight: Dp,
    index: Int,
    entry: Entry,
) {
    val posterFocus = remember { FocusRequester() }
    // Keyed on the entry id, so the registration is disposed and redone when this slot shows a
    // different entry.
    DisposableEffect(entry.item.id, effect = PosterEffect(posters, entry, posterFocus))
    // Collects the de-duplicated initials of every source offering the entry, so providers from
    // sources with initials A, B, A give A,B. When none of those sources has initials, only the
    // entry's own source is used.
    val providers = vm.providers(entry).mapNotNull { initials[it.item.sourceId] }.distinct()
        .ifEmpty { listOfNotNull(initials[entry.item.sourceId]) }.joinToString(",")
    TvBox(
        vm, "filter-entry-${entry.item.id}", Modifier.fillMaxWidth().height(rowHeight).onPreviewKeyEvent(FocusUpKeyHandler(index, vm)),
        vm.selected?.item?.id == entry.item.id,
        focusRequester = posterFocus,
        onFocused = { vm.selected = entry },
        onLongClick = { vm.toggleFavorite(entry) },
        onClick = playAction(entry, vm),
        content = FilterPosterContent(cardHeight, entry, providers, vm),
    )
}
