package com.brirotix.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Rows of the search/favorites side list: a total row, then either the media kinds
// or, once a search type is picked, its categories.
private fun searchScreenList(
    favorites: Boolean,
    vm: DemoViewModel,
    cats: List<String>,
    base: List<Entry>,
    typeRows: List<Any>,
    lazyColumn: LazyListScope,
) {
    lazyColumn.item {
        Action(
            vm = vm,
            focusKey = "search-total",
            text = if (favorites) vm.tr("Todos", "All") else vm.tr("Total búsqueda", "Search total"),
            modifier = Modifier.fillMaxWidth(),
            selected = if (favorites) vm.favoriteKind == null else vm.searchGroup == null,
            enabled = true,
            supportingText = count(base.size),
            onClick = remember(favorites, vm) {
                {
                    // In favorites, clearing the kind also drops the current selection. In search,
                    // a picked type is cleared first, which brings back the kind rows. Only with
                    // no type does this clear the group.
                    if (favorites) {
                        vm.favoriteKind = null
                        vm.selected = null
                    } else if (vm.searchType != null) {
                        vm.selectSearchType(null)
                    } else {
                        vm.selectSearchGroup(null)
                    }
                }
            },
        )
    }
    // This block and the kind rows below have opposite conditions, so exactly one of the two row
    // sets is shown.
    if (!favorites && vm.searchType != null) {
        lazyColumn.item {
            // A null group and "All" both count as the all-categories choice.
            Action(
                vm = vm,
                focusKey = "search-cat-all",
                text = vm.tr("Todas las categorías", "All categories"),
                modifier = Modifier.fillMaxWidth(),
                selected = vm.searchGroup == null || vm.searchGroup == "All",
                enabled = true,
                supportingText = count(base.count { it.item.kind == vm.searchType }),
                onClick = remember(vm) {
                    { vm.selectSearchGroup("All") }
                },
            )
        }
        // Keys are the category names themselves, so cats must not repeat a name; Compose rejects
        // duplicate keys in one lazy list. A category with no matching MediaKind in typeRows falls
        // back to BrirotixBlue.
        lazyColumn.items(
            cats,
            key = { it }) { cat ->
            Action(
                vm,
                "search-cat-$cat",
                vm.categoryLabel(cat, vm.searchType ?: MediaKind.MOVIE),
                Modifier.fillMaxWidth(),
                vm.searchGroup == cat,
                supportingText = count(typeRows.count { it is Entry && cat in it.item.categories }),
                containerColor = typeRows.firstOrNull { it is MediaKind && vm.label(it) == cat }
                    ?.let { vm.categoryColor(it as MediaKind) } ?: BrirotixBlue,
                onClick = remember(cat, vm) {
                    { vm.selectSearchGroup(cat) }
                },
            )
        }
    }
    if (favorites || vm.searchType == null) {
        lazyColumn.items(
            MediaKind.entries) { t ->
            val count = base.count { it.item.kind == t }
            Action(
                vm,
                "search-${t.name.lowercase()}",
                vm.label(t),
                Modifier.fillMaxWidth(),
                if (favorites) vm.favoriteKind == t else vm.searchType == t,
                supportingText = count(count),
                containerColor = vm.categoryColor(t),
                onClick = remember(vm, t, count, favorites) {
                    { if (favorites) vm.selectFavoriteKind(t) else vm.selectSearchType(t) }
                },
            )
        }
    }
}

/**
 * Renders in the device's default time zone, so the same millis can show a different day or hour
 * on another device.
 */
fun updatedAt(ms: Long): String =
    DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(ms))

@Composable
fun GuideScreen(vm: DemoViewModel) {
    InteractiveGuide(vm)
}
