package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.MediaKind

// Écran de catalogue : barre d'outils, liste des catégories, lignes de la catégorie
// choisie et panneau de détails.
@Composable
fun CatalogScreen(vm: DemoViewModel, kind: MediaKind){
    val focusLinks = remember{CatalogFocusLinks()}
    val rows = vm.filtered(kind)
    CatalogToolbar(vm, kind)
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(17.dp), verticalAlignment = Alignment.Top) {
        CategoryList(vm, kind, Modifier.width(if (kind == MediaKind.CHANNEL) 220.dp else 235.dp))
        if (rows.isEmpty()) Column(Modifier.weight(1f).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Txt(vm.tr("No hay contenido en esta categoría.", "No content in this category."), 22, bold = true)
            Txt(vm.tr(when { vm.libraryLoading -> "Leyendo el contenido guardado en este dispositivo…"; else -> "No hay títulos permitidos en esta categoría." }, when { vm.libraryLoading -> "Reading content saved on this device…"; else -> "No allowed titles in this category." }), 16, muted)
        }
        else {
            // La catégorie ou le tri a changé : l'état de la liste repart de zéro.
            // La télécommande ne conserve pas d'index de file devenu périmé.
            val b = vm.browse.getValue(kind)
            // The initial index is read only when this state is created, which happens on first
            // show and on each change of kind, category or sort.
            val listState = key(kind, b.category, b.sort) {
                // La liste a pu se retrier : il faut suivre le titre au lieu de
                // garder un numéro de ligne qui ne veut plus rien dire.
                val selectedRow = rows.getOrNull(b.index)?.item?.id
                // Reuse the stored index only while it still points at the selected title.
                // Otherwise search by id, and fall back to 0 if the title is gone. The clamp
                // covers a stale index past the end; rows is non-empty here, so lastIndex is at
                // least 0. Example: selected title moved from row 5 to row 2 after a resort, so
                // the list starts at 2.
                val startIndex = (if (selectedRow == b.selected) b.index else rows.indexOfFirst { it.item.id == b.selected }.coerceAtLeast(0)).coerceIn(0, rows.lastIndex)
                rememberLazyListState(initialFirstVisibleItemIndex = startIndex)
            }
            if (kind == MediaKind.CHANNEL) LiveChannelList(vm, rows, listState, Modifier.width(420.dp), focusLinks)
            else LazyColumn(Modifier.width(if (kind == MediaKind.SERIES) 245.dp else 290.dp).catalogListNavigation(vm, kind, rows), listState, verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // Keying by id keeps item state attached to its title across reorders, so ids in
                // rows must be unique.
                itemsIndexed(rows, key = { _, e -> e.item.id }) { relativeIndex, e ->
                    CatalogEntryItem(rows, vm, focusLinks, relativeIndex, e)
                }
            }
            // Quand le focus revient sur l'écran : viser la ligne qu'on avait au lieu de la
            // premiere, et la rappeler a l'ecran. Ne reagit que quand ce focus
            // appartient a une ligne du catalogue.
            LaunchedEffect(vm.focusNonce, rows) {
                // Runs again whenever focusNonce or rows changes.
                val token = vm.lastFocus[vm.page]
                if (token?.startsWith("entry-") != true) return@LaunchedEffect
                val b2 = vm.browse.getValue(kind)
                // La ligne choisie vient peut-etre de changer : on suit le titre,
                // pas son ancien numero.
                val current = rows.getOrNull(b2.index)?.item?.id
                val realIndex = if (current == b2.selected) b2.index else rows.indexOfFirst { it.item.id == b2.selected }.coerceAtLeast(0)
                // Write back only on a real change, to avoid a needless state update.
                if (realIndex != b2.index) vm.browse[kind] = b2.copy(index = realIndex)
                // Scroll only when the row is off screen, so a visible selection does not jump.
                if (listState.layoutInfo.visibleItemsInfo.none { it.index == realIndex }) listState.scrollToItem(realIndex)
            }
            vm.current(kind, rows)?.let { selected ->
                if (kind == MediaKind.CHANNEL) CompactLiveDetails(vm, selected, Modifier.weight(1f).returnToSelected(vm, kind, focusLinks), focusLinks.preview)
                else if (kind == MediaKind.SERIES) SeriesDetails(vm, selected, Modifier.weight(1f).returnToSelected(vm, kind, focusLinks))
                else MovieDetails(vm, selected, Modifier.weight(1f).returnToSelected(vm, kind, focusLinks))
            }
        }
    }
}
