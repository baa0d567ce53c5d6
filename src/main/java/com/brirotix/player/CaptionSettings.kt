/*
 * Styles media3 subtitle rendering from per-profile caption settings and provides a Compose screen
 * to edit them. Settings are strings under "caption-*" keys. The private applyCaptionStyle reads
 * them through a lookup function, so the same code styles the player's SubtitleView (through
 * DemoViewModel.setting) and the live preview (through the screen's local state). CaptionSettings
 * loads one owner's values into remembered state and writes each change to both the repository and
 * that state. It then bumps the view model's revision counters. The page picks the layout: a
 * side-by-side editor with a preview, or, inside the player, a compact scrolling list.
 */
package com.brirotix.player

import android.graphics.Typeface
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.text.Cue
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView

/**
 * Named colors as ARGB ints, shared by text and background choices; an unknown name falls back to
 * white for text and to a zero base for the background.
 */
private val captionColors = mapOf("White" to 0xFFFFFFFF.toInt(), "Yellow" to 0xFFFFE568.toInt(), "Cyan" to 0xFF65D5DD.toInt(), "Green" to 0xFF8FE0AE.toInt(), "Black" to 0xFF000000.toInt())
/**
 * Default value for each of the seven caption keys; also the keys the screen loads and the values
 * reset writes back, in map order with "caption-custom" first.
 */
private val defaults = mapOf("caption-custom" to "Desactivado", "caption-size" to "100", "caption-color" to "White", "caption-font" to "sans-serif", "caption-edge" to "Outline", "caption-background" to "Black", "caption-opacity" to "0")
/**
 * Does nothing when the player view has no subtitle view.
 */
fun applyCaptionStyle(vm: DemoViewModel, view: PlayerView) { view.subtitleView?.let { applyCaptionStyle(it, vm::setting) } }

/**
 * value is a (key, fallback) lookup; every setting read here goes through it.
 */
private fun applyCaptionStyle(subtitles: SubtitleView, value: (String, String) -> String) {
    // Customization counts as on only for the exact string "Activado"; any other stored text means
    // off.
    val custom = value("caption-custom", "Desactivado") == "Activado"
    // When off, styles and font sizes carried by the subtitle track apply; when on, they are
    // ignored so the chosen style wins.
    subtitles.setApplyEmbeddedStyles(!custom)
    subtitles.setApplyEmbeddedFontSizes(!custom)
    if (!custom) {
        // The off path restores the library default style and the default fractional size, so an
        // earlier custom style does not linger on a reused view.
        subtitles.setStyle(CaptionStyleCompat.DEFAULT)
        subtitles.setFractionalTextSize(0.0533f)
        return
    }
    val textColor = captionColors[value("caption-color", "White")] ?: android.graphics.Color.WHITE
    // Worked example: "50" gives alpha 50*255/100 = 127, so Black becomes 0x7F000000; the named
    // color's own alpha byte is masked off. Non-numeric text counts as 0, a fully transparent
    // background.
    val opacity = (value("caption-opacity", "0").toIntOrNull() ?: 0).coerceIn(0, 100)
    // The opacity percentage becomes the alpha byte of the background color.
    val backgroundColor = (opacity * 255 / 100) shl 24 or ((captionColors[value("caption-background", "Black")] ?: 0) and 0x00FFFFFF)
    // Any unrecognised edge name gives an outline, as does the default.
    val edgeType = when (value("caption-edge", "Outline")) { "None" -> CaptionStyleCompat.EDGE_TYPE_NONE; "Shadow" -> CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW; else -> CaptionStyleCompat.EDGE_TYPE_OUTLINE }
    // A window color of 0 keeps the area around the cue transparent, the edge is drawn in black,
    // and the typeface is looked up by its family name.
    subtitles.setStyle(CaptionStyleCompat(
        textColor, backgroundColor,
        0, edgeType,
        android.graphics.Color.BLACK, Typeface.create(value("caption-font", "sans-serif"), Typeface.NORMAL)
    ))
    // The size percentage, clamped to 50–200, scales the default fraction; for example "150" gives
    // 0.0533*150/100 ≈ 0.080 of the view height.
    subtitles.setFractionalTextSize((value("caption-size", "100").toFloatOrNull() ?: 100f).coerceIn(50f, 200f) * 0.0533f / 100f)
}

/**
 * owner picks whose settings are shown and edited, defaulting to the current profile.
 */
@Composable fun CaptionSettings(vm: DemoViewModel, owner: String = vm.profile.id, showTitle: Boolean = true) {
    // Keyed on owner, so switching owner reloads from the repository; missing entries take the
    // defaults.
    val values = remember(owner) { mutableStateOf(defaults.mapValues { (key, fallback) -> vm.repo.profileSetting(owner, key, fallback) }) }
    val rows = listOf("caption-custom" to vm.tr("Personalización", "Customization"), "caption-size" to vm.tr("Tamaño", "Size"), "caption-color" to vm.tr("Color del texto", "Text color"), "caption-font" to vm.tr("Fuente", "Font"), "caption-edge" to vm.tr("Borde", "Edge"), "caption-background" to vm.tr("Color de fondo", "Background color"), "caption-opacity" to vm.tr("Opacidad del fondo", "Background opacity"))
    val options = mapOf("caption-custom" to listOf("Desactivado", "Activado"), "caption-size" to listOf("75", "100", "125", "150", "200"), "caption-color" to listOf("White", "Yellow", "Cyan", "Green"), "caption-font" to listOf("sans-serif", "serif", "monospace"), "caption-edge" to listOf("Outline", "Shadow", "None"), "caption-background" to listOf("Black", "White"), "caption-opacity" to listOf("0", "25", "50", "75", "100"))
    // Writes only when editing one's own profile or as admin; otherwise a choice changes nothing.
    // Changing any style key also switches customization on so it takes effect. Repository and
    // local state receive the same entries, and both revision counters are bumped.
    fun set(key: String, value: String) { if (owner == vm.profile.id || vm.isAdmin) { vm.repo.setProfileSetting(owner, key, value); if (key != "caption-custom") vm.repo.setProfileSetting(owner, "caption-custom", "Activado"); values.value = values.value + (key to value) + if (key != "caption-custom") mapOf("caption-custom" to "Activado") else emptyMap(); vm.stateRevision++; vm.profileRevision++ } }

    // Outside the player, the style list sits beside a preview; inside the player, everything is
    // in one column.
    if (vm.page != Page.PLAYER) {
        Column(Modifier.fillMaxSize(), Arrangement.spacedBy(12.dp), Alignment.Start) {
            if (showTitle) Txt(vm.tr("Personalizar subtítulos", "Customize subtitles"), 25, bold = true)
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(16.dp), Alignment.Top) {
                SettingsPanel(vm.tr("Estilo del texto", "Text style"), Modifier.weight(1.1f)) {
                    rows.forEachIndexed { rowIndex, (key, label) ->
                        val controlName = "caption-$key"
                        // Each row's focus links point to the previous and next rows, the settings
                        // tab on the settings page, and the reset button. The control name is
                        // "caption-" plus the key, for example "caption-caption-size", which
                        // matches the reset button's link. Size and opacity values are shown with
                        // a percent sign.
                        SettingsChoice(vm, controlName, label, options.getValue(key), values.value.getValue(key),
                            Modifier.fillMaxWidth().settingsLinks(vm, rows.getOrNull(rowIndex - 1)?.let { "caption-${it.first}" } ?: if (vm.page == Page.SETTINGS) "settings-Captions" else null, rows.getOrNull(rowIndex + 1)?.let { "caption-${it.first}" }, if (vm.page == Page.SETTINGS) "settings-Captions" else null, "caption-reset"),
                            display = { settingLabel(vm, it) + if (key in listOf("caption-size", "caption-opacity")) "%" else "" }, compact = true) { set(key, it) }
                    }
                }
                SettingsPanel(vm.tr("Vista previa", "Preview"), Modifier.weight(1f)) {
                    // The preview reads local state rather than stored settings, so it changes as
                    // soon as a choice is made. After styling, it replaces the fractional size
                    // with a fixed 22sp scaled by the size percentage: 125 gives 27.5sp, and 22sp
                    // is used when customization is off.
                    AndroidView(factory = { SubtitleView(it) }, modifier = Modifier.fillMaxWidth().height(150.dp).background(Color(0xFF102030), RoundedCornerShape(12.dp)), update = {
                        applyCaptionStyle(it) { key, fallback -> values.value[key] ?: fallback }
                        val scale = if (values.value.getValue("caption-custom") == "Activado") (values.value.getValue("caption-size").toFloatOrNull() ?: 100f) / 100f else 1f
                        it.setFixedTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 22f * scale)
                        it.setCues(listOf(Cue.Builder().setText(vm.tr("Así se verán tus subtítulos", "This is how your subtitles will look")).build()))
                    })
                    Txt(vm.tr("Comprueba aquí los cambios de estilo.", "Check style changes here."), 17, muted, maxLines = 3)
                    Txt(vm.tr("Solo subtítulos de texto seleccionables. Los integrados en la imagen del vídeo no se pueden cambiar.", "Selectable text subtitles only. Subtitles drawn into the video cannot be changed."), 15, muted, maxLines = 5)
                    // Reset writes each default through set. Because set switches customization
                    // back on after each style key, the final call is needed to turn it off again.
                    PanelAction(vm, "caption-reset", vm.tr("Restablecer subtítulos", "Reset subtitles"), Modifier.fillMaxWidth().settingsLinks(vm, if (vm.page == Page.SETTINGS) "settings-Captions" else null, left = "caption-caption-custom")) { defaults.forEach { (key, value) -> set(key, value) }; set("caption-custom", "Desactivado") }
                }
            }
        }
    } else {
        // Player layout: a smaller preview, then the choices in a lazy list.
        Column(Modifier.fillMaxSize(), Arrangement.spacedBy(12.dp), Alignment.Start) {
            Txt(vm.tr("Personalizar subtítulos", "Customize subtitles"), 24, bold = true)
            AndroidView(factory = { SubtitleView(it) }, modifier = Modifier.fillMaxWidth().height(90.dp).background(Color(0xFF102030), RoundedCornerShape(12.dp)), update = {
                applyCaptionStyle(it) { key, fallback -> values.value[key] ?: fallback }
                val scale = if (values.value.getValue("caption-custom") == "Activado") (values.value.getValue("caption-size").toFloatOrNull() ?: 100f) / 100f else 1f
                it.setFixedTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 22f * scale)
                it.setCues(listOf(Cue.Builder().setText(vm.tr("Así se verán tus subtítulos", "This is how your subtitles will look")).build()))
            })
            Txt(vm.tr("Solo subtítulos de texto seleccionables. Los dibujados dentro del vídeo no se pueden cambiar.", "Selectable text subtitles only. Subtitles drawn into the video cannot be changed."), 14, muted, maxLines = 2)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The first row gets the key "panel-first" and initial focus; the others keep
                // "caption-" plus their key.
                items(rows) { (key, label) ->
                    val controlKey = if (vm.page == Page.PLAYER && key == rows.first().first) "panel-first" else "caption-$key"
                    SettingsChoice(vm, controlKey, label, options.getValue(key), values.value.getValue(key), Modifier.fillMaxWidth(), initial = key == rows.first().first, display = { settingLabel(vm, it) + if (key in listOf("caption-size", "caption-opacity")) "%" else "" }) { set(key, it) }
                }
                item {
                    // Same reset sequence as the editor layout, ending with customization switched
                    // off.
                    Action(vm, "caption-reset", vm.tr("Restablecer subtítulos", "Reset subtitles"), Modifier.fillMaxWidth()) { defaults.forEach { (key, value) -> set(key, value) }; set("caption-custom", "Desactivado") }
                }
            }
        }
    }
}
