/*
 * Handles remote D-pad and back keys for the catalog, detail and player screens. Focus is moved
 * mostly by writing a string key such as "entry-<id>" into vm.lastFocus for the current page and
 * bumping vm.focusNonce, and only the live preview is focused directly through its FocusRequester.
 * catalogListNavigation moves through list rows, focusSelectedCatalog puts focus back on the
 * selected row, returnToSelected sends Left from detail panes back to the list, and
 * handlePlayerBack closes player layers one back press at a time.
 */
package com.brirotix.player

import android.view.KeyEvent
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind

fun Modifier.catalogListNavigation(
    vm: DemoViewModel,
    kind: MediaKind,
    rows: List<Entry>,
    previewFocus: FocusRequester? = null,
): Modifier = this.onPreviewKeyEvent { event ->
    val key = event.nativeKeyEvent
    when {
        key.action == KeyEvent.ACTION_DOWN && key.keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> {
            // The target key combines the kind with its current browse category; getValue throws
            // if browse has no state for this kind.
            vm.lastFocus[vm.page] = "category-$kind-${vm.browse.getValue(kind).category}"
            vm.focusNonce++
            true
        }
        // Right is consumed on both key down and key up, but it acts only on key down.
        kind == MediaKind.CHANNEL && key.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> {
            if (key.action == KeyEvent.ACTION_DOWN) {
                if (previewFocus != null) previewFocus.requestFocus()
                else {
                    vm.lastFocus[vm.page] = "live-preview"
                    vm.focusNonce++
                }
            }
            true
        }
        kind == MediaKind.SERIES && key.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> {
            if (key.action == KeyEvent.ACTION_DOWN) {
                vm.lastFocus[vm.page] = "series-play"
                vm.focusNonce++
            }
            true
        }
        kind in listOf(MediaKind.CHANNEL, MediaKind.SERIES) && key.keyCode in listOf(
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_DOWN,
        ) -> {
            // Move the selection to the neighbouring entry; the key is left unhandled at the list edges.
            val currentId = vm.lastFocus[vm.page]
                ?.takeIf { it.startsWith("entry-") }
                ?.removePrefix("entry-")
            // If the stored focus key does not start with "entry-", currentId is null, current is
            // -1 and the key is passed on.
            val current = rows.indexOfFirst { it.item.id == currentId }
            val target = current + if (key.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) 1 else -1
            // Example: current 0 with Up gives target -1, so false is returned for both down and
            // up.
            if (current >= 0 && target >= 0 && target < rows.size) {
                if (key.action == KeyEvent.ACTION_DOWN) {
                    vm.pick(rows[target], target)
                    vm.lastFocus[vm.page] = "entry-${rows[target].item.id}"
                    vm.focusNonce++
                }
                true
            } else false
        }
        else -> false
    }
}

fun DemoViewModel.focusSelectedCatalog(kind: MediaKind) {
    if (page in listOf(Page.SEARCH, Page.FAVORITES)) {
        // A null favoriteKind keeps every favorite.
        val rows = if (page == Page.FAVORITES) favorites().filter { favoriteKind == null || it.item.kind == favoriteKind } else searchResults()
        // The selection is kept only if it is still among the rows, otherwise the first row is
        // used; with no rows, focus is left unchanged.
        val item = (selected?.takeIf { s -> rows.any { it.item.id == s.item.id } } ?: rows.firstOrNull())
            ?: return
        searchIndex = rows.indexOfFirst { it.item.id == item.item.id }.coerceAtLeast(0)
        lastFocus[page] = "result-${item.item.id}"
        focusNonce++
        return
    }
    val rows = filtered(kind)
    val item = selected?.takeIf { s -> rows.any { it.item.id == s.item.id } } ?: current(kind, rows)
    ?: return
    // Only the index field of this kind's browse state is replaced.
    browse[kind] = browse.getValue(kind).copy(index = rows.indexOfFirst { it.item.id == item.item.id }.coerceAtLeast(0))
    lastFocus[page] = "entry-${item.item.id}"
    focusNonce++
}

internal fun Modifier.returnToSelected(vm: DemoViewModel, kind: MediaKind, links: CatalogFocusLinks? = null): Modifier =
    this.onPreviewKeyEvent { event ->
        val key = event.nativeKeyEvent
        when {
            key.action == KeyEvent.ACTION_DOWN && key.keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Returning false leaves Left to other handlers while focus is on a series
                // provider.
                if (kind == MediaKind.MOVIE && vm.lastFocus[vm.page]?.startsWith("series-provider-") == true) return@onPreviewKeyEvent false
                val leftFromEpisodes = kind == MediaKind.SERIES &&
                    vm.lastFocus[vm.page]?.startsWith("episode-") == true
                // Left from an episode goes to the current season instead of the list.
                if (leftFromEpisodes) {
                    vm.lastFocus[vm.page] = "season-${vm.season}"
                    vm.focusNonce++
                } else if (links != null) {
                    links.back(vm, kind)
                } else {
                    vm.focusSelectedCatalog(kind)
                }
                true
            }
            else -> false
        }
    }

fun DemoViewModel.handlePlayerBack(): Boolean {
    // Returns false while another page or any dialog, picker or notice is open, so the caller
    // handles back.
    if (page != Page.PLAYER || edit != null || confirmation != null || notice != null || choicePicker != null) return false
    // Only the first matching layer closes. Example: with a panel open and controls shown, the
    // first press closes the panel, the second hides the controls, and the third calls back().
    when {
        loadingPlayback || playbackError != null -> exitPlayback()
        pictures.active -> pictures.cancel()
        playerPanel != null -> closePanel()
        controls -> {
            controls = false
            focusNonce++
        }
        else -> back()
    }
    return true
}

/**
 * Controls and panel are cleared before back() so they do not stay set after leaving the player.
 */
fun DemoViewModel.exitPlayback() {
    controls = false
    playerPanel = null
    back()
}
