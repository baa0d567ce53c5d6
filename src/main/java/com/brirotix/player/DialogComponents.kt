/*
 * Builds the dialogs and key-guide text for a D-pad-driven Compose player, with every string
 * passed to vm.tr as a Spanish and an English pair. readingKeys turns Up/Down presses into suspend
 * scroll steps, and PersonDialog uses it to scroll the actor profile. focusHelp derives a guide
 * line from the focused control's id. UpdateResultDialog splits report rows at " · " into one
 * focusable card per source. Its focus moves by writing vm.lastFocus and bumping vm.focusNonce,
 * which a LaunchedEffect watches so it can scroll the list and request focus.
 */
package com.brirotix.player

import android.view.KeyEvent as AKeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.UiLanguages

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * D-pad Up/Down scroll through [move]; every other key passes through.
 */
fun Modifier.readingKeys(
  scope: CoroutineScope,
  move: suspend (Float) -> Unit,
): Modifier = onPreviewKeyEvent { event ->
  val keyEvent = event.nativeKeyEvent
  // Up and Down return true for both press and release, so neither reaches normal focus traversal
  // and the focused control stays put while reading; every other key returns false and is handled
  // as usual.
  when (keyEvent.keyCode) {
    AKeyEvent.KEYCODE_DPAD_UP,
    AKeyEvent.KEYCODE_DPAD_DOWN -> {
      // The scroll is launched only on key down because move suspends and the key callback cannot.
      // Each repeated key-down starts its own scroll, with -1f for Up and 1f for Down, and move
      // scales that value.
      if (keyEvent.action == AKeyEvent.ACTION_DOWN) scope.launch {
        move(if (keyEvent.keyCode == AKeyEvent.KEYCODE_DPAD_UP) -1f else 1f)
      }
      true
    }

    else -> false
  }
}

/**
 * Short key guide for the focused control, unless contextual help is set.
 */
fun focusHelp(vm: DemoViewModel): String {
  // Non-blank contextual help replaces the whole guide, including the "Arrows" prefix and the
  // "Back" suffix.
  if (vm.contextualHelp.isNotBlank()) return vm.contextualHelp
  val id = vm.focusedControl
  // The first matching branch wins, so "player-timeline" has to stay above the generic "player-"
  // prefix. A "panel-first" id only gets the actor hint while the player panel is "cast".
  val action = when {
    id == "player-timeline" -> vm.tr("◀ ▶: avanzar / retroceder · OK: reproducir", "◀ ▶: seek · OK: play")
    // The cast hint is appended only when a session exists and is not live; with a null session
    // the comparison is null == false, which is false, so no hint.
    id.startsWith("player-") -> vm.tr("OK: aplicar control", "OK: apply control") + if (vm.session?.live == false) vm.tr(" · ▼: reparto", " · ▼: cast") else ""
    id.startsWith("cast-") || (id == "panel-first" && vm.playerPanel == "cast") ->
      if (vm.tmdbConfigured) vm.tr("OK: ficha del actor", "OK: actor profile")
      else vm.tr("Activa TMDB para ver la ficha del actor", "Enable TMDB to view actor profiles")
    id.startsWith("header-") -> vm.tr("OK: abrir", "OK: open")
    id.startsWith("setting-") || id.startsWith("managed-setting-") ->
      vm.tr("◀ ▶: cambiar · OK: siguiente · Mantén OK 2 s: elegir", "◀ ▶: change · OK: next · Hold OK 2 s: choose")
    id.startsWith("category-") -> vm.tr("OK: elegir categoría · ▶: títulos", "OK: choose category · ▶: titles")
    id.startsWith("filter-entry-") -> vm.tr(
      "OK: reproducir · Mantén OK: favorito · Menú: ficha y acciones",
      "OK: play · Hold OK: favorite · Menu: details and actions",
    )
    // For list items the wording follows the kind of the selected entry, not the focused id;
    // series get the "open series" and "▶: details" variant.
    id.startsWith("entry-") || id.startsWith("result-") || id.startsWith("recent-") ->
      if (vm.selected?.item?.kind == MediaKind.SERIES)
        vm.tr("OK: abrir serie · ▶: detalle · Mantén OK: favorito · Menú: acciones", "OK: open series · ▶: details · Hold OK: favorite · Menu: actions")
      else vm.tr("OK: reproducir · Mantén OK: favorito · Menú: acciones", "OK: play · Hold OK: favorite · Menu: actions")
    // This branch matches "preview" anywhere in the id, but only ids that no earlier branch
    // claimed.
    id.contains("preview") -> vm.tr("OK: ampliar · ◀: volver a la lista", "OK: full screen · ◀: back to list")
    // Outside the restrictions page, "block-category-" ids fall through to the generic select
    // hint.
    vm.page == Page.RESTRICTIONS && id.startsWith("block-category-") ->
      vm.tr("OK: marcar · Mantén OK 2 s: ver títulos", "OK: toggle · Hold OK 2 s: view titles")
    id.startsWith("guide-program") ->
      vm.tr("OK: ver / aviso · Menú: recordatorio", "OK: watch / remind · Menu: reminder")
    id.startsWith("filter-genre") || id.startsWith("filter-year") || id.startsWith("filter-score") ->
      vm.tr("OK: aplicar filtro", "OK: apply filter")
    id.startsWith("home-") -> vm.tr("OK: abrir · Menú: configuración", "OK: open · Menu: settings")
    else -> vm.tr("OK: seleccionar", "OK: select")
  }
  val back = vm.tr(" · Atrás: volver", " · Back: return")
  // For example, a focused "home-" id in English yields "Arrows: move · OK: open · Menu: settings
  // · Back: return".
  return vm.tr("Flechas: mover · ", "Arrows: move · ") + action + back
}

@Composable
/** Compact progress bar with the remaining time. */
fun CompactProgressSummary(
  vm: DemoViewModel,
  e: Entry,
) {
  // Nothing is drawn without a progress record. The duration prefers the record's positive value
  // and otherwise falls back to the entry's, which can still be zero or negative, hence the check
  // below.
  val progress = vm.progress(e) ?: return
  val duration = progress.durationMs?.takeIf { it > 0 } ?: e.durationMs ?: return
  if (duration <= 0) return
  Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // A completed record forces a full bar, and other positions are clamped. For example, 30 000
    // ms of 120 000 ms gives 0.25, and a position past the duration gives 1.
    val fraction = remember(progress, duration) {
      { if (progress.completed) 1f else (progress.positionMs / duration.toFloat()).coerceIn(0f, 1f) }
    }
    LinearProgressIndicator(fraction, Modifier.weight(1f).height(3.dp), color = accent, trackColor = active)
    // The remaining time is duration minus position, so the example above passes 90 000 ms.
    Txt(
      if (progress.completed) vm.tr("Finalizada", "Completed")
      else "${remainingTime(duration - progress.positionMs)}${vm.tr(" restantes", " left")}",
      12,
      muted,
      maxLines = 1,
    )
  }
}

@Composable
fun PersonDialog(vm: DemoViewModel) {
  // The dialog exists only while personOpen is set; both dismissing and the button go through
  // vm.closePerson.
  if (!vm.personOpen) return
  val scroll = rememberLazyListState()
  val scroller = rememberCoroutineScope()
  // Names the close action's id as the requested focus target for the controls inside the dialog.
  CompositionLocalProvider(LocalRequestedFocus provides "person-close") {
    // Each D-pad step animates by half the list's viewport height, so a 760 px viewport scrolls
    // 380 px per press.
    AlertDialog(
      onDismissRequest = vm::closePerson,
      containerColor = panel,
      // D-pad Up/Down scroll the profile text.
      modifier = Modifier.width(820.dp).readingKeys(
        scroller,
        remember(scroll) { { direction -> scroll.animateScrollBy(direction * scroll.layoutInfo.viewportSize.height / 2) } },
      ),
      properties = DialogProperties(usePlatformDefaultWidth = false),
      title = { Txt(vm.personDetails?.name ?: vm.tr("Ficha del actor", "Actor profile"), 24, bold = true) },
      text = {
        LazyColumn(
          state = scroll,
          verticalArrangement = Arrangement.spacedBy(12.dp),
          modifier = Modifier.heightIn(max = 380.dp),
        ) {
          // The loading, details and error items are independent, so the spinner, the profile and
          // an error can appear together.
          if (vm.personLoading) item {
            CircularProgressIndicator(color = accent)
            Txt(vm.tr("Cargando información de TMDB…", "Loading TMDB information…"), 16, muted)
          }
          vm.personDetails?.let { person ->
            item {
              Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                (vm.session?.entry ?: vm.selected)?.let {
                  // The current session entry, or else the selected entry, serves as a template:
                  // its id, title and image are replaced with the person's so the photo is drawn
                  // by the normal poster component.
                  Poster(it.copy(item = it.item.copy(id = "person-${person.id}", title = person.name), image = person.image), Modifier.width(120.dp).height(165.dp))
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                  if (person.birthday.isNotBlank()) Txt(vm.tr("Nacimiento: ", "Born: ") + person.birthday, 16)
                  if (person.birthplace.isNotBlank()) Txt(person.birthplace, 16, muted)
                  Txt("TMDB", 13, accent)
                }
              }
            }
            item {
              // With a blank biography, the message depends on the "tmdb-bio-other" setting, which
              // defaults to "Activado"; any other value gets text pointing to where another
              // language can be enabled.
              if (person.biography.isNotBlank()) {
                // The language name is rendered in the UI language's locale. For example, tag "en"
                // shown under a Spanish locale reads "inglés".
                if (person.biographyLanguage.isNotBlank()) {
                  Txt(
                    vm.tr("Idioma de la biografía: ", "Biography language: ") +
                      java.util.Locale.forLanguageTag(person.biographyLanguage)
                        .getDisplayLanguage(java.util.Locale.forLanguageTag(UiLanguages.tmdb(vm.language))),
                    14,
                    accent,
                  )
                }
                // Up to 80 lines are allowed here; the list itself is capped at 380 dp and scrolls
                // with the D-pad.
                Txt(person.biography, 17, muted, maxLines = 80)
              } else Txt(
                if (vm.setting("tmdb-bio-other", "Activado") == "Activado")
                  vm.tr("No hay biografía disponible en los idiomas consultados.", "No biography is available in the checked languages.")
                else vm.tr(
                  "No hay biografía en este idioma. Puedes habilitar otro idioma disponible en Configuración → TMDB → Mostrar biografías en otro idioma. El administrador también puede ajustarlo en la configuración de tu perfil.",
                  "No biography in this language. Enable another available language in Settings → TMDB → Show biographies in another language. The administrator can also change it in your profile settings.",
                ),
                17,
                muted,
                maxLines = 8,
              )
            }
          }
          // The error text is shown after any details as its own item.
          if (vm.personError.isNotBlank()) item { Txt(vm.personError, 16, muted, maxLines = 5) }
        }
      },
      confirmButton = { Action(vm, "person-close", vm.tr("Volver al reparto", "Back to cast")) { vm.closePerson() } },
    )
  }
}

/**
 * Update result grouped by source, with a detail panel for the selected source.
 */
@Composable
fun UpdateResultDialog(vm: DemoViewModel, rows: List<String>) {
  // Reading the nonce here makes the LaunchedEffect at the end restart on each increment; it is
  // the only trigger for moving focus between cards.
  val nonce = vm.focusNonce
  // Rows "Main · Movies: 1.234" and "Main · EPG: 12" become one group keyed "Main" holding both
  // rows; groupBy keeps first-seen order, and rows without " · " go to the informational list
  // instead.
  val grouped = remember(rows) { rows.filter { it.contains(" · ") }.groupBy { it.substringBefore(" · ") }.entries.toList() }
  val informational = remember(rows) { rows.filter { !it.contains(" · ") } }
  // The selection and the focus requesters are keyed on rows, so a new report resets the selection
  // to the first card and rebuilds one requester per group.
  var selected by remember(rows) { mutableIntStateOf(0) }
  val sourceState = rememberLazyListState()
  val requesters = remember(rows) { grouped.map { FocusRequester() } }
  // Focus returns to a previously focused card or the close action; anything else is ignored.
  val restoreFocus = vm.lastFocus[vm.page]?.takeIf { it.startsWith("update-card-") || it == "update-report-close" }
  CompositionLocalProvider(LocalRequestedFocus provides restoreFocus) {
    AlertDialog(
      onDismissRequest = vm::closeUpdateReport,
      containerColor = background,
      modifier = Modifier.width(1080.dp),
      properties = DialogProperties(usePlatformDefaultWidth = false),
      title = {
        Column(verticalArrangement = Arrangement.Top) {
          Brand()
          Spacer(Modifier.height(8.dp))
          Txt(vm.tr("Resultado de actualización", "Update result"), 27, bold = true)
          Txt(vm.tr("Flechas: recorrer listas · OK: ver detalle", "Arrows: browse sources · OK: view details"), 14, muted)
        }
      },
      text = {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(9.dp)) {
          Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Txt(vm.tr("Lista", "Source"), 14, accent, bold = true, modifier = Modifier.weight(1.5f))
            MediaKind.entries.forEach { Txt(if (it == MediaKind.CHANNEL) "TV" else vm.label(it), 13, accent, bold = true, modifier = Modifier.weight(1f)) }
            Txt("EPG", 14, accent, bold = true, modifier = Modifier.weight(1.2f))
            Txt(vm.tr("Estado", "Status"), 14, accent, bold = true, modifier = Modifier.weight(1f))
          }
          // The fixed 190 dp height shows only a few cards, so the focus effect may have to scroll
          // before focusing.
          LazyColumn(Modifier.fillMaxWidth().height(190.dp), verticalArrangement = Arrangement.spacedBy(6.dp), state = sourceState) {
            // Items are keyed by position, so a card's identity follows its index rather than its
            // source name.
            itemsIndexed(grouped, key = { index, _ -> index }) { index, row ->
              // The source's rows without its name: the catalogue counts, the "EPG: …" line and
              // any warning or error.
              val lines = row.value.map { it.substringAfter(" · ") }
              val epg = lines.firstOrNull { it.startsWith("EPG: ") }
              // The catalogue line is the first whose text starts with some media-kind label
              // followed by ": ".
              val catalogue = lines.firstOrNull { line -> MediaKind.entries.any { line.startsWith(vm.label(it) + ": ") } }
              TvBox(
                vm, "update-card-$index",
                Modifier.fillMaxWidth().focusRequester(requesters[index]).onPreviewKeyEvent {
                  val event = it.nativeKeyEvent
                  // Only Up and Down are intercepted, so OK still reaches the card's click
                  // handler.
                  if (event.keyCode !in listOf(AKeyEvent.KEYCODE_DPAD_UP, AKeyEvent.KEYCODE_DPAD_DOWN)) {
                    return@onPreviewKeyEvent false
                  }
                  if (event.action == AKeyEvent.ACTION_DOWN) {
                    // For example, Down on card 2 of 4 gives 3, which selects it, records
                    // "update-card-3" and bumps the nonce. Up on card 0 gives -1, which is outside
                    // the range, so the key is simply consumed.
                    val next = index + if (event.keyCode == AKeyEvent.KEYCODE_DPAD_DOWN) 1 else -1
                    if (next in grouped.indices) {
                      selected = next
                      vm.lastFocus[vm.page] = "update-card-$next"
                      vm.focusNonce++
                    } else if (event.keyCode == AKeyEvent.KEYCODE_DPAD_DOWN) {
                      // Moving down past the last card focuses the close button
                      vm.lastFocus[vm.page] = "update-report-close"
                      // Without this bump, the close target written just above would not trigger
                      // the focus effect.
                      vm.focusNonce++
                    }
                  }
                  // Both press and release of Up/Down are consumed, so default traversal never
                  // runs inside the list.
                  true
                },
                selected = selected == index,
                onClick = {
                  resultDetail(grouped, index)?.let { detail -> vm.notice = Notice(detail.first, detail.second) }
                },
              ) {
                // The catalogue row is missing when the import failed, and "ERROR" marks a kind
                // whose previous data was kept; any further row is a warning.
                UpdateResultDialogRow(row.key, epg?.removePrefix("EPG: "), vm, catalogue == null || "ERROR" in catalogue, lines.size > listOfNotNull(epg, catalogue).size, catalogue.orEmpty())
              }
            }
          }
          // The detail panel follows the selected index, which changes only through the key
          // handler, not through clicks.
          resultDetail(grouped, selected)?.let { (title, body) ->
            Column(Modifier.fillMaxWidth().background(panel, RoundedCornerShape(10.dp)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
              Txt(title, 18, accent, bold = true, maxLines = 1)
              Txt(body, 14, muted, maxLines = 3)
            }
          }
          // Rows without a source prefix are shown together, limited to two lines.
          if (informational.isNotEmpty()) Txt(informational.joinToString("\n"), 13, muted, maxLines = 2)
        }
      },
      confirmButton = { Action(vm, "update-report-close", vm.tr("Aceptar", "OK")) { vm.closeUpdateReport() } },
    )
  }
  // Bring the remembered card into view, wait a frame, then focus it.
  LaunchedEffect(nonce) {
    // For "update-report-close", removePrefix leaves the text unchanged and toIntOrNull returns
    // null, so this effect does nothing for that target.
    val index = vm.lastFocus[vm.page]?.removePrefix("update-card-")?.toIntOrNull()
    if (index != null && index in requesters.indices) {
      if (sourceState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
        // Scrolls so the target lands third from the top when possible: index 5 scrolls to 3, and
        // index 1 scrolls to 0.
        sourceState.scrollToItem((index - 2).coerceAtLeast(0))
      }
      // Waiting one frame lets the scrolled-in card compose and attach its requester; requestFocus
      // throws on an unattached requester, which runCatching absorbs.
      withFrameNanos { }
      runCatching { requesters[index].requestFocus() }
    }
  }
}

/**
 * The title is the source name, and the body is its rows with the source prefix removed (a row
 * without " · " stays whole). An out-of-range index, including any index when there are no groups,
 * gives null.
 */
private fun resultDetail(grouped: List<Map.Entry<String, List<String>>>, selected: Int): Pair<String, String>? =
  grouped.getOrNull(selected)?.let { it.key to it.value.joinToString("\n") { row -> row.substringAfter(" · ", row) } }

@Composable
private fun BoxScope.UpdateResultDialogRow(
    name: String,
    epg: String?,
    vm: DemoViewModel,
    failure: Boolean,
    warning: Boolean,
    catalogue: String,
) {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Txt(name, 16, bold = true, modifier = Modifier.weight(1.5f), maxLines = 1)
        // One column per media kind, with the count read from the catalogue summary
        MediaKind.entries.forEach { kind ->
            val count = Regex(Regex.escape(vm.label(kind)) + ": ([0-9.,]+)").find(catalogue)
                ?.groupValues
                ?.get(1)
                ?.trimEnd('.', ',')
                ?: "—"
            // The escaped label is followed by a captured run of digits, dots and commas, with
            // trailing separators trimmed: "Movies: 1.234." gives "1.234". An empty catalogue
            // after a failure shows "—" in every column.
            Txt(count, 16, bold = true, modifier = Modifier.weight(1f), maxLines = 1)
        }
        val guide = epg
        Txt(
            when {
                guide == null -> vm.tr("Sin confirmar", "Unconfirmed")
                // A missing EPG line reads as unconfirmed, text starting with a digit counts as
                // updated, and any other text is treated as a notice.
                Regex("^[0-9]").containsMatchIn(guide) -> vm.tr("Actualizada", "Updated")
                else -> vm.tr("Con aviso", "With notice")
            },
            14,
            muted,
            modifier = Modifier.weight(1.2f),
            maxLines = 1,
        )
        Txt(
            when {
                // Failure is checked before warning; both use the amber colour, and only a clean
                // import uses the accent colour.
                failure -> vm.tr("Error", "Error")
                warning -> vm.tr("Con aviso", "With notice")
                else -> vm.tr("Actualizada", "Updated")
            },
            14,
            if (failure || warning) Color(0xFFFFD166) else accent,
            bold = true,
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
    }
}
