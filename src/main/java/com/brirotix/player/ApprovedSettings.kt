/*
 * Builds the Compose settings screens of a TV player: a shared bordered panel, D-pad link wiring,
 * and one screen each for the general/playback board, adult content, cleanup, connection and about
 * sections. The focusable controls here are PanelAction or SettingsChoice items, each named by a
 * string id. Each control's settingsLinks maps D-pad directions to other ids, or to the
 * "settings-<section>" id, and asks vm.focusRoutes to focus that target. settingsFirst gives the
 * id to focus first in a section. Adult visibility, the PIN, cache size and the last connection
 * test are read from DemoViewModel, and button presses call back into it.
 */
package com.brirotix.player

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp

import java.util.Locale

/**
 * Card wrapper shared by every section: dense shrinks padding from 16dp to 12dp and item spacing
 * from 12dp to 6dp, and the border is the accent colour at 65% alpha.
 */
@Composable
fun SettingsPanel(title: String, modifier: Modifier = Modifier, dense: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.background(panel, RoundedCornerShape(14.dp)).border(1.dp, accent.copy(.65f), RoundedCornerShape(14.dp))
            .padding(if (dense) 12.dp else 16.dp), verticalArrangement = Arrangement.spacedBy(if (dense) 6.dp else 12.dp), horizontalAlignment = Alignment.Start
    ) {
        // A blank title drops the header box entirely, which AboutSettings relies on by passing
        // "".
        if (title.isNotBlank()) Box(Modifier.fillMaxWidth().background(active.copy(.5f), RoundedCornerShape(7.dp)).padding(7.dp), contentAlignment = Alignment.TopStart) {
            Txt(title, 21, bold = true, maxLines = 2)
        }
        content()
    }
}
// D-pad navigation between settings; left and right swap for right-to-left locales.
fun Modifier.settingsLinks(vm: DemoViewModel, up: String? = null, down: String? = null, left: String? = null, right: String? = null) = onPreviewKeyEvent { event ->
    val e = event.nativeKeyEvent
    // Only locale tags beginning with "ar" count as right-to-left here; any other tag keeps left
    // and right as given.
    val rtl = vm.localeTag.startsWith("ar")
    val target = when (e.keyCode) { KeyEvent.KEYCODE_DPAD_UP -> up; KeyEvent.KEYCODE_DPAD_DOWN -> down; KeyEvent.KEYCODE_DPAD_LEFT -> if (rtl) right else left; KeyEvent.KEYCODE_DPAD_RIGHT -> if (rtl) left else right; else -> null }
    // A null target returns false, so the event is not consumed and Compose's default focus search
    // handles that direction.
    if (target != null) {
        // Both the key-down and key-up of a linked direction are consumed, but focus moves only on
        // ACTION_DOWN, so one press moves once.
        if (e.action == KeyEvent.ACTION_DOWN) {
            // Stores the target as this page's last focus before the request, so it is recorded
            // even when the request fails.
            vm.lastFocus[vm.page] = target
            // When no route is bound for the target id, focusNonce is incremented instead of
            // moving focus.
            if (!vm.focusRoutes.request(target)) vm.focusNonce++
        }
        true
    } else false
}
/**
 * Bordered Action button that also registers itself under id, so settingsLinks targets elsewhere
 * can focus it by that same string.
 */
@Composable fun PanelAction(vm: DemoViewModel, id: String, label: String, modifier: Modifier = Modifier, secondary: String? = null, onClick: () -> Unit) {
    // Keyed on id, so a button whose id changes (adults-pin versus adults-remove-pin) gets a fresh
    // FocusRequester.
    val focus = remember(id) { FocusRequester() }
    // Binds id to a lambda that focuses this button's requester.
    BindFocusRoute(vm, id) { focus.requestFocus() }
    Action(vm, id, label, modifier.border(1.dp, accent.copy(.45f), RoundedCornerShape(9.dp)), subtitle = secondary, focusRequester = focus, onClick = onClick)
}

/**
 * Maps a section name to the id of its first control. These ids match the ones built below, for
 * example "setting-language" from "setting-$key" with key "language". Unlisted sections give null.
 */
fun settingsFirst(section: String): String? = when (section) {
    "Cleanup" -> "clear-cache"; "Metadata" -> "tmdb-key"; "Captions" -> "caption-caption-custom"; "Connection" -> "speed-start"; "General" -> "setting-language"; "Playback" -> "setting-series-auto-next"; "Adults" -> "adults-toggle"; "Backup" -> "backup-open"; else -> null
}
@Composable
fun SettingsBoard(vm: DemoViewModel, rows: List<SettingRow>) {
    val general = vm.settingsSection == "General"
    // Two columns of setting keys per mode. The key order is also the D-pad order, and the same
    // index in the other column is the left/right neighbour.
    val columns = if (general) listOf(listOf("language", "theme", "hour", "latest-limit"), listOf("catalog-entry", "preview-CHANNEL", "preview-MOVIE", "preview-SERIES")) else listOf(listOf("series-auto-next", "playback-engine", "aspect"), listOf("buffer", "audio", "subtitles"))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        // vm.tr takes the Spanish text first and the English second. Column 0 is titled
        // Preferences (General) or Playback; column 1 is titled Navigation and home preview, or
        // Preferences.
        columns.forEachIndexed { i, keys ->
            SettingsPanel(vm.tr(if (i == 0) if (general) "Preferencias" else "Reproducción" else if (general) "Navegación y vista previa" else "Preferencias", if (i == 0) if (general) "Preferences" else "Playback" else if (general) "Navigation and home preview" else "Preferences"), Modifier.weight(1f)) {
                keys.forEachIndexed { pos, key ->
                    val row = rows.firstOrNull { it.key == key } ?: return@forEachIndexed
                    // language and latest-limit get no left or right links, leaving those
                    // directions to default focus search.
                    val optional = key in listOf("language", "latest-limit")
                    val other = columns[1 - i]
                    // Falls back to the other column's last key when that column is shorter. Both
                    // lists currently have equal length, so the same index is always used.
                    val opposite = other.getOrNull(pos) ?: other.last()
                    // Links: up goes to the previous key, or to the section id at pos 0. Down goes
                    // to the next key, or null at the end. Left goes to the section id from column
                    // 0 and to the opposite key from column 1. Right goes to the opposite key from
                    // column 0 only. Example, General "hour" (pos 2): up setting-theme, down
                    // setting-latest-limit, left settings-General, right setting-preview-MOVIE.
                    SettingsChoice(vm, "setting-$key", row.title, row.values, vm.setting(key, row.fallback), Modifier.fillMaxWidth().settingsLinks(vm, if (pos == 0) "settings-${vm.settingsSection}" else "setting-${keys[pos - 1]}", keys.getOrNull(pos + 1)?.let { "setting-$it" }, if (optional) null else if (i == 0) "settings-${vm.settingsSection}" else "setting-$opposite", if (optional || i == 1) null else "setting-$opposite"), display = { key2 -> settingLabel(vm, key2) }, compact = true) { vm.setSetting(key, it) }
                }
            }
        }
    }
    // Footer shown only for the non-General board.
    if (!general) Txt(vm.tr("Cada título conserva el reproductor que funcionó para esa fuente. Puedes cambiarlo durante la reproducción.", "Each title keeps the player that worked for that source. You can change it during playback."), 15, muted, maxLines = 3)
}
@Composable
fun AdultSettings(vm: DemoViewModel) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        SettingsPanel(vm.tr("Visibilidad", "Visibility"), Modifier.weight(1f)) {
            Symbol(Glyph.LOCK, vm.tr("Protección", "Protection"), Modifier.size(58.dp), accent)
            Txt(vm.tr(if (vm.adultVisible) "Contenido adulto visible" else "Contenido adulto bloqueado", if (vm.adultVisible) "Adult content visible" else "Adult content locked"), 21, accent, true, maxLines = 2)
            Txt(vm.tr(if (vm.adultVisible) "Puedes volver a ocultarlo cuando quieras." else "El contenido adulto permanece oculto.", if (vm.adultVisible) "You can hide it again at any time." else "Adult content stays hidden."), 16, muted, maxLines = 3)
            // The right link names whichever PIN button id is currently composed. It is null for
            // non-admins, who get no PIN button.
            PanelAction(vm, "adults-toggle", vm.tr(if (vm.adultVisible) "Bloquear adultos" else "Desbloquear adultos", if (vm.adultVisible) "Lock adult content" else "Unlock adult content"), Modifier.fillMaxWidth().settingsLinks(vm, "settings-Adults", null, "settings-Adults", if (!vm.isAdmin) null else if (vm.hasPin) "adults-remove-pin" else "adults-pin")) { vm.adultAction("toggle") }
        }
        SettingsPanel(vm.tr("PIN de protección", "Protection PIN"), Modifier.weight(1f)) {
            Symbol(Glyph.LOCK, "PIN", Modifier.size(58.dp), accent)
            Txt(vm.tr(if (vm.hasPin) "PIN configurado" else "Sin PIN de protección", if (vm.hasPin) "PIN configured" else "No protection PIN"), 21, accent, true)
            Txt(vm.tr("Protege el acceso al contenido adulto.", "Protects access to adult content."), 16, muted, maxLines = 3)
            // The id, label and action all switch on hasPin, so the button either creates ("set")
            // or removes ("remove") the PIN.
            if (vm.isAdmin) PanelAction(vm, if (vm.hasPin) "adults-remove-pin" else "adults-pin", vm.tr(if (vm.hasPin) "Eliminar PIN" else "Crear PIN de protección", if (vm.hasPin) "Remove PIN" else "Create protection PIN"), Modifier.fillMaxWidth().settingsLinks(vm, "settings-Adults", null, "adults-toggle", null)) { vm.adultAction(if (vm.hasPin) "remove" else "set") }
        }
    }
    Txt(vm.tr("Con PIN, el contenido vuelve a bloquearse al salir de la app. La clasificación depende del proveedor.", "With a PIN, content locks again when you leave the app. Classification depends on the provider."), 16, muted, maxLines = 3)
    Txt(vm.tr("Este PIN es independiente del PIN de entrada al perfil.", "This PIN is independent from the profile sign-in PIN."), 15, accent, maxLines = 2)
}
@Composable
fun CleanupSettings(vm: DemoViewModel) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        // The whole cache panel, including clear-cache and last-update, is composed only for
        // admins.
        if (vm.isAdmin) SettingsPanel(vm.tr("Caché antigua", "Old cache"), Modifier.weight(1.2f)) {
            Symbol(Glyph.REFRESH, vm.tr("Caché", "Cache"), Modifier.size(44.dp), accent)
            Txt(vm.tr("Caché administrada: ", "Managed cache: ") + bytesLabel(vm.cacheBytes), 20, accent, true)
            Txt(vm.tr("Limpieza manual · 7 días sin uso", "Manual cleanup · 7 days unused"), 17, bold = true)
            Txt(vm.tr("Elimina archivos regenerables sin uso durante al menos una semana. Conserva lo reciente para abrir imágenes y pantallas más rápido.", "Removes regenerable files unused for at least a week. Recent cache stays to open images and screens faster."), 15, muted, maxLines = 4)
            Txt(vm.tr("Al terminar se muestra el espacio liberado y la caché conservada.", "The result shows space freed and cache kept."), 14, muted, maxLines = 2)
            // Links: down to last-update, right across to clear-history, and up and left back to
            // the Cleanup section id.
            PanelAction(vm, "clear-cache", vm.tr(if (vm.cacheCleaning) "Limpiando caché antigua…" else "Limpiar caché antigua", if (vm.cacheCleaning) "Cleaning old cache…" else "Clean old cache"), Modifier.fillMaxWidth().settingsLinks(vm, "settings-Cleanup", "last-update", "settings-Cleanup", "clear-history")) { vm.clearCache() }
            PanelAction(vm, "last-update", vm.tr("Ver última actualización", "View last update"), Modifier.fillMaxWidth().settingsLinks(vm, "clear-cache", null, "settings-Cleanup", "clear-history")) {
                // Shows the diagnostics overview in a notice, or a fixed message when the overview
                // is blank.
                vm.notice = Notice(vm.tr("Última actualización", "Last update"), vm.repo.remote.diagnostics.overview().ifBlank { vm.tr("Aún no hay una actualización registrada.", "No update has been recorded yet.") })
            }
        }
        SettingsPanel(vm.tr("Historial del perfil", "Profile history"), Modifier.weight(1f)) {
            Symbol(Glyph.TIME, vm.tr("Historial", "History"), Modifier.size(58.dp), accent)
            Txt(vm.tr("Recientes, capturas y progreso.", "Recent items, stills and progress."), 19, bold = true, maxLines = 3)
            Txt(vm.tr("Los favoritos se conservan.", "Favorites are kept."), 16, muted, maxLines = 2)
            // The left link goes to clear-cache only when that button exists (admin); otherwise it
            // returns to the section id.
            PanelAction(vm, "clear-history", vm.tr("Borrar historial", "Clear history"), Modifier.fillMaxWidth().settingsLinks(vm, "settings-Cleanup", null, if (vm.isAdmin) "clear-cache" else "settings-Cleanup", null)) { vm.clearHistory() }
        }
    }
    if (vm.isAdmin) {
        Txt(vm.tr("La limpieza de caché conserva listas, catálogos, EPG, perfiles, favoritos, progreso, respaldos y datos TMDB.", "Cache cleanup keeps sources, catalogs, EPG, profiles, favorites, progress, backups and TMDB data."), 15, muted, maxLines = 3)
        Txt(vm.tr("Puede quedar caché reciente o protegida: es normal. No hay limpieza automática.", "Recent or protected cache may remain: this is normal. There is no automatic cleanup."), 14, accent, maxLines = 2)
        // The extra note appears only while cacheObservationWeek() is true.
        if (vm.cacheObservationWeek()) Txt(vm.tr("Durante la primera semana se registra el uso antes de limpiar la caché anterior.", "During the first week, usage is observed before cleaning older cache."), 13, muted, maxLines = 2)
    }
}
@Composable
fun ConnectionSettings(vm: DemoViewModel) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        SettingsPanel(vm.tr("Mide tu conexión", "Measure your connection"), Modifier.weight(.85f)) {
            Symbol(Glyph.STATS, vm.tr("Conexión", "Connection"), Modifier.size(68.dp), accent)
            Txt(vm.tr("Mide la conexión de este Fire TV.", "Measures this Fire TV connection."), 18, bold = true, maxLines = 3)
            Txt(vm.tr("Descarga y latencia hacia Cloudflare. La prueba transfiere datos; Wi-Fi, servidor y tráfico pueden afectar el resultado.", "Download and latency to Cloudflare. The test transfers data; Wi-Fi, server and traffic can affect results."), 15, muted, maxLines = 6)
            // Only up and left are linked. Down and right are left to default focus search.
            PanelAction(vm, "speed-start", vm.tr("Probar conexión", "Test connection"), Modifier.fillMaxWidth().settingsLinks(vm, "settings-Connection", null, "settings-Connection", null), onClick = vm::testConnection)
        }
        SettingsPanel(vm.tr("Última prueba de este perfil", "Last test for this profile"), Modifier.weight(1.25f)) {
            val result = vm.connectionResult
            // A null connectionResult means no test has run for this profile, so a placeholder
            // replaces the figures.
            if (result == null) Txt(vm.tr("Aún no has realizado una prueba en este perfil.", "No test has been run for this profile yet."), 20, muted, maxLines = 4)
            else {
                Txt(vm.tr("Velocidad de descarga", "Download speed"), 17)
                // Locale.US keeps a dot as the decimal separator in every locale, with one decimal
                // place: 12.34 shows as "12.3 Mbps".
                Txt(String.format(Locale.US, "%.1f Mbps", result.downloadMbps), 36, accent, true, maxLines = 1)
                Txt(vm.tr("Latencia: ", "Latency: ") + "${result.latencyMs} ms", 23, bold = true)
                Txt(vm.tr("Datos transferidos: ", "Data transferred: ") + bytesLabel(result.transferredBytes), 19)
                Txt(vm.tr("Realizada: ", "Measured: ") + updatedAt(result.measuredAt), 16, muted, maxLines = 2)
            }
        }
    }
}
@Composable
fun AboutSettings(vm: DemoViewModel) {
    // The empty title suppresses the header box, so the brand row is the first item in the card.
    SettingsPanel("", Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
            Brand(large = true); Txt("— http://www.player.example", 17, accent, maxLines = 1)
        }
        Txt(vm.tr("El lugar donde comienza la diversión.", "Where the fun begins."), 21, accent)
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) { Txt(vm.tr("Desarrollado por: Devhouse", "Developed by: Devhouse"), 18, bold = true); Txt("— http://www.devhouse.example", 18, accent) }
        // The version text is a fixed literal, not read at runtime.
        Txt(vm.tr("Número de versión: ", "Version: ") + "20261206111", 16)
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
        // This screen has no focusable controls and no settingsLinks wiring.
        SettingsPanel(vm.tr("Sobre la aplicación", "About the app"), Modifier.weight(1f)) { Txt(vm.tr("Start Point Player es un reproductor multimedia. No incluye canales, listas ni suscripciones. El usuario debe agregar fuentes para las que tenga autorización.", "Start Point Player is a media player. It does not include channels, playlists or subscriptions. Users must add sources they are authorized to access."), 17, muted, maxLines = 7) }
        SettingsPanel(vm.tr("Tecnología y créditos", "Technology and credits"), Modifier.weight(1f)) { Txt(vm.tr("Reproducción: AndroidX Media3 y LibVLC\nVideoLAN · LGPL 2.1\nInterfaz: Jetpack Compose\nRed: OkHttp", "Playback: AndroidX Media3 and LibVLC\nVideoLAN · LGPL 2.1\nInterface: Jetpack Compose\nNetwork: OkHttp"), 16, muted, maxLines = 5); Txt(vm.tr("Sin telemetría propia.", "No app telemetry."), 17, accent) }
    }
}
