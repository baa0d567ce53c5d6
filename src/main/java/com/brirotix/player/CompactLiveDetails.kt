/*
 * Shows a live channel's detail pane: a preview box on top, a guide card with the programme on now
 * and the next one, and a row of actions at the bottom. The view model picks the entry to show and
 * the entry its guide is read from, and the saved guide loads whenever that channel changes. A
 * clock in local state is reset every 15 seconds, so the current programme, its progress bar and
 * the next line are worked out again from the programme list, which is cached per entry and source
 * revision.
 */
package com.brirotix.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.ProfileRules
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * The focused entry is not shown directly: it is first passed through liveDetailsEntry.
 * previewFocus is handed to the preview box so that callers can move focus onto it.
 */
@Composable
fun CompactLiveDetails(
    vm: DemoViewModel,
    focused: Entry,
    modifier: Modifier = Modifier,
    previewFocus: FocusRequester? = null,
) {
    val selected = vm.liveDetailsEntry(focused)
    // The actions below use selected, while guide lookups use entry, which is derived from it.
    val entry = vm.programmeEntry(selected)
    // Keyed on source and item id, so the saved guide reloads only when the channel itself
    // changes, not on every recomposition.
    LaunchedEffect(entry.item.sourceId, entry.item.id) { vm.loadSavedGuides(entry) }
    var nowState by remember { mutableStateOf(Instant.now()) }
    // Refresh the clock periodically so the current programme and its progress stay up to date.
    LaunchedEffect(Unit) {
        while (true) {
            // With this interval, the programme and progress shown can trail a change by up to 15
            // seconds.
            delay(15_000)
            nowState = Instant.now()
        }
    }
    val programmeRevision = vm.sourceRevision
    // sourceRevision is a remember key, so a new revision fetches the list again; without it the
    // cached list would stay as it was before the guide loaded.
    val programmes = remember(entry, programmeRevision) { vm.repo.programmes(entry) }
    // If several programmes are active at once, the one listed last wins; for example, with
    // 20:00–21:00 and 20:30–21:30 in that order, 20:45 picks the second.
    val current = programmes.lastOrNull { it.active(nowState) }
    // Takes the first programme in list order whose start is strictly after now, so a programme
    // starting exactly now is not shown as next.
    val upcoming = programmes.firstOrNull { it.start > nowState }
    BoxWithConstraints(modifier.fillMaxHeight()) {
        // Below 440dp the description is cut to one line so the card still fits.
        val compactHeight = maxHeight < 440.dp
        // Preview height is 53% of the space, held between 160dp and 260dp: 400dp gives 212dp,
        // 600dp gives 318dp clamped to 260dp, and 250dp gives 132.5dp raised to 160dp.
        val previewHeight = (maxHeight * 0.53f).coerceIn(160.dp, 260.dp)
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TvBox(
                vm,
                "live-preview",
                Modifier.fillMaxWidth().height(previewHeight),
                focusRequester = previewFocus,
                onClick = { vm.openLivePreview(selected) },
            ) {
                // Video is drawn only for a live session that is not a preview; otherwise the box
                // shows the poster and a prompt to press OK.
                if (vm.session?.live == true && !vm.session!!.preview) {
                    VideoSurface(vm, Modifier.fillMaxSize())
                    PlaybackStatus(vm, Modifier.align(Alignment.Center))
                } else {
                    Column(
                        Modifier.align(Alignment.Center),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Poster(selected, Modifier.size(65.dp))
                        Txt(vm.tr("Pulsa OK para reproducir", "Press OK to play"), 16, color = muted)
                    }
                }
            }
            // weight(1f) lets the card take all the height left between the preview and the 44dp
            // action row.
            Column(
                Modifier.fillMaxWidth().weight(1f)
                    .testTag("live-programme-card").background(panel, RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                if (current != null) {
                    // Heading reads, for example, "NOW  20:00 – 21:00"; when stop is null only the
                    // start time appears.
                    Txt(
                        vm.tr("AHORA", "NOW") + "  " + localTime(current.start) +
                            (current.stop?.let { " – ${localTime(it)}" }.orEmpty()),
                        14,
                        color = accent,
                        bold = true,
                        maxLines = 1,
                    )
                    Txt(current.title, 19, bold = true, maxLines = 1)
                    if (current.description.isNotBlank()) {
                        Txt(
                            current.description,
                            14,
                            color = muted,
                            maxLines = if (compactHeight) 1 else 2,
                        )
                    }
                    // Pushes the progress bar to the bottom of the card.
                    Spacer(Modifier.weight(1f))
                    // Progress is read through a lambda from nowState, so it moves each time the
                    // clock ticks.
                    LinearProgressIndicator(
                        { current.fraction(nowState) },
                        Modifier.fillMaxWidth().height(4.dp),
                        color = accent,
                        trackColor = active,
                    )
                } else {
                    // While the guide is loading, the channel title is hidden and the message
                    // below says so instead.
                    if (!vm.guideLoading) {
                        Txt(
                            selected.item.title,
                            20,
                            bold = true,
                            maxLines = Int.MAX_VALUE,
                            modifier = Modifier.testTag("live-no-guide-channel"),
                        )
                    }
                    Txt(
                        vm.tr(
                            if (vm.guideLoading) "Cargando guía guardada…" else "Sin información de guía",
                            if (vm.guideLoading) "Loading saved guide…" else "No guide information",
                        ),
                        16,
                        color = muted,
                        maxLines = 2,
                    )
                    Spacer(Modifier.weight(1f))
                }
                // The next line appears whether or not a programme is airing now.
                if (upcoming != null) Txt(
                    vm.tr("Después", "Next") + " ${localTime(upcoming.start)} · ${upcoming.title}",
                    14,
                    color = muted,
                    maxLines = 1,
                )
            }
            Row(
                Modifier.fillMaxWidth().height(44.dp),
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PlayAction(vm, "live-play", { vm.playEntry(selected) })
                FavoriteAction(vm, selected)
                val providers = vm.providers(selected)
                // The source button appears only when more than one provider offers this channel.
                if (providers.size > 1) {
                    // Picker values are item keys. display maps a key back to its provider's
                    // source name, or empty if none match, and apply selects the matching
                    // provider. The inner current here shadows the airing programme, and
                    // selectionFocus returns focus to the preview.
                    Action(
                        vm,
                        "live-source",
                        vm.tr("Fuente", "Source") + " ▾",
                        Modifier.weight(1f),
                        onClick = {
                            val title = vm.tr("Selecciona una lista", "Select a source")
                            val options = providers.map { ProfileRules.itemKey(it) }
                            val current = ProfileRules.itemKey(selected)
                            vm.choicePicker = ChoiceRequest(
                                id = "live-source",
                                title = title,
                                values = options,
                                current = current,
                                display = { key ->
                                    providers.firstOrNull { ProfileRules.itemKey(it) == key }
                                        ?.let { vm.sourceName(it) }
                                        .orEmpty()
                                },
                                apply = { key ->
                                    providers.firstOrNull { ProfileRules.itemKey(it) == key }
                                        ?.let { vm.selectProvider(selected, it, true) }
                                },
                                page = vm.page,
                                selectionFocus = "live-preview",
                            )
                        },
                    )
                }
            }
        }
    }
}
