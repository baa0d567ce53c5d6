/*
 * Compose screens for a TV remote: a home dashboard, a catalog view per media kind with category
 * and row lists beside a details panel, movie, series and live details, a search and favourites
 * browser, and a guide entry point. Every screen reads its state from DemoViewModel and writes
 * choices back through its properties and methods, with vm.tr picking the Spanish or English text.
 * Per-kind browse state in vm.browse holds the category, sort, row index and selected id. The last
 * focused id per page in vm.lastFocus and the vm.focusNonce counter drive effects that scroll a
 * list back to the row that last held focus. D-pad left and right are caught with
 * onPreviewKeyEvent, so focus moves between panels along fixed links rather than by geometric
 * search.
 */
package com.brirotix.player

import android.view.KeyEvent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.CategoryOrder
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.GuideChannels
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.SourceLabels
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.collections.listOfNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The HomeScreen composable,
// which lays out the navigation column, the library panel and the kind tiles.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun HomeScreen(vm: DemoViewModel) {
    // One requester per media kind, kept across recompositions, so the preview panel's left key
    // can send focus back to the tile of whichever kind is active.
    val kindFocus = remember { MediaKind.entries.associateWith { FocusRequester() } }
    // Shared by the tiles' right-focus link, their key handler and the preview box, so all three
    // point at the same target.
    val previewFocus = remember { FocusRequester() }
    // Used only to retry preview focus one frame later when the first request fails.
    val scope = rememberCoroutineScope()
    if (vm.profile.child) {
        // The condition groups as (not loading and no error) or index not empty. A child profile
        // whose index already holds titles therefore sees the kids screen even during a reload or
        // after a failed one. Only a first load with an empty index shows the preparation view.
        if (!vm.libraryLoading && vm.libraryLoadError == null || vm.index.all.isNotEmpty()) KidsHomeScreen(vm)
        else LibraryPreparation(vm, Modifier.fillMaxSize())
        // Returning here means child profiles never start the preview effect below.
        return
    }

    // Runs again whenever the active kind, page, saved state or source set changes, so the preview
    // always matches the current tile.
    LaunchedEffect(vm.homeKind, vm.page, vm.stateRevision, vm.sourceRevision) {
        vm.schedulePreview()
    }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        Column(Modifier.width(200.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Action(vm, "home-nav-LISTS", vm.tr("Mis listas", "My sources"), Modifier.fillMaxWidth(), onClick = { vm.navigate(Page.LISTS) })
            Action(vm, "home-nav-FAVORITES", vm.tr("Favoritos", "Favorites"), Modifier.fillMaxWidth(), onClick = { vm.navigate(Page.FAVORITES) })
            Action(vm, "home-nav-COLLECTIONS", vm.tr("Carpetas personales", "Personal folders"), Modifier.fillMaxWidth(), onClick = { vm.navigate(Page.COLLECTIONS) })
            Action(vm, "home-nav-GUIDE", vm.tr("Guía de TV", "TV guide"), Modifier.fillMaxWidth(), onClick = { vm.navigate(Page.GUIDE) })
            Action(vm, "home-nav-SPORTS", vm.tr("Deportes", "Sports"), Modifier.fillMaxWidth(), onClick = { vm.navigate(Page.SPORTS) })
            // Profile management is offered only to admins.
            if (vm.isAdmin) Action(vm, "home-manage-profiles", vm.tr("Perfiles", "Profiles"), Modifier.fillMaxWidth(), onClick = vm::profilesSettings)
            Action(vm, "home-update-all", vm.tr("Actualizar listas", "Update sources"), Modifier.fillMaxWidth(), onClick = vm::updateAll)
            Spacer(Modifier.weight(1f))
            Txt(vm.sourceLabel.ifBlank { vm.tr("Sin lista asignada", "No assigned source") }, 15, bold = true)
            // Sums importedTotal over every media kind, so the figure counts all imported titles,
            // not only the active kind.
            val total = MediaKind.entries.sumOf(vm::importedTotal)
            Txt(
                vm.tr("${count(total)} títulos en ${vm.visibleSources.size} listas", "${count(total)} items in ${vm.visibleSources.size} sources"),
                13,
                muted
            )
            // Newest module time across all visible sources and media kinds.
            val updated = vm.visibleSources.maxOfOrNull { source ->
                MediaKind.entries.maxOf { vm.repo.remote.lastModule(source.id, it) }
            } ?: 0L
            // Hidden when no visible source has reported a module time: the elvis gives 0 when no
            // source is visible, and a source with no modules reports no positive time.
            if (updated > 0) Txt(vm.tr("Actualizado: ", "Updated: ") + updatedAt(updated), 12, muted)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Txt(vm.tr("Tu biblioteca", "Your library"), 27, bold = true)
            // Three states in order: no visible source, a first load still running or failed with
            // nothing indexed, and the normal tile, preview and recents layout.
            if (vm.visibleSources.isEmpty()) {
                // Separates a profile that has sources but has hidden them all from one with none
                // assigned. Only the second case offers admins the wizard.
                if (vm.permittedSources.isNotEmpty()) {
                    Txt(vm.tr("Ninguna lista seleccionada", "No sources selected"), 20, muted)
                    Action(vm, "select-sources", vm.tr("Mis listas", "My sources"), onClick = { vm.navigate(Page.LISTS) })
                } else {
                    Txt(vm.tr("Este perfil no tiene listas asignadas.", "This profile has no assigned sources."), 20, muted)
                    if (vm.isAdmin) Action(vm, "first-source", vm.tr("Agregar lista", "Add source"), onClick = { vm.openWizard() })
                }
            } else if ((vm.libraryLoading || vm.libraryLoadError != null) && vm.index.all.isEmpty()) {
                LibraryPreparation(vm, Modifier.fillMaxWidth().weight(1f))
            } else {
                // Kind tiles and the preview panel share the remaining height. The fixed-height
                // recents strip sits under them.
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                    Column(Modifier.weight(1.1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // One equal-weight tile per MediaKind fills the column from top to bottom.
                        MediaKind.entries.forEach { kind ->
                            val active = vm.homeKind == kind
                            // Focusing a tile makes its kind the homeKind, which changes the
                            // preview, the recents strip and the preview effect. Moving right goes
                            // to the preview only when that kind has recents; otherwise
                            // FocusRequester.Cancel blocks the move. The key handler also takes
                            // over the right key so the retrying focus path in focusHomePreview is
                            // used.
                            TvBox(
                                vm,
                                "home-$kind",
                                Modifier
                                    .fillMaxWidth()
                                    .weight(1f)
                                    .onPreviewKeyEvent(homeKindKeyHandler(kind, vm, scope, previewFocus))
                                    .focusProperties { right = if (vm.recent(kind).isEmpty()) FocusRequester.Cancel else previewFocus },
                                selected = active,
                                focusRequester = kindFocus.getValue(kind),
                                onFocused = { vm.homeKind = kind },
                                onClick = { vm.navigate(vm.kindPage(kind)) }
                            ) { HomeKindTile(kind, vm) }
                        }
                    }
                    // The preview panel takes the left key and sends focus to the active kind's
                    // tile, not to whatever tile lies nearest. It returns true for both the press
                    // and the release so default focus search never runs. With no active kind, the
                    // key is left alone.
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .background(panel, RoundedCornerShape(12.dp))
                            .padding(17.dp)
                            .onPreviewKeyEvent { event ->
                                if (event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && vm.homeKind != null) {
                                    // Focus moves only on key down. The non-null assertion rests
                                    // on the homeKind check made just before.
                                    if (event.nativeKeyEvent.action == KeyEvent.ACTION_DOWN) kindFocus.getValue(vm.homeKind!!).requestFocus()
                                    true
                                } else false
                            },
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Txt(vm.tr("Continuar viendo", "Continue watching"), 20, bold = true)
                        // Null when no kind is active or the active kind has no recents. Either
                        // case shows the branding placeholder instead of a preview.
                        val entry = vm.homeKind?.let { vm.recent(it).firstOrNull() }
                        if (entry == null) {
                            Spacer(Modifier.weight(1f))
                            Brand()
                            Txt(vm.tr("El lugar donde comienza la diversión.", "Where the fun begins."), 20, muted)
                            Spacer(Modifier.weight(1f))
                        } else {
                            // This box carries previewFocus, the target of the tiles' right moves,
                            // so it must exist whenever recents exist.
                            TvBox(vm, "home-preview", Modifier.fillMaxWidth().weight(1f), focusRequester = previewFocus, onClick = { vm.playHomePreview() }) {
                                // The safe call treats a missing session as no preview, so only
                                // artwork is drawn then.
                                if (vm.session?.preview == true) {
                                    VideoSurface(vm, Modifier.fillMaxSize())
                                    PlaybackStatus(vm, Modifier.align(Alignment.Center))
                                } else {
                                    RecentArtwork(vm, entry, Modifier.fillMaxSize())
                                }
                            }
                            Txt(entry.item.title, 22, bold = true)
                            ProgressSummary(vm, entry)
                            // The preview box and this button both start the first recent entry
                            // through playHomePreview.
                            PlayAction(vm, "home-continue") { vm.playHomePreview() }
                        }
                    }
                }
                // A fixed 112 dp strip listing every recent of the active kind. Each entry takes
                // an equal share of the row's width.
                Column(Modifier.height(112.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Txt(vm.tr("Recientes", "Recent") + (vm.homeKind?.let { " · " + vm.label(it) } ?: ""), 17, bold = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        (vm.homeKind?.let { vm.recent(it) } ?: emptyList()).forEach { recent ->
                            Column(Modifier.weight(1f)) {
                                // Each recent row has its own focus id built from the item id and
                                // plays that entry directly.
                                EntryRow(vm, recent, "recent-${recent.item.id}", false, Modifier.fillMaxWidth()) { vm.playRecent(recent) }
                                ProgressSummary(vm, recent)
                            }
                        }
                    }
                }
            }
        }
    }
}

// Helpers for the home screen: moving focus to the home preview once it can take it,
// starting playback of the first recent entry, and drawing a kind tile with its label,
// count and glyph.

fun focusHomePreview(vm: DemoViewModel, focusScope: CoroutineScope, previewFocus: FocusRequester) {
    // Does nothing when no kind is active or it has no recents, which matches the cases where the
    // tiles' right link is cancelled.
    val kind = vm.homeKind ?: return
    if (vm.recent(kind).isEmpty()) return
    // requestFocus can throw when the requester is not yet attached to a focusable node, for
    // example just after the preview box first appears. runCatching turns that into a failed
    // result.
    val attempt = runCatching { previewFocus.requestFocus() }
    if (attempt.isFailure) {
        // The preview may not be attached yet; retry after the next frame.
        focusScope.launch {
            withFrameNanos { }
            val currentKind = vm.homeKind
            // State may change during the frame wait, so the page, kind and recents are checked
            // again. A second failure is dropped without another retry.
            if (vm.page == Page.HOME && currentKind == kind && vm.recent(kind).isNotEmpty()) {
                runCatching { previewFocus.requestFocus() }
            }
        }
    }
}

// On a kind tile, the right key moves focus to the home preview once it can take it; the key is
// consumed only when the active kind has recents to preview.
private fun homeKindKeyHandler(kind: MediaKind, vm: DemoViewModel, scope: CoroutineScope, previewFocus: FocusRequester): (androidx.compose.ui.input.key.KeyEvent) -> Boolean = { event ->
    if (event.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && vm.homeKind == kind && vm.recent(kind).isNotEmpty()) {
        // The preview is focused only on key down. Returning true for the release as well stops it
        // reaching default focus handling.
        if (event.nativeKeyEvent.action == KeyEvent.ACTION_DOWN) focusHomePreview(vm, scope, previewFocus)
        true
    } else false
}

/**
 * Plays the first recent of the active kind. Nothing happens when no kind is active or the list is
 * empty.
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
            // Shows a dash instead of a count while the library loads or the view model is busy,
            // so a half-built total is never shown.
            Txt(if (vm.libraryLoading || vm.busy) "—" else count(vm.importedTotal(kind)), 17, accent, maxLines = 1)
        }
        // Channels get the TV glyph, movies the movie glyph, and every other kind the series
        // glyph. The kind label doubles as the icon's description.
        Symbol(
            when (kind) { MediaKind.CHANNEL -> Glyph.TV; MediaKind.MOVIE -> Glyph.MOVIE; else -> Glyph.SERIES },
            vm.label(kind),
            Modifier.size(48.dp),
            accent,
        )
    }
}

// Category browser for a media kind: derives the favourite count, source labels and category
// rows from the view model, keeps the list scrolled to the selected category, and moves focus
// into the catalog on the right-arrow key.
@Composable
fun CategoryList(vm: DemoViewModel, kind: MediaKind, modifier: Modifier = Modifier) {
    // getValue throws when the map has no entry for a kind, so vm.browse must hold one for every
    // kind shown here.
    val current = vm.browse.getValue(kind)
    // Recounted only when the index or saved state changes, not on every recomposition.
    val favorites = remember(vm.index, vm.stateRevision) {
        vm.favorites().count { it.item.kind == kind }
    }
    val sourceNames = vm.permittedSources.map { it.id to it.name }
    // The key is a list of id and name pairs, compared by value, so the initials are rebuilt only
    // when a source's id or name changes.
    val labels = remember(sourceNames) {
        SourceLabels.initials(sourceNames)
    }
    val rows = remember(vm.index, vm.sourceRevision, vm.channelCategoryOrder) {
        // Fixed pseudo-categories always sit above the real ones. CategoryRow compares "Favorites"
        // with the raw row name, and categoryLabel produces the shown text. Rows are lazy-list
        // keys, so no real category may share one of these names.
        val top = listOf("All", "Latest", "Favorites", "Recent")
        top + if (kind == MediaKind.CHANNEL) {
            // Channel categories follow the configured order, merged with each visible source's own order.
            vm.index.categoryNames(
                kind,
                vm.channelCategoryOrder,
                vm.visibleSources.flatMap { source -> vm.repo.remote.categoryOrder(source.id, kind) }
            )
        } else {
            // Non-channel kinds take the index's category list unchanged. getValue requires an
            // entry for each kind.
            vm.index.categories.getValue(kind)
        }
    }
    // The list's first item is the title, so a category's list position is its row index plus one.
    // For example, rows index 5 becomes item 6. An unknown category gives -1 plus one, which is 0,
    // the title.
    val categoryState = rememberLazyListState(initialFirstVisibleItemIndex = (rows.indexOf(current.category) + 1).coerceAtLeast(0))
    LaunchedEffect(vm.focusNonce, current.category) {
        // Scrolls only when this page last had focus on this kind's row for the current category,
        // so a user-driven category change elsewhere does not move the list.
        if (vm.lastFocus[vm.page] == "category-$kind-${current.category}") {
            val target = (rows.indexOf(current.category) + 1).coerceAtLeast(0)
            // Skips the scroll when the target is already visible, avoiding a jump.
            if (categoryState.layoutInfo.visibleItemsInfo.none { it.index == target }) {
                categoryState.scrollToItem(target)
            }
        }
    }
    // Remembered per view model and kind so the same handler instance is reused.
    val onKey: (androidx.compose.ui.input.key.KeyEvent) -> Boolean = remember(vm, kind) {
        { event ->
            val native = event.nativeKeyEvent
            if (native.action == android.view.KeyEvent.ACTION_DOWN && native.keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Only the press is consumed here. The release returns false and passes on.
                vm.focusFirstCatalog(kind); true
            } else {
                false
            }
        }
    }
    LazyColumn(
        modifier = modifier.onPreviewKeyEvent(onKey),
        state = categoryState, verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        categoryListContent(rows, vm, kind, favorites, current, labels)
    }
}

// Content of the category list: a title row followed by one row per category name.
private fun LazyListScope.categoryListContent(
    rows: List<String>,
    vm: DemoViewModel,
    kind: MediaKind,
    favorites: Int,
    current: BrowseState,
    labels: Map<String, String>,
) {
    // This title item is list index 0, which is why category positions are offset by one above.
    item {
        Txt(vm.tr("Categorías", "Categories"), 15, bold = true)
    }
    // Rows are keyed by name, so Compose keeps each row's state when the list is reordered.
    items(rows, key = { it }) { row ->
        CategoryRow(row, vm, kind, favorites, current, labels)
    }
}

// One category button of the list: its name and the favourites count on the Favorites row.
@Composable
private fun CategoryRow(
    category: String,
    vm: DemoViewModel,
    kind: MediaKind,
    favorites: Int,
    current: BrowseState,
    labels: Map<String, String>,
) {
    // The focus id follows the same category-kind-name form that CategoryList checks in lastFocus
    // before scrolling back.
    TvBox(vm, "category-$kind-$category", Modifier.fillMaxWidth(), selected = current.category == category, onClick = { vm.category(kind, category) }) {
        Column(Modifier.padding(horizontal = 9.dp, vertical = 9.dp)) {
            val isFavorites = category == "Favorites"
            val displayName = vm.categoryLabel(category, kind)
            // The favorites row shows its item count beside the label.
            val count = if (isFavorites) favorites else null
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                StyledText(
                    displayName,
                    style = SwitchTheme.moderate(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                val countText = count?.takeIf { it > 0 }?.let { count(it) }
                if (countText != null) {
                    StyledText(
                        countText,
                        color = themeFocusDot(vm),
                        style = SwitchTheme.small(),
                        contentDescription = "$countText items",
                        modifier = Modifier
                    )
                }
            }
        }
    }
}

@Composable
fun CatalogToolbar(vm: DemoViewModel, kind: MediaKind) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        SourceFilterAction(vm)
        if (kind == MediaKind.CHANNEL) {
            // The category-order button exists only for channels. "Default" is translated and
            // other choices show as stored.
            Action(vm, "live-category-order", vm.tr("Orden", "Order") + ": " + if (vm.channelCategoryOrder == "Default") vm.tr("Predeterminado", "Default") else vm.channelCategoryOrder, subtitle = vm.tr("Categorías", "Categories")) {
                // The picker offers three stored values and writes the pick to
                // channelCategoryOrder. That property is a remember key of CategoryList's rows, so
                // the category list is rebuilt in the new order.
                vm.choicePicker = ChoiceRequest("live-category-order", vm.tr("Orden de categorías", "Category order"), listOf("Default", "A\u2013Z", "Z\u2013A"), vm.channelCategoryOrder, { if (it=="Default") vm.tr("Predeterminado","Default") else it }, { vm.channelCategoryOrder = it }, vm.page)
            }
        }
        Spacer(Modifier.weight(1f))
        // Child profiles get no sort button. For channels the button is labelled "Channels"
        // instead of "Sort".
        if (!vm.profile.child) {
            Action(vm, "sort", (if (kind == MediaKind.CHANNEL) vm.tr("Canales", "Channels") else vm.tr("Orden", "Sort")) + ": " + if (vm.browse.getValue(kind).sort == "Default") vm.tr("Predeterminado", "Default") else vm.browse.getValue(kind).sort) { vm.sortCatalog(kind) }
        }
    }
    // This spacer sits outside the Row, so it separates the toolbar from the content laid out
    // after it by the caller.
    Spacer(Modifier.height(12.dp))
}

// Écran de catalogue : barre d'outils, liste des catégories, lignes de la catégorie
// choisie et panneau de détails.
@Composable
fun CatalogScreen(vm: DemoViewModel, kind: MediaKind){
    // One set of focus links, kept for the screen's lifetime, is shared by the row list and the
    // details panel so focus can go back to the selected row and, for channels, to the live
    // preview.
    val focusLinks = remember{CatalogFocusLinks()}
    // The entries shown for the current category and sort. When this is empty the empty-state text
    // is shown and no details panel is drawn.
    val rows = vm.filtered(kind)
    CatalogToolbar(vm, kind)
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(17.dp), verticalAlignment = Alignment.Top) {
        CategoryList(vm, kind, Modifier.width(if (kind == MediaKind.CHANNEL) 220.dp else 235.dp))
        if (rows.isEmpty()) Column(Modifier.weight(1f).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Txt(vm.tr("No hay contenido en esta categoría.", "No content in this category."), 22, bold = true)
            // The second line says content is still being read while loading, and otherwise that
            // the category has no allowed titles.
            Txt(vm.tr(when { vm.libraryLoading -> "Leyendo el contenido guardado en este dispositivo…"; else -> "No hay títulos permitidos en esta categoría." }, when { vm.libraryLoading -> "Reading content saved on this device…"; else -> "No allowed titles in this category." }), 16, muted)
        }
        else {
            // La catégorie ou le tri a changé : l'état de la liste repart de zéro.
            // La télécommande ne conserve pas d'index de file devenu périmé.
            val b = vm.browse.getValue(kind)
            // Keying on kind, category and sort drops the old scroll state whenever any of them
            // changes.
            val listState = key(kind, b.category, b.sort) {
                // La liste a pu se retrier : il faut suivre le titre au lieu de
                // garder un numéro de ligne qui ne veut plus rien dire.
                val selectedRow = rows.getOrNull(b.index)?.item?.id
                // The stored index is kept only while that row still holds the selected id.
                // Otherwise the id is searched for, and a missing id gives 0. For example,
                // selected id X stored at index 3 but re-sorted to 7 starts the list at 7. The
                // clamp is safe because rows is not empty in this branch.
                val startIndex = (if (selectedRow == b.selected) b.index else rows.indexOfFirst { it.item.id == b.selected }.coerceAtLeast(0)).coerceIn(0, rows.lastIndex)
                rememberLazyListState(initialFirstVisibleItemIndex = startIndex)
            }
            // Channels use a fixed 420 dp live list wired to the focus links. Series rows are 245
            // dp wide and other kinds 290 dp, with catalogListNavigation adding key handling.
            if (kind == MediaKind.CHANNEL) LiveChannelList(vm, rows, listState, Modifier.width(420.dp), focusLinks)
            else LazyColumn(Modifier.width(if (kind == MediaKind.SERIES) 245.dp else 290.dp).catalogListNavigation(vm, kind, rows), listState, verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // Rows are keyed by item id so each row keeps its state through re-sorts. Ids must
                // therefore be unique within rows.
                itemsIndexed(rows, key = { _, e -> e.item.id }) { relativeIndex, e ->
                    CatalogEntryItem(rows, vm, focusLinks, relativeIndex, e)
                }
            }
            // Quand le focus revient sur l'écran : viser la ligne qu'on avait au lieu de la
            // premiere, et la rappeler a l'ecran. Ne reagit que quand ce focus
            // appartient a une ligne du catalogue.
            LaunchedEffect(vm.focusNonce, rows) {
                val token = vm.lastFocus[vm.page]
                // Focus tokens from categories or the toolbar are ignored, so returning to them
                // never moves this list.
                if (token?.startsWith("entry-") != true) return@LaunchedEffect
                val browseState = vm.browse.getValue(kind)
                // La ligne choisie vient peut-etre de changer : on suit le titre,
                // pas son ancien numero.
                val current = rows.getOrNull(browseState.index)?.item?.id
                val realIndex = if (current == browseState.selected) browseState.index else rows.indexOfFirst { it.item.id == browseState.selected }.coerceAtLeast(0)
                // Writes the corrected position back so later navigation starts from the title's
                // real row. For example, a stored index of 3 whose title now sits at 7 becomes 7.
                if (realIndex != browseState.index) vm.browse[kind] = browseState.copy(index = realIndex)
                // Scrolls only when the row is off screen.
                if (listState.layoutInfo.visibleItemsInfo.none { it.index == realIndex }) listState.scrollToItem(realIndex)
            }
            // A null current entry leaves the details column empty. Every details panel gets
            // returnToSelected so focus can go back to the selected row.
            vm.current(kind, rows)?.let { selected ->
                if (kind == MediaKind.CHANNEL) CompactLiveDetails(vm, selected, Modifier.weight(1f).returnToSelected(vm, kind, focusLinks), focusLinks.preview)
                else if (kind == MediaKind.SERIES) SeriesDetails(vm, selected, Modifier.weight(1f).returnToSelected(vm, kind, focusLinks))
                else MovieDetails(vm, selected, Modifier.weight(1f).returnToSelected(vm, kind, focusLinks))
            }
        }
    }
}

@Composable
fun MovieDetails(
    vm: DemoViewModel,
    entry: Entry,
    modifier: Modifier = Modifier
) {
    // The resolved entry, possibly with loaded details, is used for display. The original entry is
    // passed to actions and providers.
    val resolved = vm.resolved(entry)
    // Both requesters are rebuilt per item id, so the focus links always point at this title's
    // buttons.
    val playFocus = remember(entry.item.id) { FocusRequester() }
    val sourceFocus = remember(entry.item.id) { FocusRequester() }
    // The source chooser appears only when more than one provider offers the title.
    val hasProviders = vm.providers(entry).size > 1
    // Scroll position resets when the item or the details return revision changes
    val scroll = key(entry.item.id, vm.detailsReturnRevision) { rememberScrollState() }

    // Details are requested once per item id. Until they arrive, the description shows the loading
    // text.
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
                // detailLoading decides between the loading notice and the no-description notice.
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
            // The play and source buttons are linked explicitly, right from play to sources and
            // left back, but only when the chooser exists. Without providers, play keeps default
            // focus movement.
            PlaybackStartActions(
                vm, entry,
                Modifier.focusProperties {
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
        // Detail errors show in light red, capped at three lines.
        vm.detailError(resolved)?.let { Txt(it, 14, Color(0xFFFFB4AB), maxLines = 3) }
    }
}

// Lays out a series' poster, title, description, seasons and episodes for the given entry.
@Composable
internal fun SeriesDetails(vm: DemoViewModel, entry: Entry, modifier: Modifier = Modifier) {
    val resolved = vm.resolved(entry)
    // The scroll position is reset whenever the title or the details return revision changes.
    val detailScroll = key(entry.item.id, vm.detailsReturnRevision) { rememberScrollState() }
    // Episodes and description are requested once per item id. Until they load, the season list
    // may be empty.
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
                val description = resolved.description.ifBlank {
                    if (vm.detailLoading(resolved)) vm.tr("Cargando ficha…", "Loading details…")
                    else vm.tr("Sin descripción disponible.", "No description available.")
                }
                Txt(description, 14, muted, maxLines = 3)
                ProgressSummary(vm, resolved)
            }
        }
        // Unlike MovieDetails, these actions are stacked without explicit focus links.
        PlaybackStartActions(vm, entry)
        TitleActions(vm, entry)
        ProviderChoices(vm, entry)
        // Season numbers come from the loaded episodes, duplicates removed and sorted ascending.
        val seasons = resolved.episodes.map { it.season }.distinct().sorted()
        Row(
            Modifier.fillMaxWidth().height(240.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.Top,
        ) {
            LazyColumn(Modifier.width(155.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                items(seasons) { season -> seasonItem(season, vm, resolved) }
            }
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // Only the episodes of vm.season are listed. When none match, the message below
                // explains why.
                val visibleEpisodes = resolved.episodes.filter { it.season == vm.season }
                // The empty message says episodes are loading while details are pending, and that
                // there are none otherwise. Any detail error is added under it.
                if (visibleEpisodes.isEmpty()) item {
                    Txt(
                        if (vm.detailLoading(resolved)) vm.tr("Cargando episodios…", "Loading episodes…")
                        else vm.tr("No hay episodios disponibles.", "No episodes available."),
                        16,
                        muted,
                    )
                    vm.detailError(resolved)?.let { Txt(it, 14, muted, maxLines = 3) }
                }
                // Episodes are keyed by id, so ids must not repeat within one season.
                items(visibleEpisodes, key = { it.id }) { episode ->
                    episodeItem(episode, vm, resolved)
                }
            }
        }
    }
}

/**
 * Live details always use the compact layout.
 */
@Composable
fun LiveDetails(vm: DemoViewModel, entry: Entry, modifier: Modifier = Modifier) = CompactLiveDetails(vm, entry, modifier)

@Composable
fun GuideSummary(
    vm: DemoViewModel,
    entry: Entry,
    now: Instant,
) {
    // Programmes are looked up through programmeEntry, not the entry itself.
    val real = vm.programmeEntry(entry)
    // Despite its name, this holds the programme list. It is fetched again only when the source,
    // the guide channel key or the source revision changes.
    val key = remember(real.item.sourceId, GuideChannels.key(real), vm.sourceRevision) { vm.repo.programmes(real) }
    // When several programmes count as active, the last one in list order wins.
    val current = key.lastOrNull { it.active(now) }
    // Picks the first programme in list order whose start is after now.
    val next = key.firstOrNull { it.start.isAfter(now) }
    // Without a current programme, only the clock is shown, in 12-hour form when the hour setting
    // is "12 h", with a loading or no-guide note.
    if (current == null) Txt("${localTime(now, vm.setting("hour", "24 h") == "12 h")} · ${vm.tr(if (vm.guideLoading) "Cargando guía guardada…" else "Sin información de guía", if (vm.guideLoading) "Loading saved guide…" else "No guide information")}", 15, muted)
    else {
        Txt(current.title, 17, bold = true)
        // The end time is added only when the programme has a stop time.
        Txt("${localTime(current.start)}${current.stop?.let { " – ${localTime(it)}" }.orEmpty()}", 14, accent)
        // The progress bar reads the elapsed fraction through a lambda, evaluated when the bar
        // draws.
        LinearProgressIndicator({ current.fraction(now) }, Modifier.fillMaxWidth(), color = accent, trackColor = active)
        // Estimated programmes are marked as such after the minutes left.
        Txt("${vm.tr("${current.remainingMinutes(now)} min restantes", "${current.remainingMinutes(now)} min left")}${if (current.estimated) vm.tr(" · estimado", " · estimated") else ""}",
            13, muted)
    }
    // The next programme line shows whether or not a current one exists.
    next?.let { Txt("${vm.tr("Después", "Next")} ${localTime(it.start)} · ${it.title}", 14, muted) }
}

@Composable
fun SearchScreen(vm: DemoViewModel, favorites: Boolean = false) {
    // Favourites are recounted only when the index or saved state changes. Search uses the view
    // model's prepared base list.
    val base = if (favorites) {
        remember(vm.index, vm.stateRevision) {
            vm.favorites()
        }
    } else {
        vm.searchBase
    }
    // In favourites mode rows are filtered here by the chosen kind, all when null. In search mode
    // the view model computes them, and these keys only decide when to ask again.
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
    // Only entries of the selected search type. The category list and its counts are built from
    // these.
    val typeRows = remember(base, vm.searchType) {
        base.filter { it.item.kind == vm.searchType }
    }
    // Names are deduplicated because the category items below are keyed by name, then sorted by
    // the shared category comparator.
    val cats = remember(typeRows) {
        typeRows.flatMap {
            it.item.categories
        }
            .distinct()
            .sortedWith(CategoryOrder.comparator)
    }
    // Favourites show the row count and search shows the base total, so a search's figure does not
    // change with the type or group filter.
    SourceFilterAction(vm)
    Spacer(Modifier.height(8.dp))
    Txt(
        vm.tr(if (favorites) "${count(rows.size)} favoritos" else "Total búsqueda: ${count(base.size)}", if (favorites) "${count(rows.size)} favorites" else "Search total: ${count(base.size)}"),
        15,
        muted
    )
    Spacer(Modifier.height(10.dp))
    // The spinner replaces the whole layout, but only for a running search. Favourites always
    // render.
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
                            // Both modes consume only the press. The release passes on.
                            vm.focusFirstSearch(favorites)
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
                // An empty query in search mode asks the user to submit a search. Everything else
                // means nothing matched.
                Txt(if (!favorites && vm.searchQuery.isBlank()) vm.tr("Confirma una búsqueda para ver resultados.", "Submit a search to see results.") else vm.tr("No hay coincidencias.", "No matching items."), 21, muted, modifier = Modifier.weight(1f).padding(20.dp))
            } else {
                // A new query or filter starts with a fresh scroll position
                val state = key(vm.searchQuery, vm.searchType, vm.searchGroup, vm.favoriteKind) {
                    // The saved result index is clamped to the current rows, which are known to be
                    // non-empty here.
                    rememberLazyListState(initialFirstVisibleItemIndex = vm.searchIndex.coerceIn(0, rows.lastIndex))
                }
                LazyColumn(
                    modifier = Modifier.width(330.dp),
                    state = state,
                    verticalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    // Each result row is keyed by item id, so ids must be unique within rows.
                    items(rows.size, key = { rows[it].item.id }) {
                        searchResultItem(vm, rows, it, rows[it])
                    }
                }
                // When focus returns to a result row, the list scrolls to the saved searchIndex,
                // clamped again because rows may have shrunk.
                LaunchedEffect(vm.focusNonce) {
                    if (vm.lastFocus[vm.page]?.startsWith("result-") == true) {
                        state.scrollToItem(vm.searchIndex.coerceIn(0, rows.lastIndex))
                    }
                }
                // Keeps the selected title only while it is still among the rows. Otherwise the
                // first row fills the details panel.
                val entry = vm.selected?.takeIf { selected -> rows.any { it.item.id == selected.item.id } } ?: rows.first()
                val modifier = Modifier.weight(1f).returnToSelected(vm, entry.item.kind)
                // Series use SeriesDetails, every other non-channel kind uses MovieDetails, and
                // channels use the live panel.
                when {
                    entry.item.kind == MediaKind.SERIES -> SeriesDetails(vm, entry, modifier)
                    entry.item.kind != MediaKind.CHANNEL -> MovieDetails(vm, entry, modifier)
                    else -> LiveDetails(vm, entry, modifier)
                }
            }
        }
    }
}

// One row of the search or favourites results. OK plays it, or opens a series' details.
@Composable
private fun searchResultItem(vm: DemoViewModel, rows: List<Entry>, index: Int, entry: Entry) {
    // The row counts as selected when its id matches vm.selected.
    EntryRow(vm, entry, "result-${entry.item.id}", vm.selected?.item?.id == entry.item.id, Modifier.fillMaxWidth()) {
        // The index is saved before acting so the focus-return scroll can find this row again.
        vm.searchIndex = index
        // playAction returns the handler, which is called at once.
        playAction(entry, vm)()
    }
}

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
    // The first entry resets one filter level per click.
    lazyColumn.item {
        Action(
            vm = vm,
            id = "search-total",
            text = if (favorites) vm.tr("Todos", "All") else vm.tr("Total búsqueda", "Search total"),
            modifier = Modifier.fillMaxWidth(),
            selected = if (favorites) vm.favoriteKind == null else vm.searchGroup == null,
            enabled = true,
            subtitle = count(base.size),
            onClick = remember(favorites, vm) {
                {
                    // In favourites it clears the kind filter and the selection, so the details
                    // fall back to the first row.
                    if (favorites) {
                        vm.favoriteKind = null
                        vm.selected = null
                    } else if (vm.searchType != null) {
                        // In search it first clears the type. Only once no type is set does it
                        // clear the group.
                        vm.selectSearchType(null)
                    } else {
                        vm.selectSearchGroup(null)
                    }
                }
            },
        )
    }
    // Category rows exist only in search mode with a type chosen. Their counts come from typeRows,
    // whose elements are checked to be entries before their categories are read.
    if (!favorites && vm.searchType != null) {
        lazyColumn.item {
            Action(
                vm = vm,
                id = "search-cat-all",
                text = vm.tr("Todas las categorías", "All categories"),
                modifier = Modifier.fillMaxWidth(),
                selected = vm.searchGroup == null || vm.searchGroup == "All",
                enabled = true,
                subtitle = count(base.count { it.item.kind == vm.searchType }),
                onClick = remember(vm) {
                    { vm.selectSearchGroup("All") }
                },
            )
        }
        // Keys are the category names themselves, so cats must not repeat a name; Compose rejects
        // duplicate keys in one lazy list.
        lazyColumn.items(
            cats,
            key = { it }) { cat ->
            Action(
                vm,
                "search-cat-$cat",
                vm.categoryLabel(cat, vm.searchType ?: MediaKind.MOVIE),
                Modifier.fillMaxWidth(),
                vm.searchGroup == cat,
                subtitle = count(typeRows.count { it is Entry && cat in it.item.categories }),
                onClick = remember(cat, vm) {
                    { vm.selectSearchGroup(cat) }
                },
            )
        }
    }
    // Kind rows replace the category rows whenever favourites are shown or no search type is
    // chosen.
    if (favorites || vm.searchType == null) {
        lazyColumn.items(
            MediaKind.entries) { t ->
            val count = base.count { it.item.kind == t }
            // Each kind row shows how many base entries have that kind and selects it as the
            // favourites filter or the search type.
            Action(
                vm,
                "search-${t.name.lowercase()}",
                vm.label(t),
                Modifier.fillMaxWidth(),
                if (favorites) vm.favoriteKind == t else vm.searchType == t,
                subtitle = count(count),
                onClick = remember(vm, t, count, favorites) {
                    { if (favorites) vm.selectFavoriteKind(t) else vm.selectSearchType(t) }
                },
            )
        }
    }
}

/**
 * Formats epoch milliseconds as day/month/year with 24-hour time in the device's time zone. A new
 * formatter is built on each call.
 */
fun updatedAt(ms: Long): String =
    DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(ms))

@Composable
fun GuideScreen(vm: DemoViewModel) {
    // The guide page is drawn entirely by InteractiveGuide.
    InteractiveGuide(vm)
}
