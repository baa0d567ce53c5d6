package com.brirotix.player

import android.view.KeyEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.CategoryOrder
import com.brirotix.player.domain.MediaKind

@Composable
fun SearchScreen(vm: DemoViewModel, favorites: Boolean = false) {
    val base = if (favorites) {
        // The favorites list is rebuilt only when the index or the state revision changes.
        remember(vm.index, vm.stateRevision) {
            vm.favorites()
        }
    } else {
        vm.searchBase
    }
    val rows = remember(base, vm.favoriteKind, vm.searchType, vm.searchGroup, favorites) {
        if (favorites) {
            if (vm.favoriteKind == null) {
                base
            } else {
                base.filter { it.item.kind == vm.favoriteKind }
            }
        } else {
            vm.searchResults()
        }
    }
    // Categories come from the unfiltered base for the chosen type, not from rows, so picking a
    // group does not shrink the category list.
    val typeRows = remember(base, vm.searchType) {
        base.filter { it.item.kind == vm.searchType }
    }
    val cats = remember(typeRows) {
        typeRows.flatMap {
            it.item.categories
        }
            .distinct()
            .sortedWith(CategoryOrder.comparator)
    }
    SourceFilterAction(vm)
    Spacer(Modifier.height(8.dp))
    // Search shows the unfiltered base size; favorites shows the filtered row count.
    Txt(
        vm.tr(if (favorites) "${count(rows.size)} favoritos" else "Total búsqueda: ${count(base.size)}", if (favorites) "${count(rows.size)} favorites" else "Search total: ${count(base.size)}"),
        15,
        muted
    )
    Spacer(Modifier.height(10.dp))
    if (vm.searching && !favorites) {
        CircularProgressIndicator(color = accent)
    } else {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(15.dp)
        ) {
            LazyColumn(
                modifier = Modifier
                    .width(195.dp)
                    .onPreviewKeyEvent {
                        // D-pad right moves focus into the result list
                        if (it.nativeKeyEvent.action == KeyEvent.ACTION_DOWN && it.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            vm.focusFirstSearch(favorites)
                            // Returning true consumes the key so it does not also move focus
                            // inside this column.
                            true
                        } else {
                            false
                        }
                    },
                verticalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                searchScreenList(favorites, vm, cats, base, typeRows, this)
            }
            if (rows.isEmpty()) {
                Txt(if (!favorites && vm.searchQuery.isBlank()) vm.tr("Confirma una búsqueda para ver resultados.", "Submit a search to see results.") else vm.tr("No hay coincidencias.", "No matching items."), 21, muted, modifier = Modifier.weight(1f).padding(20.dp))
            } else {
                // A new query or filter starts with a fresh scroll position
                val state = key(vm.searchQuery, vm.searchType, vm.searchGroup, vm.favoriteKind) {
                    // rows is non-empty here, so the range 0..lastIndex is valid; the clamp keeps
                    // a saved index from an earlier, longer list inside bounds.
                    rememberLazyListState(initialFirstVisibleItemIndex = vm.searchIndex.coerceIn(0, rows.lastIndex))
                }
                LazyColumn(
                    modifier = Modifier.width(330.dp),
                    state = state,
                    verticalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    // Item ids serve as list keys, so they must be unique within rows.
                    items(rows.size, key = { rows[it].item.id }) {
                        searchResultItem(vm, rows, it, rows[it])
                    }
                }
                // Runs again each time focusNonce changes, and scrolls only when this page last
                // had focus on a result row.
                LaunchedEffect(vm.focusNonce) {
                    if (vm.lastFocus[vm.page]?.startsWith("result-") == true) {
                        state.scrollToItem(vm.searchIndex.coerceIn(0, rows.lastIndex))
                    }
                }
                // The selection is kept only while it is still in the filtered rows; otherwise the
                // first row is shown, which exists because rows is non-empty.
                val entry = vm.selected?.takeIf { selected -> rows.any { it.item.id == selected.item.id } } ?: rows.first()
                val modifier = Modifier.weight(1f).returnToSelected(vm, entry.item.kind)
                // SERIES is checked first; every other non-channel kind uses movie details.
                when {
                    entry.item.kind == MediaKind.SERIES -> SeriesDetails(vm, entry, modifier)
                    entry.item.kind != MediaKind.CHANNEL -> MovieDetails(vm, entry, modifier)
                    else -> LiveDetails(vm, entry, modifier)
                }
            }
        }
    }
}
