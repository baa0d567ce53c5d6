package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.MediaKind

// Content of the category list: a title row followed by one row per category name.
private fun LazyListScope.categoryListContent(
    rows: List<String>,
    vm: DemoViewModel,
    kind: MediaKind,
    favorites: Int,
    current: BrowseState,
    labels: Map<String, String>,
) {
    item {
        Txt(vm.tr("Categorías", "Categories"), 15, weight = true)
    }
    // Category names double as item keys, so they must be unique; Compose throws on duplicate keys
    // in one list.
    items(rows, key = { it }) { row ->
        CategoryRow(row, vm, kind, favorites, current, labels)
    }
}

@Composable
fun CatalogToolbar(vm: DemoViewModel, kind: MediaKind) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        SourceFilterAction(vm)
        if (kind == MediaKind.CHANNEL) {
            Action(vm, "live-category-order", vm.tr("Orden", "Order") + ": " + if (vm.channelCategoryOrder == "Default") vm.tr("Predeterminado", "Default") else vm.channelCategoryOrder, subtitle = vm.tr("Categorías", "Categories")) {
                // The stored order stays the untranslated "Default" or arrow label; only the
                // displayed text is translated.
                vm.choicePicker = ChoiceRequest("live-category-order", vm.tr("Orden de categorías", "Category order"), listOf("Default", "A\u2013Z", "Z\u2013A"), vm.channelCategoryOrder, { if (it=="Default") vm.tr("Predeterminado","Default") else it }, { vm.channelCategoryOrder = it }, vm.page)
            }
        }
        // The weighted spacer takes the leftover width, pushing the sort action to the trailing
        // edge.
        Spacer(Modifier.weight(1f))
        if (!vm.profile.child) {
            // getValue throws if browse has no entry for this kind.
            Action(vm, "sort", (if (kind == MediaKind.CHANNEL) vm.tr("Canales", "Channels") else vm.tr("Orden", "Sort")) + ": " + if (vm.browse.getValue(kind).sort == "Default") vm.tr("Predeterminado", "Default") else vm.browse.getValue(kind).sort) { vm.sortCatalog(kind) }
        }
    }
    Spacer(Modifier.height(12.dp))
}
