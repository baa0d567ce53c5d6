/*
 * Builds the source pickers: a toolbar action that opens a dialog for choosing which of the
 * profile's permitted sources are visible, and per-entry controls for choosing which provider copy
 * of an entry to use. The action and dialog talk only through the view model: the action raises
 * vm.sourcePicker, and every dialog choice reaches vm.selectVisibleSources as a set of ids. While
 * open, the dialog moves the page's remembered focus key into itself and puts the earlier key back
 * on close. ProviderChoices draws either one button that hands a ChoiceRequest to vm.choicePicker
 * or an inline list, depending on player mode and media kind.
 */
package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.UnifiedLibrary

@Composable
fun SourceFilterAction(vm: DemoViewModel) {
  Action(vm, "source-filter", vm.sourceLabel,
    Modifier.widthIn(max = 240.dp)) { vm.sourcePicker = true }
}

@Composable
fun SourceFilterDialog(vm: DemoViewModel) {
  val page = vm.page
  // Read once at first composition, so the key put back on dispose is the one the page had before
  // the dialog moved focus.
  val previous = remember { vm.lastFocus[page] }
  var restoreVersion by remember { mutableIntStateOf(0) }
  // Move focus into the dialog while it is open.
  LaunchedEffect(Unit) {
    // The all-sources row exists only with three or fewer permitted sources, so otherwise focus
    // starts on the first source; with no sources the key becomes filter-null.
    vm.lastFocus[page] = if (vm.permittedSources.size <= 3) "filter-all"
      else "filter-${vm.permittedSources.firstOrNull()?.id}"
    // Bumping the nonce asks for the new focus key to be applied, and its value is kept so dispose
    // can tell whether anything requested focus afterwards.
    vm.focusNonce += 1
    restoreVersion = vm.focusNonce
  }
  // Restore the focus the page had before the dialog opened.
  DisposableEffect(Unit) {
    // Restores only while no focus was requested since the dialog took it; otherwise the focus set
    // meanwhile is kept.
    onDispose { if (vm.focusNonce == restoreVersion) previous?.let { vm.lastFocus[page] = it } ?: vm.lastFocus.remove(page) }
  }
  AlertDialog(
    onDismissRequest = { vm.sourcePicker = false },
    confirmButton = {
      Action(vm, "filter-close", vm.tr("Volver", "Back")) { vm.sourcePicker = false }
    },
    title = { Txt(vm.tr("Listas de este perfil", "Sources for this profile"), 23, bold = true) },
    text = {
      LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
          Txt(
            vm.tr("Elige hasta 3 listas para ver juntas", "Choose up to 3 sources to view together") +
              " · ${vm.visibleSources.size}/3",
            15,
            color = muted
          )
        }
        // Shown as selected when every permitted source is visible; passing null to
        // selectVisibleSources is the request for all of them.
        if (vm.permittedSources.size <= 3) {
          item {
            Action(
              vm,
              "filter-all",
              vm.tr("Todas mis listas", "All my sources"),
              Modifier.fillMaxWidth(),
              vm.visibleSources.size == vm.permittedSources.size,
              true
            ) { vm.selectVisibleSources(null) }
          }
        }
        items(vm.permittedSources, key = { it.id }) { source ->
          val selected = source in vm.visibleSources
          Action(
            vm,
            "filter-${source.id}",
            (if (selected) "✓  " else "") + source.name,
            Modifier.fillMaxWidth(),
            selected,
            true
          ) {
            // Toggles by id: a selected source is dropped and an unselected one appended, so
            // visible {A, B} plus a tap on C sends {A, B, C}.
            val next = if (selected) vm.visibleSources.filterNot { it.id == source.id }
              else vm.visibleSources + source
            vm.selectVisibleSources(next.map { it.id }.toSet())
          }
        }
      }
    },
    containerColor = panel
  )
}

@Composable
fun ProviderChoices(
  vm: DemoViewModel,
  entry: Entry,
  player: Boolean = false,
  modifier: Modifier = Modifier,
  focus: FocusRequester? = null
) {
  val providers = vm.providers(entry)
  // A single provider offers nothing to choose, so nothing is drawn.
  if (providers.size < 2) return
  // In the player the entry being played is itself the active provider; elsewhere the view model's
  // stored choice is used.
  val selected = if (player) entry else vm.selectedProvider(entry)
  // Series and movies outside the player get one compact button, and the full list opens through
  // vm.choicePicker.
  if (!player && entry.item.kind in setOf(MediaKind.SERIES, MediaKind.MOVIE)) {
    val key = "series-provider-${entry.item.id}"
    Action(
      vm,
      key,
      "${vm.tr("Fuente", "Source")}: ${vm.sourceName(selected)} ▾",
      modifier.fillMaxWidth(),
      icon = null,
      size = 14,
      focusRequester = focus
    ) {
      // Options are identified by ProfileRules.itemKey, and both callbacks map a key back to its
      // provider, yielding an empty label or no selection for an unknown key. With audio ES and no
      // quality the label is Name · ES; with neither, the lone prefix is trimmed to leave Name.
      vm.choicePicker = ChoiceRequest(
        key,
        vm.tr("Selecciona una lista", "Select a source"),
        providers.map { ProfileRules.itemKey(it) },
        ProfileRules.itemKey(selected),
        { identity ->
          providers.firstOrNull { ProfileRules.itemKey(it) == identity }?.let { source ->
            // Audio and quality details, without a dangling separator when both are missing.
            vm.sourceName(source) + listOfNotNull(
              UnifiedLibrary.audio(source),
              UnifiedLibrary.quality(source)
            ).joinToString(" · ", prefix = " · ").trimEnd(' ', '·')
          }.orEmpty()
        },
        { identity ->
          providers.firstOrNull { ProfileRules.itemKey(it) == identity }?.let {
            vm.selectProvider(entry, it)
          }
        },
        vm.page
      )
    }
    // Stops here so the inline list below is not drawn as well.
    return
  }
  Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
    if (!player) {
      Txt(vm.tr("Fuentes disponibles", "Available sources") + " · ${providers.size}", 14, accent, true)
    }
    // The player gets a taller list; elsewhere it stays short beside the details.
    LazyColumn(
      Modifier.fillMaxWidth().heightIn(max = if (player) 470.dp else 168.dp),
      verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
      // The focus key adds the row index and the first 12 characters of itemKey, and the active
      // row is the one whose item equals the selected entry's item.
      itemsIndexed(providers, key = { _, source -> ProfileRules.itemKey(source) }) { index, source ->
        val active = source.item == selected.item
        Action(
          vm,
          "${if (player) "player-provider" else "provider"}-$index-${ProfileRules.itemKey(source).take(12)}",
          vm.sourceName(source),
          Modifier.fillMaxWidth(),
          active
        ) {
          // Inside the player the choice switches the running playback; elsewhere it only records
          // the entry's chosen provider.
          if (player) vm.changePlaybackProvider(source)
          else vm.selectProvider(entry, source)
        }
      }
    }
    if (!player && entry.item.kind == MediaKind.SERIES) {
      Txt(vm.tr("Elige la lista y después el episodio.", "Choose a source, then an episode."), 12, color = muted)
    }
  }
}
