/*
 * Builds the settings, source list and add-or-edit source screens of a TV-style Compose UI. All
 * three read their state from the DemoViewModel and hand user actions back to it. The settings
 * screen keeps a section column on the left and the selected section's content on the right. D-pad
 * moves between the two panes through focus keys and settingsLinks. The sources screen pairs a
 * focusable list of sources with a detail panel for the row that last held focus. The wizard
 * switches between a type picker and an input form based on vm.wizardStep.
 */
package com.brirotix.player

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.MediaKind
import com.brirotix.player.domain.SourceType
import com.brirotix.player.domain.UiLanguages
import java.time.ZoneId
import java.util.Locale

/**
 * Picks the largest unit the value reaches and shows one decimal place: 1536 gives "1.5 KB" and
 * 1048576 gives "1.0 MB". Values under 1024, negative ones included, print as raw bytes. Locale.US
 * keeps the decimal separator a dot on every device language.
 */
fun bytesLabel(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> "%.1f MB".format(Locale.US, bytes / 1024.0 / 1024)
    bytes >= 1024 -> "%.1f KB".format(Locale.US, bytes / 1024.0)
    else -> "$bytes B"
}

/**
 * The left column lists sections and drives vm.settingsSection; the right pane renders whichever
 * section is selected, and both are recomputed on every recomposition.
 */
@Composable
internal fun SettingsScreen(vm: DemoViewModel) {
    // Each pair holds a fixed internal key used for matching and focus keys, and a translated
    // title used only for display. Non-admins lose Metadata, Adults and Backup here, before
    // neighbour indices are taken, so up and down links skip the hidden entries.
    val sections = listOf(
        "General" to vm.tr("General", "General"),
        "Playback" to vm.tr("Reproducción", "Playback"),
        "Captions" to vm.tr("Personalizar subtítulos", "Customize subtitles"),
        "Metadata" to "TMDB",
        "Adults" to vm.tr("Adultos", "Adults"),
        "Cleanup" to vm.tr("Datos y limpieza", "Data & cleanup"),
        "Connection" to vm.tr("Prueba de conexión", "Connection test"),
        "Backup" to vm.tr("Respaldo y restauración", "Backup and restore"),
        "About" to vm.tr("Acerca de", "About"),
    ).filter { vm.isAdmin || it.first !in listOf("Metadata", "Adults", "Backup") }
    // Only General and Playback produce rows. In each SettingRow the last argument is one of the
    // options in the list before it.
    val rows = when (vm.settingsSection) {
        "General" -> listOf(
            SettingRow("language", vm.tr("Idioma", "Language"), UiLanguages.names, "English"),
            SettingRow("theme", vm.tr("Color de la app", "App color"), listOf("Cyan", "Blue", "Green", "Gold", "Purple"), "Cyan"),
            SettingRow("update-days", vm.tr("Actualizar al abrir cada", "Update on launch every"), (1..5).map { "$it" }, "2"),
            SettingRow("catalog-entry", vm.tr("Al entrar a TV, películas o series", "When opening TV, movies or series"), listOf("Última ubicación", "Todos"), "Última ubicación"),
            SettingRow("latest-limit", vm.tr("Últimos agregados", "Recently added"), listOf("100", "50", "30"), "100"),
            SettingRow("hour", vm.tr("Formato de hora", "Time format"), listOf("24 h", "12 h"), "24 h"),
        )
        "Playback" -> listOf(
            SettingRow("series-auto-next", vm.tr("Reproducir siguiente episodio automáticamente", "Play next episode automatically"), listOf("Activado", "Desactivado"), "Activado"),
            SettingRow("playback-engine", vm.tr("Reproductor predeterminado", "Default player"), listOf("Principal", "Alternativo"), "Principal"),
            SettingRow("aspect", vm.tr("Imagen", "Picture"), listOf("Ajustar", "Rellenar", "Zoom", "16:9", "4:3"), "Ajustar"),
            SettingRow("buffer", vm.tr("Búfer", "Buffer"), listOf("Estándar", "Rápido", "Estable"), "Estándar"),
            SettingRow("audio", vm.tr("Audio preferido", "Preferred audio"), UiLanguages.names, "Español (Latinoamérica)"),
            SettingRow("subtitles", vm.tr("Subtítulos", "Subtitles"), listOf("Desactivados", "Activado"), "Desactivados"),
        )
        else -> emptyList()
    }
    // One on/off row per MediaKind, in enum order. The last argument is "Activado" only for
    // CHANNEL.
    val previewRows = if (vm.settingsSection == "General") MediaKind.entries.map { kind ->
        SettingRow("preview-$kind", vm.tr("Vista en Inicio: ", "Home preview: ") + vm.label(kind), listOf("Activado", "Desactivado"), if (kind == MediaKind.CHANNEL) "Activado" else "Desactivado")
    } else emptyList()
    // The update-days row is built above but dropped here, so it never reaches the board; preview
    // rows follow the General rows.
    val visibleRows = (rows.filter { it.key != "update-days" } + previewRows)
    // Keyed on the section, so the effect reruns on every section change, and the cache is
    // measured again each time Cleanup is entered.
    LaunchedEffect(vm.settingsSection) {
        if (vm.settingsSection == "Cleanup") vm.measureCache()
    }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(17.dp), verticalAlignment = Alignment.Top) {
        Column(
            Modifier
                .width(235.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
        // Index neighbours give up and down focus targets. The first section has no previous key
        // and the last has no next key, both null.
        sections.forEachIndexed { index, (section, title) ->
            val focus = remember(section) { FocusRequester() }
            val focusKey = "settings-$section"
            BindFocusRoute(vm, focusKey) { focus.requestFocus() }
            val previousKey = sections.getOrNull(index - 1)?.let { "settings-${it.first}" }
            val nextKey = sections.getOrNull(index + 1)?.let { "settings-${it.first}" }
            // Moving right from a section lands on the first control of its content.
            val contentKey = when {
                // A Metadata section with TMDB preparation open targets its source control. For
                // non-admins, Cleanup targets clear-history. Otherwise settingsFirst decides, and
                // a null result falls back to the row's own key, so moving right stays on the row.
                section == "Metadata" && vm.tmdbPreparationOpen -> "tmdb-prep-source"
                section == "Cleanup" && !vm.isAdmin -> "clear-history"
                else -> settingsFirst(section)
            } ?: "settings-$section"
            // On click, focus is requested and the row's key is stored in lastFocus for the
            // current page before the section switches, so returning to this page can restore that
            // row.
            TvBox(
                vm,
                focusKey,
                Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .settingsLinks(vm, previousKey, nextKey, right = contentKey),
                selected = vm.settingsSection == section,
                focusRequester = focus,
                onClick = {
                    focus.requestFocus()
                    vm.lastFocus[vm.page] = "settings-$section"
                    vm.selectSettingsSection(section)
                },
            ) {
                Row(Modifier.fillMaxSize().padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                    // About and any key not listed fall through to the info glyph.
                    val glyph = when (section) {
                        "General" -> Glyph.SETTINGS
                        "Playback" -> Glyph.PLAY
                        "Captions" -> Glyph.SUBTITLES
                        "Metadata" -> Glyph.MOVIE
                        "Connection" -> Glyph.STATS
                        "Adults" -> Glyph.LOCK
                        "Cleanup" -> Glyph.REFRESH
                        "Backup" -> Glyph.FOLDER
                        else -> Glyph.INFO
                    }
                    // The title serves as the symbol's label as well as the visible text.
                    Symbol(glyph, title, Modifier.size(23.dp), accent)
                    Txt(title, 15, selected = vm.settingsSection == section, modifier = Modifier.weight(1f), maxLines = 2)
                }
            }
        }
        }
        // Keying the pane on the section throws away remembered state from the previous section,
        // so nothing, such as a scroll position, carries over when switching.
        key(vm.settingsSection) {
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The header title is looked up in the filtered list; a key missing from it yields empty
        // text. Metadata draws its own heading, so it gets no header here.
        if (vm.settingsSection != "Metadata") Txt(sections.firstOrNull { it.first == vm.settingsSection }?.second.orEmpty(), 25, selected = true)
        // Admin-only sections render an empty pane for non-admins even if settingsSection still
        // holds their key.
        when (vm.settingsSection) {
            "General", "Playback" -> SettingsBoard(vm, visibleRows)
            "Captions" -> CaptionSettings(vm, showTitle = false)
            "Connection" -> ConnectionSettings(vm)
            "Adults" -> if (vm.isAdmin) AdultSettings(vm)
            "Cleanup" -> CleanupSettings(vm)
            "Metadata" -> if (vm.isAdmin) TmdbSetup(vm)
            "Backup" -> if (vm.isAdmin) {
                // The context is read during composition because the click lambda below cannot
                // call composables.
                val context = LocalContext.current
                SettingsPanel(vm.tr("Tu configuración, protegida", "Your settings, protected"), Modifier.fillMaxWidth()) {
                    Symbol(Glyph.FOLDER, vm.tr("Respaldo", "Backup"), Modifier.size(65.dp), accent)
                    Txt(vm.tr("Guarda tus listas IPTV, perfiles, favoritos y preferencias en un archivo cifrado. Recupéralos en este Fire TV o en otro dispositivo.", "Save IPTV sources, profiles, favorites and preferences in an encrypted file. Recover them on this Fire TV or another device."), 19, color = muted, maxLines = 4)
                    Txt(vm.tr("Solo Principal puede acceder, con su PIN. No incluye catálogos descargados, programación EPG ni imágenes.", "Principal only, protected by PIN. Downloaded catalogs, EPG programmes and images are not included."), 17, color = accent, maxLines = 3)
                    // Up and left both return to the Backup section row.
                    PanelAction(vm, "backup-open", vm.tr("Abrir Respaldo y restauración", "Open backup and restore"), Modifier.widthIn(max = 470.dp).settingsLinks(vm, "settings-Backup", left = "settings-Backup")) {
                        context.startActivity(Intent(context, BackupActivity::class.java))
                    }
                }
            }
            "About" -> AboutSettings(vm)
        }
        }
        }
    }
}

/**
 * The left side lists the permitted sources and toggles their visibility. The right side shows
 * counts, account details and admin actions for the focused source.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun SourcesScreen(vm: DemoViewModel) {
    val sources = vm.permittedSources
    // Read so the screen recomposes when the sources change.
    vm.sourceRevision
    // Holds the id of the last focused row, starting at the first source or null when there are
    // none.
    var hovered by remember { mutableStateOf(sources.firstOrNull()?.id) }
    // If the hovered id no longer exists, for example after a delete, the detail panel falls back
    // to the first source. It is null only when the list is empty.
    val selected = sources.firstOrNull { it.id == hovered } ?: sources.firstOrNull()
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(22.dp)) {
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                Txt(vm.tr("Elige hasta 3 listas para ver juntas", "Choose up to 3 sources to view together"), 21, selected = true)
                Txt("${vm.visibleSources.size} / 3", 16, color = accent)
            }
            // "All my sources" appears only when every source fits within the limit of 3; passing
            // null hands the choice to selectVisibleSources.
            if (sources.size <= 3) item {
                Action(vm, "sources-all", vm.tr("Todas mis listas", "All my sources"), Modifier.fillMaxWidth()) { vm.selectVisibleSources(null) }
            }
            // Items are keyed by id, so a row's state follows its source when the list changes.
            itemsIndexed(sources, key = { _, source -> source.id }) { index, source ->
                TvBox(
                    vm,
                    "source-row-${source.id}",
                    Modifier.fillMaxWidth().height(58.dp).focusProperties {
                        // Explicit up and down links chain the rows in list order. A neighbour
                        // whose requester is not registered, for example one the lazy list has not
                        // composed yet, gets Cancel, which blocks the move instead of letting
                        // focus jump elsewhere. The first row keeps its default up and the last
                        // row its default down.
                        if (index > 0) up = vm.focusRequesters["source-row-${sources[index - 1].id}"] ?: FocusRequester.Cancel
                        if (index < sources.lastIndex) down = vm.focusRequesters["source-row-${sources[index + 1].id}"] ?: FocusRequester.Cancel
                    },
                    onFocused = { hovered = source.id },
                    focusRequester = vm.rememberFocus("source-row-${source.id}"),
                    selected = vm.visibleSources.any { it.id == source.id },
                    onClick = { vm.toggleVisibleSource(source.id) },
                ) { Txt(source.name, 16, modifier = Modifier.padding(11.dp), selected = vm.visibleSources.any { it.id == source.id }) }
            }
            // The add button takes initial focus only when there is no source to focus.
            if (vm.isAdmin) item { Action(vm, "sources-add", vm.tr("+ Agregar lista", "+ Add source"), Modifier.fillMaxWidth(), initialFocus = sources.isEmpty()) { vm.openWizard() } }
        }
        Column(
            Modifier.weight(1f).fillMaxHeight().background(panel, RoundedCornerShape(14.dp)).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            if (selected == null) Txt(vm.tr("Agrega una lista para empezar.", "Add a source to get started."), 23, selected = true)
            else {
                Txt(selected.name, 22, selected = true)
                Txt(if (selected.type == SourceType.XTREAM) "Xtream Codes" else "M3U", 16, color = accent)
                // Counts are read per source from the remote cache, and a kind missing from the
                // map shows as 0.
                val counts = vm.repo.remote.cache.savedCounts(selected.id)
                Txt(vm.tr("Entradas guardadas en esta lista", "Saved entries in this source"), 15, selected = true)
                MediaKind.entries.forEach { kind -> Txt("${vm.label(kind)}: ${count(counts[kind] ?: 0)}", 15) }
                Txt(vm.tr("La biblioteca reúne títulos idénticos y aplica los controles del perfil. Estos contadores muestran lo guardado por lista.", "The library groups identical titles and applies profile controls. These counts show entries saved per source."), 12, color = muted, maxLines = 2)
                if (vm.isAdmin) {
                    // Account details appear only for admins and only when the repository has info
                    // for this source.
                    vm.repo.remote.accountInfo(selected.id)?.let { info ->
                        Txt("${vm.tr("Estado", "Status")}: ${if (info.status.equals("active", true)) vm.tr("Activa", "Active") else info.status.orEmpty()}", 14)
                        // The expiry instant is shown as a date in the device's time zone, or as
                        // "not available" when null.
                        Txt("${vm.tr("Caducidad", "Expires")}: ${info.expiresAt?.atZone(ZoneId.systemDefault())?.toLocalDate()?.toString() ?: vm.tr("No disponible", "Not available")}", 14)
                        // A missing value on either side of the connection count shows as a dash.
                        Txt("${vm.tr("Conexiones en uso / máximas", "Connections in use / maximum")}: ${info.activeConnections ?: "—"} / ${info.maxConnections ?: "—"}", 14)
                    }
                    Action(vm, "source-edit-${selected.id}", vm.tr("Editar lista", "Edit source"), Modifier.fillMaxWidth()) { vm.openWizard(selected.id) }
                    Action(vm, "source-delete-${selected.id}", vm.tr("Eliminar lista", "Delete source"), Modifier.fillMaxWidth()) { vm.deleteSource(selected.id) }
                }
                Txt(vm.tr("Las listas pueden activarse juntas. Ocultarlas aquí no elimina sus datos.", "Multiple sources can be enabled together. Hiding one here does not delete its data."), 12, color = muted, maxLines = 2)
            }
        }
    }
}

/**
 * Step 0 asks for the source type. Any later step shows the input form, whose fields depend on
 * vm.wizardType.
 */
@Composable
internal fun WizardScreen(vm: DemoViewModel) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 100.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(13.dp)) {
        Txt(vm.tr(if (vm.editingSource == null) "Agregar lista" else "Editar lista", if (vm.editingSource == null) "Add source" else "Edit source"), 26, selected = true)
        if (vm.wizardStep == 0) {
            Txt(vm.tr("¿Qué tipo de lista tienes?", "Which type of source do you have?"), 20, color = muted)
            Action(
                vm,
                "wizard-xtream",
                "Xtream Codes",
                Modifier.fillMaxWidth(),
                initialFocus = true,
                subtitle = vm.tr("Servidor, usuario y contraseña", "Server, username and password"),
            ) {
                // The Xtream button passes "Xtream Codes" and the M3U button passes "Lista M3U".
                // The form below checks only for "Xtream Codes", so any other type is treated as
                // M3U.
                vm.chooseSourceType("Xtream Codes")
            }
            Action(vm, "wizard-m3u", "M3U", Modifier.fillMaxWidth(), subtitle = vm.tr("Enlace de una lista", "Playlist link")) { vm.chooseSourceType("Lista M3U") }
        } else {
            Txt(if (vm.wizardType == "Xtream Codes") "Xtream Codes" else "M3U", 17, color = accent)
            // The name is trimmed and limited to 60 characters.
            InputButton(vm, "wizard-name", vm.tr("Nombre de la lista", "Source name"), vm.wizardName, maxLength = 60, trim = true) { vm.wizardName = it }
            val serverLabel = if (vm.wizardType == "Xtream Codes") vm.tr("Servidor (HTTP o HTTPS)", "Server (HTTP or HTTPS)") else vm.tr("Enlace M3U", "M3U link")
            // For M3U the link field is masked like a password, and it accepts up to 8192
            // characters.
            InputButton(vm, "wizard-server", serverLabel, vm.wizardServer, secret = vm.wizardType != "Xtream Codes", maxLength = 8192) { vm.wizardServer = it }
            // Username and password fields exist only for Xtream, so an M3U source gets just a
            // name and a link.
            if (vm.wizardType == "Xtream Codes") {
                InputButton(vm, "wizard-user", vm.tr("Usuario", "Username"), vm.wizardUser, maxLength = 256) { vm.wizardUser = it }
                InputButton(vm, "wizard-password", vm.tr("Contraseña", "Password"), vm.wizardPassword, secret = true, maxLength = 512) { vm.wizardPassword = it }
            }
            // Saving is left entirely to saveWizard; the subtitle tells the user the catalog is
            // not refreshed as part of it.
            Action(vm, "wizard-save", vm.tr("Guardar", "Save"), Modifier.fillMaxWidth(), subtitle = vm.tr("Comprueba el acceso y guarda. El catálogo se actualiza después.", "Checks access and saves. Update the catalog afterwards.")) { vm.saveWizard() }
        }
    }
}
