/*
 * Builds a TV catalog filter screen: three option strips set genre, year and rating in
 * vm.filters.spec, and a row of media-kind buttons shows how many results each kind has. Below
 * them sit search, sort and clear actions and an eight-column poster grid for the chosen kind.
 * Changing spec or sort re-runs f.refresh, which fills f.results and toggles f.loading. Each
 * section registers a named focus route through BindFocusRoute, and verticalRoutes links the rows
 * up and down in this order: genre, year, rating, kinds, actions, grid. FilteringNotice dims the
 * screen while a slow filter runs.
 */
package com.brirotix.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.CatalogFilter
import com.brirotix.player.domain.CatalogFilters
import com.brirotix.player.domain.CatalogSearch
import com.brirotix.player.domain.ContentGenres
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.SourceLabels
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalDate

/**
 * Draws a titled, scrolling row of option buttons. current decides which button is highlighted,
 * while chosen is called only when focus is routed into the row, so it reads the spec value at
 * that moment; up and down name the neighbouring routes.
 */
@Composable private fun FilterStrip(
  vm: DemoViewModel,
  id: String,
  title: String,
  values: List<String>,
  current: String,
  chosen: () -> String,
  up: String,
  down: String,
  display: (String) -> String,
  change: (String) -> Unit,
) {
  // indexOf gives -1 when current is not among values, and the coercion turns that into 0, so the
  // row then starts at its first option.
  val state = rememberLazyListState(values.indexOf(current).coerceAtLeast(0))
  // Requesters are added per value as items compose and removed when they leave composition, so a
  // value that scrolled out of view has no entry.
  val requesters = remember { mutableMapOf<String, FocusRequester>() }
  val scope = rememberCoroutineScope()
  // Focus the chosen option; when it isn't composed yet, scroll it into view first.
  BindFocusRoute(vm, "$id-row") {
    val value = chosen()
    // A composed option takes focus at once; otherwise the coroutine scrolls it on screen and asks
    // again, and a value missing from values scrolls nothing and finds no requester.
    requesters[value]?.requestFocus() ?: scope.launch {
      val index = values.indexOf(value)
      if (index >= 0 && state.layoutInfo.visibleItemsInfo.none { it.index == index }) {
        state.scrollToItem(index)
      }
      requesters[value]?.requestFocus()
    }
  }
  // Keeps the highlighted option visible when current changes from elsewhere, such as Clear
  // filters; a choice already on screen does not make the row jump.
  LaunchedEffect(current, values) {
    val index = values.indexOf(current)
    if (index >= 0 && state.layoutInfo.visibleItemsInfo.none { it.index == index }) {
      state.scrollToItem(index)
    }
  }
  Row(
    Modifier.fillMaxWidth().height(29.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(7.dp),
  ) {
    Txt(title, 13, selected = true, modifier = Modifier.width(88.dp), maxLines = 1)
    LazyRow(
      Modifier.weight(1f).testTag("$id-options").verticalRoutes(vm, up, down),
      state,
      horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
      // Options are keyed by their string, so values must not repeat, because LazyRow rejects
      // duplicate keys; the same string is also the requester map key.
      items(values, key = { it }) { value ->
        DisposableEffect(value) { onDispose { requesters.remove(value) } }
        FilterButton(
          vm,
          "$id-$value",
          display(value),
          selected = current == value,
          focus = requesters.getOrPut(value) { FocusRequester() },
        ) { change(value) }
      }
    }
  }
}
/**
 * Wraps TvBox with a 30dp minimum height and a centred one-line label; passing focus lets a route
 * move focus straight to this button.
 */
@Composable private fun FilterButton(
  vm: DemoViewModel,
  id: String,
  label: String,
  modifier: Modifier = Modifier,
  selected: Boolean = false,
  labelSize: Int = 13,
  focus: FocusRequester? = null,
  onClick: () -> Unit,
) {
  TvBox(vm, id, modifier.heightIn(min = 30.dp), selected = selected, onClick = onClick, focusRequester = focus) {
    Box(Modifier.fillMaxHeight().padding(horizontal = 10.dp, vertical = 4.dp), contentAlignment = Alignment.Center) {
      Txt(label, labelSize, selected = selected, maxLines = 1)
    }
  }
}
@Composable fun FilterScreen(vm: DemoViewModel) {
  val f = vm.filters
  // Filtering re-runs when the library, profile, source revision, spec or sort changes; kind is
  // not a key, so picking a kind here does not trigger a refresh.
  LaunchedEffect(vm.library, vm.profile.id, vm.sourceRevision, f.spec, f.sort) { f.refresh() }
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
      FilterStrip(
        vm, "filter-genre", vm.tr("Género", "Genre"),
        listOf("All") + ContentGenres.known.sortedBy { CatalogSearch.normalize(genreLabel(vm, it)) } + "Other",
        f.spec.genre, { f.spec.genre }, "header-filter", "filter-year-row", { genreLabel(vm, it) },
      ) { f.spec = f.spec.copy(genre = it) }
      FilterStrip(
        vm, "filter-year", vm.tr("Año", "Year"), CatalogFilters.years(LocalDate.now().year),
        f.spec.year, { f.spec.year }, "filter-genre-row", "filter-score-row", { yearLabel(vm, it) },
      ) { f.spec = f.spec.copy(year = it) }
      // Rating options are "0", then "10" down to "1", then "Unknown". A minimum outside 0..10
      // matches no option, so nothing is highlighted.
      FilterStrip(
        vm, "filter-score", vm.tr("Calificación", "Rating"), listOf("0") + (10 downTo 1).map(Int::toString) + "Unknown",
        if (f.spec.unrated) "Unknown" else f.spec.minimum.toString(), { if (f.spec.unrated) "Unknown" else f.spec.minimum.toString() }, "filter-year-row", "filter-results", { scoreLabel(vm, it) },
      ) { f.spec = f.spec.copy(minimum = it.toIntOrNull() ?: 0, unrated = it == "Unknown") }
      // Counts results across every kind, not just the selected one.
      val total = f.results.values.sumOf { it.size }
      val searchRequester = remember { FocusRequester() }
      val actionFallback = remember { FocusRequester() }
      // Uses the same condition that enables the search box, so focus never lands on a disabled
      // box; in every other case it goes to the sort button.
      BindFocusRoute(vm, "filter-actions") {
        if (total > 0 || f.spec.query.isNotBlank()) {
          if (f.loading) actionFallback.requestFocus() else searchRequester.requestFocus()
        } else actionFallback.requestFocus()
      }
      val kindRequesters = remember { MediaKind.entries.associateWith { FocusRequester() } }
      // With no kind selected, focus goes to the CHANNEL button; getValue cannot fail because the
      // map holds every MediaKind entry.
      BindFocusRoute(vm, "filter-results") { kindRequesters.getValue(f.kind ?: MediaKind.CHANNEL).requestFocus() }
      Row(
        Modifier.fillMaxWidth().height(34.dp).verticalRoutes(vm, "filter-score-row", "filter-actions"),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // Each label shows that kind's result count, with " …" added while filtering runs, because
        // the counts may still change.
        MediaKind.entries.forEach { kind -> val value = f.results[kind].orEmpty(); FilterButton(vm, "filter-kind-$kind", "${vm.label(kind)} (${count(value.size)} ${vm.tr("resultados", "results")})" + if (f.loading) " …" else "", Modifier.weight(1f), selected = f.kind == kind, labelSize = 14, focus = kindRequesters.getValue(kind)) { f.selectKind(kind) } }
      }
      Row(
        Modifier.fillMaxWidth().height(34.dp).verticalRoutes(vm, "filter-results", "filter-grid"),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        TvBox(vm, "filter-search", Modifier.weight(1f).fillMaxHeight(), enabled = (total > 0 || f.spec.query.isNotBlank()) && !f.loading, onClick = {
          vm.editText(vm.tr("Buscar en estos resultados", "Search these results"), f.spec.query, limit = 120) { f.spec = f.spec.copy(query = it) }
        }, focusRequester = searchRequester) {
          Row(Modifier.fillMaxSize().padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            Symbol(Glyph.SEARCH, vm.tr("Buscar", "Search"), Modifier.size(18.dp))
            Txt(f.spec.query.ifBlank { vm.tr("Buscar en estos resultados", "Search these results") }, 14, if (total > 0) ink else muted, maxLines = 1)
          }
        }
        if (f.spec.query.isNotBlank()) {
          FilterButton(vm, "filter-clear-search", "×", labelSize = 13) { f.spec = f.spec.copy(query = "") }
        }
        // Sort values are plain keys; sortLabel translates "Default" and both year orders and
        // shows "A–Z" and "Z–A" as they are.
        FilterButton(vm, "filter-sort", "${vm.tr("Orden", "Sort")}: ${sortLabel(vm, f.sort)} ▾", labelSize = 13, focus = actionFallback) {
          vm.choicePicker = ChoiceRequest(
            "filter-sort", vm.tr("Orden de resultados", "Result order"), listOf("Default", "A–Z", "Z–A", "Year ↑", "Year ↓"), f.sort,
            { sortLabel(vm, it) }, { f.sort = it }, vm.page,
          )
        }
        // Resetting spec and sort changes keys of the refresh effect, so clearing also starts a
        // new filter pass; clearing kind empties the grid.
        FilterButton(vm, "filter-clear", vm.tr("Limpiar filtros", "Clear filters"), labelSize = 13) {
          f.spec = CatalogFilter()
          f.sort = "Default"
          f.kind = null
          vm.selected = null
        }
      }
      // No kind selected means an empty grid, which shows the prompt to choose a kind.
      val entries = f.kind?.let { f.results[it] } ?: emptyList()
      // Source initials are rebuilt only when the sources or the profile change, not on every
      // recomposition.
      val initials = remember(vm.sourceRevision, vm.profile.id) { SourceLabels.initials(vm.visibleSources.map { it.id to it.name }) }
      val grid = f.grid
      val posters = remember { mutableMapOf<String, FocusRequester>() }
      val scope = rememberCoroutineScope()
      // Keep the selected poster when it is still listed, otherwise fall back to the first one.
      BindFocusRoute(vm, "filter-grid") {
        val target = vm.selected?.item?.id?.takeIf { selectedId -> entries.any { it.item.id == selectedId } }
          ?: entries.firstOrNull()?.item?.id
        if (target != null) {
          // Same approach as the strips: focus the poster if it is composed, or else scroll to its
          // index and try again.
          posters[target]?.requestFocus() ?: scope.launch {
            val index = entries.indexOfFirst { it.item.id == target }
            if (index >= 0) grid.scrollToItem(index)
            posters[target]?.requestFocus()
          }
        }
      }
      // Restores scrolling to the poster focused last on this page. The stored key
      // "filter-entry-<id>" loses its prefix; a missing or other key gives index -1, so nothing
      // scrolls.
      LaunchedEffect(vm.focusNonce, f.kind, entries) {
        val last = vm.lastFocus[vm.page]?.takeIf { it.startsWith("filter-entry-") }?.removePrefix("filter-entry-")
        val at = entries.indexOfFirst { it.item.id == last }
        if (at >= 0 && grid.layoutInfo.visibleItemsInfo.none { it.index == at }) {
          grid.scrollToItem(at)
        }
      }
      BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
        // Fits two rows, with 7dp being the gap between them. For example, maxHeight 400dp gives
        // rows of (400 − 7) / 2 = 196.5dp and cards of 196.5 − 41 = 155.5dp, with floors of 90dp
        // and 40dp.
        val rowHeight = ((maxHeight - 7.dp) / 2).coerceAtLeast(90.dp)
        val cardHeight = (rowHeight - 41.dp).coerceAtLeast(40.dp)
        // The message is drawn under the grid, and the grid stays composed while empty, so its
        // scroll state survives.
        if (entries.isEmpty()) {
          Txt(
            when {
              f.loading -> vm.tr("Filtrando biblioteca local…", "Filtering saved library…")
              f.kind == null -> vm.tr("Elige TV en vivo, Películas o Series.", "Choose Live TV, Movies or Series.")
              else -> vm.tr("No hay resultados con estos filtros.", "No results match these filters.")
            },
            18, muted, modifier = Modifier.align(Alignment.Center),
          )
        }
        LazyVerticalGrid(
          GridCells.Fixed(8),
          Modifier.fillMaxSize().testTag("filter-posters"),
          state = grid,
          verticalArrangement = Arrangement.spacedBy(7.dp),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // Keyed by item id, so ids must be unique within a kind; the posters requester map
          // relies on the same ids.
          itemsIndexed(entries, key = { _, e -> e.item.id }) { index, entry ->
            FilterPosterItem(entries, vm, posters, rowHeight, initials, cardHeight, index, entry)
          }
        }
      }
    }
    FilteringNotice(vm, f.loading)
  }
}
private fun genreLabel(vm: DemoViewModel, value: String) =
  when (value) { "All" -> vm.tr("Todos", "All"); "Other" -> vm.tr("Otros", "Other"); else -> filterGenreLabel(vm, value) }
/**
 * A nine-character value starting with "19", such as "1960-1969", is shown as "60s"; other year
 * values pass through unchanged.
 */
private fun yearLabel(vm: DemoViewModel, value: String) =
  when { value == "All" -> vm.tr("Todos", "All"); value == "Unknown" -> vm.tr("Sin año", "No year"); value == "<1950" -> vm.tr("Antes de 1950", "Before 1950"); value.length == 9 && value.startsWith("19") -> "${value.substring(2, 4)}s"; else -> value }
/**
 * Numeric ratings are shown as minimums, so "7" reads "7+".
 */
private fun scoreLabel(vm: DemoViewModel, value: String) = when (value) { "0" -> vm.tr("Todas", "All"); "Unknown" -> vm.tr("Sin calificación", "Unrated"); else -> "$value+" }
private fun sortLabel(vm: DemoViewModel, value: String) =
  when (value) { "Default" -> vm.tr("Predeterminado", "Default"); "Year ↑" -> vm.tr("Año: antiguo a nuevo", "Year: oldest first"); "Year ↓" -> vm.tr("Año: nuevo a antiguo", "Year: newest first"); else -> value }
/**
 * Genres are stored under Spanish names; in English mode they are mapped through this table, and
 * any name not in it is shown unchanged.
 */
private fun filterGenreLabel(vm: DemoViewModel, value: String) =
  if (!vm.english) value else mapOf(
    "Acción" to "Action", "Aventura" to "Adventure", "Animación" to "Animation", "Ciencia ficción" to "Science fiction", "Comedia" to "Comedy", "Crimen" to "Crime",
    "Deportes" to "Sports", "Documental" to "Documentary", "Drama" to "Drama", "Familia" to "Family", "Fantasía" to "Fantasy", "Guerra" to "War", "Historia" to "History",
    "Infantil" to "Kids", "Misterio" to "Mystery", "Música" to "Music", "Noticias" to "News", "Película de TV" to "TV movie", "Programa de entrevistas" to "Talk show",
    "Reality" to "Reality", "Romance" to "Romance", "Suspenso" to "Thriller", "Terror" to "Horror", "Western" to "Western",
  )[value] ?: value

/**
 * Shows a scrim and spinner over the whole parent box while loading is true.
 */
@Composable private fun BoxScope.FilteringNotice(vm: DemoViewModel, loading: Boolean) {
  var visible by remember { mutableStateOf(false) }
  // The overlay only appears when filtering takes longer than a short delay.
  LaunchedEffect(loading) { visible = false; if (loading) { delay(180); visible = true } }
  // loading is checked again because visible can still be true from the previous pass during the
  // frame in which loading turns false.
  if (!loading || !visible) return
  Box(Modifier.matchParentSize().background(background.copy(alpha = 0.65f)))
  Row(Modifier.align(Alignment.Center).background(panel, RoundedCornerShape(14.dp)).padding(24.dp).testTag("filter-loading"), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
    CircularProgressIndicator(Modifier.size(28.dp), color = accent)
    Column { Txt(vm.tr("Espera, por favor", "Please wait"), 19, selected = true); Txt(vm.tr("Estamos aplicando los filtros solicitados.", "We are applying your selected filters."), 15, muted) }
  }
}
