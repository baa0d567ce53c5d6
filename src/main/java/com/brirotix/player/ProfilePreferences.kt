/*
 * Builds an admin-only settings screen for the profile being edited: a left column of section
 * buttons and a right pane that shows caption settings, the child schedule screen, or a lazy list
 * of option rows. The selected section is stored per profile id in vm.managedSections, so it
 * outlives recomposition and each profile keeps its own choice. The list rows come from SettingRow
 * values and are drawn by SettingRowItem. A separate favorite button reads the view model's state
 * revision, so its label follows favorite changes.
 */
package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.Entry
import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.UiLanguages

@Composable
fun ProfilePreferences(vm: DemoViewModel) {
    // Nothing is drawn for non-admins or when no profile is being edited.
    if (!vm.isAdmin) return
    val profile = vm.editingProfile ?: return
    // Read so that profile changes trigger recomposition.
    @Suppress("UNUSED_VARIABLE") val revision = vm.profileRevision
    // getOrPut creates the "General" default only the first time a profile id is seen. Later
    // passes get the same MutableState, so the selection is not reset.
    val section = vm.managedSections.getOrPut(profile.id) { mutableStateOf("General") }
    val sectionIds = buildList {
        add("General" to vm.tr("General", "General"))
        add("Playback" to vm.tr("Reproducción", "Playback"))
        add("Captions" to vm.tr("Personalizar subtítulos", "Customize subtitles"))
        // The "Time" section is added only for child profiles, so adult profiles list three
        // sections.
        if (profile.child) add("Time" to vm.tr("Horarios y máximo diario", "Schedule and daily maximum"))
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(13.dp)) {
        Txt(vm.tr("Configuración de ", "Settings for ") + profile.name, 25, bold = true)
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            Column(Modifier.width(220.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                // Each button gets a key built from its section id, whether that id equals the
                // current section, and whether it is the first entry.
                sectionIds.forEachIndexed { index, (id, title) ->
                    Action(vm, "managed-section-$id", title, Modifier.fillMaxWidth(), section.value == id, index == 0) {
                        // When leaving "Time" while the parental editor is non-null, the section
                        // change happens only inside the callback given to parental.leave.
                        if (section.value == "Time" && vm.features.parental.editor != null) {
                            vm.features.parental.leave { section.value = id }
                        } else section.value = id
                    }
                }
                Action(vm, "managed-settings-back", vm.tr("Volver", "Back"), Modifier.fillMaxWidth()) { vm.back() }
            }
            // "Captions" and "Time" get their own screens. "General" and "Playback" both fall
            // through to the row list.
            when (section.value) {
                "Captions" -> Box(Modifier.weight(1f)) { CaptionSettings(vm, profile.id) }
                "Time" -> Box(Modifier.weight(1f)) { KidsPlanScreen(vm) }
                else -> LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    settingRows(vm, section, profile)
                }
            }
        }
    }
}

private fun LazyListScope.settingRows(vm: DemoViewModel, section: MutableState<String>, profile: FamilyProfile) {
    // A "General" section gives six fixed rows. Any other value gives five playback rows plus one
    // preview row per MediaKind entry.
    val rows = if (section.value == "General") listOf(
        SettingRow("language", vm.tr("Idioma", "Language"), UiLanguages.names, vm.language),
        SettingRow("theme", vm.tr("Color de la app", "App color"), listOf("Cyan", "Blue", "Green", "Gold", "Purple"), "Cyan"),
        SettingRow("hour", vm.tr("Formato de hora", "Time format"), listOf("24 h", "12 h"), "24 h"),
        SettingRow("catalog-entry", vm.tr("Al entrar a TV, películas o series", "When opening TV, movies or series"), listOf("Última ubicación", "Todos"), "Última ubicación"),
        SettingRow("latest-limit", vm.tr("Últimos agregados", "Recently added"), listOf("100", "50", "30"), "100"),
        SettingRow("tmdb-bio-other", vm.tr("TMDB: mostrar biografías en otro idioma disponible", "TMDB: show biographies in another available language"), listOf("Desactivado", "Activado"), "Activado"),
    ) else buildList {
        add(SettingRow("series-auto-next", vm.tr("Reproducir siguiente episodio automáticamente", "Play next episode automatically"), listOf("Activado", "Desactivado"), "Activado"))
        add(SettingRow("playback-engine", vm.tr("Reproductor predeterminado", "Default player"), listOf("Principal", "Alternativo"), "Principal"))
        add(SettingRow("aspect", vm.tr("Imagen", "Picture"), listOf("Ajustar", "Rellenar", "Zoom", "16:9", "4:3"), "Ajustar"))
        add(SettingRow("audio", vm.tr("Audio preferido", "Preferred audio"), UiLanguages.names, "Español (Latinoamérica)"))
        add(SettingRow("subtitles", vm.tr("Subtítulos", "Subtitles"), listOf("Desactivados", "Activado"), "Desactivados"))
        // Preview rows default to "Activado" only for MediaKind.CHANNEL. Every other kind starts
        // as "Desactivado".
        MediaKind.entries.forEach { kind ->
            add(SettingRow("preview-$kind", vm.tr("Vista en Inicio: ", "Home preview: ") + vm.label(kind), listOf("Activado", "Desactivado"), if (kind == MediaKind.CHANNEL) "Activado" else "Desactivado"))
        }
    }
    // Lazy item keys come from row.key, so keys must stay unique across the list. The enum values
    // make each "preview-$kind" key distinct. Each row's position is found again with indexOf on
    // the same list.
    items(rows, key = { it.key }) { row ->
        SettingRowItem(rows, rows.indexOf(row), vm, profile)
    }
}

@Composable
fun FavoriteAction(vm: DemoViewModel, entry: Entry, modifier: Modifier = Modifier) {
    // Read so that state changes trigger recomposition.
    @Suppress("UNUSED_VARIABLE") val revision = vm.stateRevision
    // The action id includes the item id, and the label is picked from isFavorite each time the
    // revision read above triggers recomposition.
    Action(vm, "title-favorite-${entry.item.id}", if (vm.isFavorite(entry)) vm.tr("Quitar de Favoritos", "Remove from Favorites") else vm.tr("Agregar a Favoritos", "Add to Favorites"), modifier) { vm.toggleFavorite(entry) }
}
