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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.Entry
import kotlin.collections.listOfNotNull

@Composable
fun MovieDetails(
    vm: DemoViewModel,
    entry: Entry,
    modifier: Modifier = Modifier
) {
    val resolved = vm.resolved(entry)
    // Both requesters are keyed on the item id, so a new entry gets fresh requesters.
    val playFocus = remember(entry.item.id) { FocusRequester() }
    val sourceFocus = remember(entry.item.id) { FocusRequester() }
    // With a single provider there is nothing to choose, so the chooser and the focus links
    // between it and the play actions are left out.
    val hasProviders = vm.providers(entry).size > 1
    // Scroll position resets when the item or the details return revision changes
    val scroll = key(entry.item.id, vm.detailsReturnRevision) { rememberScrollState() }

    // Keyed on the item id, so details are requested again only when the entry changes, not on
    // every recomposition.
    LaunchedEffect(entry.item.id) { vm.ensureDetails(entry) }

    Column(
        modifier.fillMaxHeight().background(panel, RoundedCornerShape(12.dp)).verticalScroll(scroll)
            .padding(17.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(15.dp)) {
            Poster(vm.posterEntry(entry), Modifier.width(115.dp).height(170.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Txt(resolved.item.title, 23, bold = true, maxLines = 3)
                // Missing year or category is dropped, e.g. "2019 · Drama" or just "Drama".
                Txt(
                    listOfNotNull(resolved.year?.toString(), resolved.item.categories.firstOrNull())
                        .joinToString(" · "), 15, muted
                )
                resolved.rating?.let { Txt("★ $it", 17, color = accent) }
                resolved.durationMs?.let { Txt(formatTime(it), 14, muted) }
            }
        }
        Txt(
            resolved.description.ifBlank {
                // A blank description means loading while details are pending; otherwise it falls
                // back to a fixed notice.
                if (vm.detailLoading(resolved)) vm.tr("Cargando ficha…", "Loading details…")
                else vm.tr("Sin descripción disponible.", "No description available.")
            }, 16, muted, maxLines = 5
        )
        TitleActions(vm, entry)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PlaybackStartActions(
                vm, entry,
                Modifier.focusProperties {
                    // sourceFocus is attached only when ProviderChoices is composed, so the
                    // right-hand link is set under the same hasProviders condition.
                    if (hasProviders) right = sourceFocus
                },
                playFocus
            )
            if (hasProviders) {
                ProviderChoices(
                    vm, entry, false,
                    Modifier.weight(1f).focusProperties { left = playFocus },
                    sourceFocus
                )
                Txt(
                    vm.tr("Disponibles: ", "Available: ") + vm.providers(entry).size, 12, muted,
                    maxLines = 1
                )
            }
        }
        CompactProgressSummary(vm, resolved)
        vm.detailError(resolved)?.let { Txt(it, 14, Color(0xFFFFB4AB), maxLines = 3) }
    }
}
