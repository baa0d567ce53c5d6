/*
 * Renders the screen where an admin sets which categories and titles a non-admin profile may see,
 * for one source and one media kind at a time. All data comes from DemoViewModel (the profile
 * being edited, the restriction index, the selected category, the query, source and kind), and
 * every change goes back through its methods. The left column picks the source and kind and shows
 * per-kind counts. The right column shows either the category list or the titles of one category,
 * both narrowed by the text query. FocusRequesters link the bulk buttons, the filter box and the
 * first category row for D-pad navigation.
 */
package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProfileRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun RestrictionsScreen(vm: DemoViewModel) {
    // Nothing is drawn unless the viewer is an admin, a profile is being edited and that profile
    // is not itself an admin.
    if (!vm.isAdmin) return
    val owner = vm.editingProfile ?: return
    if (owner.admin) return
    val index = vm.restrictionData
    val category = vm.restrictionCategory
    val query = vm.restrictionQuery
    // Only sources that the edited profile may use, as decided by ProfileRules.sourceAllowed, are
    // offered in the picker.
    val allSources = vm.repo.sources.filter { ProfileRules.sourceAllowed(it.id, owner) }
    // Starts unfiltered and is rebuilt when a new index arrives; the LaunchedEffect below then
    // replaces it with the filtered list.
    var categories by remember(index) {
        mutableStateOf(index?.categories ?: emptyList())
    }
    // Rebuilt when the index or the category changes; a null category is looked up as an empty
    // name.
    var titles by remember(index, category) {
        mutableStateOf(index?.titles(category.orEmpty()).orEmpty())
    }
    // Apply the text filter to categories and titles off the main thread
    LaunchedEffect(index, query, category) {
        // Filtering runs on Dispatchers.Default. A blank or whitespace-only query keeps every
        // entry. Otherwise it is trimmed and matched as a case-insensitive substring, so " news "
        // keeps "World News".
        withContext(Dispatchers.Default) {
            val trimmed = query.trim()
            categories = index?.categories?.filter { trimmed.isBlank() || it.contains(trimmed, true) } ?: emptyList()
            titles = index?.titles(category.orEmpty()).orEmpty().filter { trimmed.isBlank() || it.item.title.contains(trimmed, true) }
        }
    }
    val categoryListState = androidx.compose.foundation.lazy.rememberLazyListState()
    val titleListState = androidx.compose.foundation.lazy.rememberLazyListState()
    val filterFocus = remember { FocusRequester() }
    val markAllFocus = remember { FocusRequester() }
    val unmarkAllFocus = remember { FocusRequester() }
    // A new requester is made whenever the index or the query changes, because the first category
    // row can change with them.
    val firstCategoryFocus = remember(index, query) { FocusRequester() }
    // Both lists scroll back to the top when the view model bumps restrictionFocusReset or a new
    // index is loaded.
    LaunchedEffect(vm.restrictionFocusReset, index) {
        categoryListState.scrollToItem(0)
        titleListState.scrollToItem(0)
    }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
        Column(Modifier.width(235.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Txt(owner.name, 23, bold = true, maxLines = 1)
            // The subtitle names the selected source, or shows the "no sources" text when no
            // offered source matches. The picker opens only if there is at least one source, and
            // the chosen id is handed to loadRestrictionSource.
            Action(vm, "restriction-source", vm.tr("Lista", "Source"), Modifier.fillMaxWidth(), false, true, subtitle = "${allSources.firstOrNull { it.id == vm.restrictionSource }?.name ?: vm.tr("Sin listas", "No sources")} ▾") {
                if (allSources.isNotEmpty()) {
                    vm.choicePicker = ChoiceRequest("restriction-source", vm.tr("Selecciona una lista", "Select a source"), allSources.map { it.id }, vm.restrictionSource, { id -> allSources.firstOrNull { it.id == id }?.name.orEmpty() }, { vm.loadRestrictionSource(it) }, vm.page)
                }
            }
            // There is one button per MediaKind entry, and it is highlighted when it equals
            // restrictionKind. The subtitle shows the category count and the formatted title count
            // from restrictionTotals, or a dash while that kind has no totals yet.
            MediaKind.entries.forEach { kind ->
                Action(vm, "restriction-kind-$kind", vm.label(kind), Modifier.fillMaxWidth(), vm.restrictionKind == kind, false, subtitle = vm.restrictionTotals[kind]?.let { c -> "${vm.tr("Categorías", "Categories")}: ${c.categories} · ${vm.label(kind)}: ${count(c.titles)}" } ?: "—") { vm.restrictionKind(kind) }
            }
            // Each pair holds Spanish and English text, and vm.tr picks one of them.
            val countState = if (vm.restrictionCounting) "Actualizando cantidades…" to "Updating counts…" else "Cantidades permitidas en esta lista" to "Allowed counts in this source"
            Txt(vm.tr(countState.first, countState.second), 12, Muted, maxLines = 2)
            // The weighted spacer pushes the Back button to the bottom of the column.
            Spacer(Modifier.weight(1f))
            Action(vm, "restriction-back", vm.tr("Volver", "Back"), Modifier.fillMaxWidth()) { vm.back() }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Txt(if (vm.restrictionTitles) category.orEmpty() else vm.tr("Categorías", "Categories"), 22, bold = true, modifier = Modifier.weight(1f))
                if (vm.restrictionTitles) Action(vm, "restriction-title-back", vm.tr("Categorías", "Categories")) { vm.closeRestrictionTitles() }
                // The bulk buttons appear only in category mode, once loading has finished and the
                // index has at least one category.
                if (!vm.restrictionTitles && !vm.restrictionLoading) {
                    index?.takeIf { it.categories.isNotEmpty() }?.let {
                        // Down points at the first category only when the filtered list is
                        // non-empty, since otherwise no row holds firstCategoryFocus.
                        Action(vm, "restriction-mark-all", vm.tr("Marcar todas", "Check all"), Modifier.focusProperties { right = unmarkAllFocus; if (categories.isNotEmpty()) down = firstCategoryFocus }, false, false, null, 14, focusRequester = markAllFocus) { vm.selectAllRestrictionCategories(true) }
                        Action(vm, "restriction-unmark-all", vm.tr("Desmarcar todas", "Uncheck all"), Modifier.focusProperties { left = markAllFocus; right = filterFocus; if (categories.isNotEmpty()) down = firstCategoryFocus }, false, false, null, 14, focusRequester = unmarkAllFocus) { vm.selectAllRestrictionCategories(false) }
                    }
                }
                // Its left and down links are set only in category mode with a non-empty index,
                // which mirrors the bulk buttons. Clicking opens a text editor seeded with the
                // current query; the result is stored in restrictionQuery, which restarts the
                // filtering effect.
                TvBox(vm, "restriction-search", Modifier.width(105.dp).height(44.dp).focusProperties { if (!vm.restrictionTitles && !index?.categories.isNullOrEmpty()) { left = unmarkAllFocus; if (categories.isNotEmpty()) down = firstCategoryFocus } }, focusRequester = filterFocus, onClick = { vm.editText(vm.tr("Filtrar", "Filter"), query) { vm.restrictionQuery = it } }) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Txt(vm.tr("Filtrar", "Filter"), 16) }
                }
            }
            if (!vm.restrictionTitles) {
                Txt(vm.tr("Marcar/desmarcar todas aplica a esta lista y tipo de contenido.", "Check/uncheck all applies to this source and content type."), 12, Muted, maxLines = 1)
            }
            if (query.isNotBlank()) Txt(query, 14, Accent, maxLines = 1)
            if (owner.child) Txt(vm.tr("Selección automática: revisa el contenido antes de permitirlo", "Automatic selection: review the content before allowing it"), 14, Muted, maxLines = 2)
            // The loading indicator takes priority over both lists.
            if (vm.restrictionLoading) { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { CircularProgressIndicator(Modifier.size(24.dp), color = Accent); Txt(vm.tr("Cargando categorías y títulos…", "Loading categories and titles…"), 18, Accent) } }
            else if (vm.restrictionTitles) {
                val key = ProfileRules.groupKey(vm.restrictionSource, vm.restrictionKind)
                // The category counts as hidden if the profile has an access list for this source
                // and kind that lacks it, or if its category key is in blockedCategories. When
                // there is no access list at all, the first check is null == false, which is
                // false, so that alone does not hide it.
                val categoryBlocked = category != null && (owner.categoryAccess[key]?.contains(category) == false || ProfileRules.categoryKey(vm.restrictionSource, vm.restrictionKind, category) in owner.blockedCategories)
                if (categoryBlocked) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Txt(vm.tr("La categoría está oculta.", "This category is hidden."), 15, Muted)
                        // Passes the category name to toggleRestriction so the hidden category can
                        // be allowed from the titles view.
                        Action(vm, "restriction-enable-category", vm.tr("Permitir categoría", "Allow category")) { vm.toggleRestriction(category ?: "") }
                    }
                }
                LazyColumn(Modifier.weight(1f), state = titleListState, verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    // Rows are keyed by item id, and each row is told whether its category is
                    // hidden.
                    items(titles, key = { it.item.id }) { entry -> TitleRestrictionRow(entry, owner, vm, categoryBlocked) }
                    if (titles.isEmpty()) item { Txt(vm.tr("Sin contenido guardado para este filtro.", "No saved content for this filter."), 18, Muted) }
                }
            } else {
                LazyColumn(Modifier.weight(1f), state = categoryListState, verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    // Rows are keyed by category name. Only the first row receives
                    // firstCategoryFocus, which the bulk buttons and the filter box point down to,
                    // along with markAllFocus.
                    itemsIndexed(categories, key = { _, name -> name }) { _, name ->
                        val focus = if (categories.firstOrNull() == name) firstCategoryFocus else null
                        val firstFocus = if (categories.firstOrNull() == name) markAllFocus else null
                        CategoryRestrictionRow(name, owner, vm, focus, firstFocus, index)
                    }
                    if (categories.isEmpty()) item { Txt(vm.tr("Sin contenido guardado para este filtro.", "No saved content for this filter."), 18, Muted) }
                }
            }
        }
    }
}
