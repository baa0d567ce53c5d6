package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.MediaKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers for the home screen: moving focus to the home preview once it can take it,
// starting playback of the first recent entry, and drawing a kind tile with its label,
// count and glyph.

fun focusHomePreview(vm: DemoViewModel, focusScope: CoroutineScope, previewFocus: FocusRequester) {
    val kind = vm.homeKind ?: return
    if (vm.recent(kind).isEmpty()) return
    // runCatching keeps a throwing focus request from propagating.
    val attempt = runCatching { previewFocus.requestFocus() }
    if (attempt.isFailure) {
        // The preview may not be attached yet; retry after the next frame.
        focusScope.launch {
            withFrameNanos { }
            val currentKind = vm.homeKind
            // The state is checked again because the page, the home kind or the recent list may
            // have changed while waiting for the frame.
            if (vm.page == Page.HOME && currentKind == kind && vm.recent(kind).isNotEmpty()) {
                // This is the only retry; a second failure is dropped.
                runCatching { previewFocus.requestFocus() }
            }
        }
    }
}

/**
 * Does nothing when there is no home kind or no recent entry.
 */
private fun DemoViewModel.playHomePreview() {
    val kind = homeKind ?: return
    recent(kind).firstOrNull()?.let { playRecent(it) }
}

@Composable
fun BoxScope.HomeKindTile(kind: MediaKind, vm: DemoViewModel) {
    Row(Modifier.fillMaxSize().padding(17.dp), Arrangement.Start, Alignment.CenterVertically) {
        Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
            Txt(vm.label(kind), 24, bold = true)
            // A dash stands in for the count while the library is loading or the model is busy.
            Txt(if (vm.libraryLoading || vm.busy) "—" else count(vm.importedTotal(kind)), 17, accent, maxLines = 1)
        }
        // Kinds other than CHANNEL and MOVIE all use the series glyph.
        Symbol(
            when (kind) { MediaKind.CHANNEL -> Glyph.TV; MediaKind.MOVIE -> Glyph.MOVIE; else -> Glyph.SERIES },
            vm.label(kind),
            Modifier.size(48.dp),
            accent,
        )
    }
}
