/*
 * Composable rows for a managed profile's pages: the category and title switches of the
 * restrictions page, the per-profile setting choices, the TMDB metadata setup and a weekly plan's
 * time windows. Each row reads the profile or view-model state to draw itself. It writes back only
 * through view-model calls such as toggleRestriction, saveManaged, setManagedSetting and the TMDB
 * actions, so the next composition shows the new state. Both restriction rows work out visibility
 * from the same profile sets, and a title row is disabled whenever its category is blocked.
 */
package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.KidsWindow
import com.brirotix.player.domain.ProfileRules
import com.brirotix.player.domain.RestrictionIndex

/**
 * A category of the restrictions page: OK shows or hides it for the profile, holding OK 2 s
 * opens its titles. The first row links up to "Marcar todas".
 */
@Composable
fun CategoryRestrictionRow(name: String, owner: FamilyProfile, vm: DemoViewModel, focus: FocusRequester?, firstFocus: FocusRequester?, index: RestrictionIndex?) {
    // Access lists are keyed by the page's current source and kind, so the result depends on what
    // vm.restrictionSource and vm.restrictionKind hold when this row is composed.
    val group = ProfileRules.groupKey(vm.restrictionSource, vm.restrictionKind)
    // A group with no access list allows every name, because null != false is true. With
    // categoryAccess[group] = {"Drama"}, the name "Comedy" gives false and is hidden. A name that
    // is in the list is still hidden when its category key is in blockedCategories.
    val visible = owner.categoryAccess[group]?.contains(name) != false &&
        ProfileRules.categoryKey(vm.restrictionSource, vm.restrictionKind, name) !in owner.blockedCategories
    // The long press sets the category and the titles flag, then increments restrictionFocusReset,
    // so that value changes on every press, even when the same category is opened again.
    TvBox(
        vm, "block-category-$name",
        Modifier.fillMaxWidth().focusProperties { if (firstFocus != null) up = firstFocus },
        selected = visible,
        focusRequester = focus,
        onLongClick = {
            vm.restrictionCategory = name
            vm.restrictionTitles = true
            vm.restrictionFocusReset++
        },
        longPressMs = 2_000L,
        onClick = { vm.toggleRestriction(name) },
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Txt((if (visible) "☑ " else "☐ ") + name, 16, modifier = Modifier.weight(1f), maxLines = 1)
            // The title count appears only when an index is supplied; without one the row shows
            // just the name and its state.
            index?.let { Txt(count(it.count(name)), 13, muted, maxLines = 1) }
            Txt(if (visible) vm.tr("Visible", "Visible") else vm.tr("Oculta", "Hidden"), 13, if (visible) accent else muted, maxLines = 1)
        }
    }
}

/** A title of a category on the restrictions page: OK hides it for the profile, or shows it again. */
@Composable
fun TitleRestrictionRow(entry: Entry, owner: FamilyProfile, vm: DemoViewModel, categoryBlocked: Boolean) {
    val key = ProfileRules.itemKey(entry)
    // A blocked category hides all its titles whatever blockedItems holds, and the action is then
    // disabled, so a title's own block can't be changed until the category is shown again.
    val visible = !categoryBlocked && key !in owner.blockedItems
    Action(
        vm, "block-title-${entry.item.id}", (if (visible) "☑ " else "☐ ") + entry.item.title, Modifier.fillMaxWidth(),
        selected = visible, enabled = !categoryBlocked,
    ) {
        // Toggles the title's key: a key that is present is removed and an absent one is added.
        // The profile is saved as a copy with the new set, and its other fields stay as they were.
        vm.saveManaged(owner.copy(blockedItems = if (key in owner.blockedItems) owner.blockedItems - key else owner.blockedItems + key))
    }
}

/** One setting of a managed profile's preferences (General or Playback). */
@Composable
fun SettingRowItem(rows: List<SettingRow>, index: Int, vm: DemoViewModel, profile: FamilyProfile) {
    // index must be within rows; only the row at index 0 asks for initial focus.
    val row = rows[index]
    // The shown value is read from the repository for this profile and falls back to row.fallback
    // when nothing is stored.
    SettingsChoice(
        vm, "managed-setting-${row.key}", row.title, row.values,
        vm.repo.profileSetting(profile.id, row.key, row.fallback),
        Modifier.fillMaxWidth(), initial = index == 0, display = { settingLabel(vm, it) },
    ) { vm.setManagedSetting(profile.id, row.key, it) }
}

/**
 * Settings → Metadata: the TMDB key (checked before TMDB is turned on), turning it off, and the
 * manual preparation of missing genres and years with its progress.
 */
@Composable
fun TmdbSetup(vm: DemoViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Txt("TMDB", 25, selected = true)
        Txt(
            vm.tr("TMDB añade reparto, fichas de actores, género y año. Necesita una clave de API propia.", "TMDB adds cast, actor profiles, genres and years. It needs your own API key."),
            16, muted, maxLines = 3,
        )
        // Until a key is configured, only the key field and the enable button are shown, and
        // return@Column ends the column there. The button stays disabled while the input is blank.
        if (!vm.tmdbConfigured) {
            InputButton(vm, "tmdb-key", vm.tr("Clave de API de TMDB", "TMDB API key"), vm.tmdbKeyInput, secret = true, maxLength = 256, trim = true) { vm.tmdbKeyInput = it }
            Action(vm, "tmdb-enable", vm.tr("Comprobar y activar", "Check and enable"), primary = true, enabled = vm.tmdbKeyInput.isNotBlank()) { vm.configureTmdb() }
            return@Column
        }
        Txt(vm.tr("TMDB está activado.", "TMDB is enabled."), 18, accent, bold = true)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Action(vm, "tmdb-prepare-open", vm.tr("Actualizar género y año del catálogo", "Update catalog genres and years")) { vm.tmdbPreparationOpen = true }
            Action(vm, "tmdb-disable", vm.tr("Desactivar TMDB", "Disable TMDB")) { vm.disableTmdb() }
        }
        // The preparation panel appears only after the update action sets tmdbPreparationOpen. The
        // chosen kind is one of All, Movie or Series, and any other value is labelled All.
        if (vm.tmdbPreparationOpen) {
            val progress = vm.tmdbPreparationProgress
            SettingsChoice(
                vm, "tmdb-prepare-kind", vm.tr("Contenido", "Content"), listOf("All", "Movie", "Series"), vm.tmdbPreparationKind,
                Modifier.fillMaxWidth(), initial = true,
                display = { when (it) { "Movie" -> vm.tr("Películas", "Movies"); "Series" -> vm.tr("Series", "Series"); else -> vm.tr("Todo", "All") } },
            ) { vm.tmdbPreparationKind = it }
            // The total > 0 guard keeps the fraction from dividing by zero before any work is
            // counted. For example, 250 checked of 1000 puts the bar at 0.25.
            if (progress.total > 0) {
                LinearProgressIndicator({ progress.checked.toFloat() / progress.total }, Modifier.fillMaxWidth(), color = accent, trackColor = active)
                Txt(
                    "${count(progress.checked)} / ${count(progress.total)} · " + vm.tr("listos ", "ready ") + count(progress.ready) +
                        " · " + vm.tr("sin datos ", "missing ") + count(progress.missing) + " · " + vm.tr("errores ", "errors ") + count(progress.errors),
                    14, muted, maxLines = 2,
                )
            }
            if (vm.tmdbSyncMessage.isNotBlank()) Txt(vm.tmdbSyncMessage, 15, accent, maxLines = 3)
            // Start and Pause swap on tmdbSyncRunning, so only one of them is shown at a time.
            if (vm.tmdbSyncRunning) Action(vm, "tmdb-prepare-pause", vm.tr("Pausar", "Pause")) { vm.pauseTmdbPreparation() }
            else Action(vm, "tmdb-prepare-start", vm.tr("Iniciar", "Start"), primary = true) { vm.startTmdbPreparation() }
        }
    }
}

/** A time window of the weekly plan's day; OK opens it in the range editor. */
@Composable
fun WindowRow(vm: DemoViewModel, index: Int, schedule: KidsWindow, onEdit: (Int) -> Unit) {
    // The label joins the window's start and end times through kidsTime. OK passes this row's
    // index, not the window itself, to onEdit.
    Action(vm, "week-window-$index", kidsTime(vm, schedule.from) + " – " + kidsTime(vm, schedule.until), Modifier.fillMaxWidth(), icon = Glyph.TIME) { onEdit(index) }
}
