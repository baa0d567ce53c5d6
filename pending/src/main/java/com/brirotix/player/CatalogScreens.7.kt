package com.brirotix.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.Entry

// Lays out a series' poster, title, description, seasons and episodes for the given entry.
@Composable
internal fun SeriesDetails(vm: DemoViewModel, entry: Entry, modifier: Modifier = Modifier) {
    val resolved = vm.resolved(entry)
    // The scroll position is reset whenever the title or the details return revision changes.
    val detailScroll = key(entry.item.id, vm.detailsReturnRevision) { rememberScrollState() }
    // Keyed on the id, so ensureDetails runs once per title rather than on every recomposition.
    LaunchedEffect(entry.item.id) { vm.ensureDetails(entry) }
    Column(
        modifier.fillMaxHeight().verticalScroll(detailScroll),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().background(panel, RoundedCornerShape(12.dp)).padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Poster(vm.posterEntry(entry), Modifier.width(75.dp).height(112.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Txt(resolved.item.title, 22, bold = true)
                // Whitespace-only descriptions count as missing and get the loading or unavailable
                // text.
                val description = resolved.description.ifBlank {
                    if (vm.detailLoading(resolved)) vm.tr("Cargando ficha…", "Loading details…")
                    else vm.tr("Sin descripción disponible.", "No description available.")
                }
                Txt(description, 14, muted, maxLines = 3)
                ProgressSummary(vm, resolved)
            }
        }
        PlaybackStartActions(vm, entry)
        TitleActions(vm, entry)
        ProviderChoices(vm, entry)
        // With no episodes loaded yet, the season list is empty.
        val seasons = resolved.episodes.map { it.season }.distinct().sorted()
        // The fixed height bounds both lists. A LazyColumn inside the vertically scrolling Column
        // would otherwise get an unbounded height and fail to measure.
        Row(
            Modifier.fillMaxWidth().height(240.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.Top,
        ) {
            LazyColumn(Modifier.width(155.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                items(seasons) { season -> seasonItem(season, vm, resolved) }
            }
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // If vm.season matches no episode's season, this list is empty and the placeholder
                // below shows.
                val visibleEpisodes = resolved.episodes.filter { it.season == vm.season }
                if (visibleEpisodes.isEmpty()) item {
                    Txt(
                        if (vm.detailLoading(resolved)) vm.tr("Cargando episodios…", "Loading episodes…")
                        else vm.tr("No hay episodios disponibles.", "No episodes available."),
                        16,
                        muted,
                    )
                    // The error only appears when the season has no episodes to show.
                    vm.detailError(resolved)?.let { Txt(it, 14, muted, maxLines = 3) }
                }
                // Episode ids must be unique within the season, since LazyColumn rejects duplicate
                // keys. Keying by id keeps each row's state with its episode when the list
                // changes.
                items(visibleEpisodes, key = { it.id }) { episode ->
                    episodeItem(episode, vm, resolved)
                }
            }
        }
    }
}
