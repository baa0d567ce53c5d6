/*
 * Composables for a children's schedule and parental screen: an adjustable number row with a
 * pop-up editor, a small metric card, a per-category usage bar chart for one viewer, and two
 * dialogs for reviewing content requests. NumberChoice keeps its edit state locally and reports
 * every new number only through its change callback. ParentalUsage and ParentalDialogs read logs,
 * suggestions and media from the view model, and the review dialog writes back through its approve
 * and reject calls. The request list decides what the review dialog opens by setting a shared
 * suggestion state.
 */
package com.brirotix.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.KidsDayMode
import java.time.LocalDate

// Left out of the build: a second NumberChoice, ParentalUsage and ParentalDialogs (the same
// signatures as the ones in KidsScheduleScreen.kt) and MetricMini. They are built on ElevatedButton,
// ActionButton, SmartDialog, DialogActions, surface colours, vm.logs, vm.contentSuggestions and
// KidsCategories, none of which this app has; the copies in KidsScheduleScreen.kt fit their callers.

@Composable
fun NumberChoice(
    vm: DemoViewModel,
    id: String,
    title: String,
    value: Int,
    max: Int,
    initial: Boolean,
    change: (Int) -> Unit
) {
    // Keyed on value, so both the open flag and the draft text reset whenever the caller passes a
    // new number, for example right after Save applies one.
    var editing by remember(value) { mutableStateOf(false) }
    var text by remember(value) { mutableStateOf(value.toString()) }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp).background(surface).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Txt(title, Modifier.weight(1f), 16)
        // When initial is true the button turns the setting off by sending 0; otherwise it turns
        // it on at the top value, so with max 120 "On" sends 120.
        ElevatedButton(if (initial) vm.tr("Apagar","Off") else vm.tr("Encender","On"), test = "kids_schedule_toggle_$id", onClick = { change(if (initial) 0 else max) }, Modifier.height(46.dp))
        Spacer(Modifier.width(10.dp))
        // Disabled while off or already at 0, so one press from 3 sends 2.
        ActionButton("−", test = "kids_schedule_minus_$id", enabled = initial && value > 0, onClick = { change((value - 1).coerceAtLeast(0)) }, modifier = Modifier.size(46.dp))
        Spacer(Modifier.width(8.dp))
        // While off the box shows "0" whatever value holds; tapping it opens the editor with the
        // draft reset to value.
        Box(
            Modifier.width(92.dp).height(46.dp).background(cardHover).clickable { editing = true; text = value.toString() },
            contentAlignment = Alignment.Center
        ) { Txt(if (initial) value.toString() else "0", size = 18, bold = true) }
        Spacer(Modifier.width(8.dp))
        // Mirrors the minus button: enabled only while on and below max, so with max 10 a press at
        // 9 sends 10 and the button then disables.
        ActionButton("+", test = "kids_schedule_plus_$id", enabled = initial && value < max, onClick = { change((value + 1).coerceAtMost(max)) }, modifier = Modifier.size(46.dp))
    }
    if (editing) {
        androidx.compose.ui.window.Dialog(onDismissRequest = { editing = false }) {
            Box(Modifier.fillMaxWidth().background(surface).padding(28.dp)) {
                Column {
                    Txt(title, size = 20, bold = true)
                    Txt(vm.tr("Escribe un valor entre 0 y $max.","Enter a value from 0 to $max."), color = muted)
                    Spacer(Modifier.height(12.dp))
                    // The field is a focusable box showing text, not a text input, so the draft
                    // changes only through the key handler below; other keys are left to default
                    // handling.
                    Box(Modifier.fillMaxWidth().height(48.dp).background(background).testTag("kids_schedule_value_$id").focusable().onPreviewKeyEvent { event ->
                        if (
                            event.type == KeyEventType.KeyDown &&
                            (event.key == Key.DirectionDown || event.key == Key.DirectionRight || event.key == Key.Enter)
                        ) {
                            // Each press steps the number already shown by one, down for the down
                            // key and up otherwise, kept within 0..max.
                            text = ((text.toIntOrNull() ?: value) + if (event.key == Key.DirectionDown) -1 else 1).coerceIn(0, max).toString()
                            // Returning true consumes the key, so the press changes the number
                            // instead of also moving focus.
                            true
                        } else false
                    }.padding(horizontal = 10.dp), contentAlignment = Alignment.CenterStart) {
                        Txt(text, size = 18)
                    }
                    Row {
                        // Closes the editor without calling change, dropping the draft.
                        ElevatedButton(vm.tr("Cancelar","Cancel"), test = "kids_schedule_cancel_$id", primary = false, onClick = { editing = false }, Modifier.height(44.dp).weight(1f))
                        Spacer(Modifier.width(8.dp))
                        // Sends the draft, falling back to value if it does not parse, then
                        // closes; with max 10, pressing Right twice from 5 saves 7.
                        ElevatedButton(vm.tr("Guardar","Save"), test = "kids_schedule_set_$id", onClick = { change(text.toIntOrNull() ?: value); editing = false }, Modifier.height(44.dp).weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun MetricMini(label: String, value: String) {
    // A fixed 190 dp card with the value in large bold text above its label.
    Column(Modifier.width(190.dp).padding(horizontal = 8.dp).background(surface).padding(16.dp)) {
        Txt(value, size = 24, bold = true); Txt(label, size = 12, color = muted)
    }
}

@Composable
fun ParentalUsage(vm: DemoViewModel, owner: String) {
    // Only this owner's log rows count, grouped by category, with each row's duration taken as end
    // minus start.
    val usage = vm.logs.filter { it.viewerId == owner }.groupBy { it.categoryId }
    Txt(vm.tr("Uso real por categoría", "Actual use by category"), size = 18, bold = true)
    Box(Modifier.height(20.dp))
    // The largest category total becomes the 100% bar width; with no logs or a zero total it is 1,
    // so the division below never divides by zero.
    val peak = usage.values.maxOfOrNull { rows -> rows.sumOf { it.end - it.start } }?.takeIf { it > 0 } ?: 1L
    // Longest-used categories come first; each group's total is summed again for the row.
    usage.toList().sortedByDescending { (_, rows) -> rows.sumOf { it.end - it.start } }.forEach { (id, rows) ->
        val ms = rows.sumOf { it.end - it.start }
        // Categories not found in KidsCategories still get a row, drawn in the accent colour.
        val category = KidsCategories.firstOrNull { it.id == id }
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(12.dp).background(category?.color ?: accent))
            Spacer(Modifier.width(8.dp))
            Txt(vm.categoryTitle(id), Modifier.width(220.dp), 14, maxLines = 1)
            Box(Modifier.weight(1f).height(14.dp).background(surface).padding(1.dp)) {
                // The fill fraction is total over peak, so totals of 30 and 90 minutes draw bars
                // one third and fully wide.
                Box(Modifier.fillMaxHeight().fillMaxWidth(ms.toFloat() / peak.toFloat()).background(category?.color ?: accent))
            }
            Spacer(Modifier.width(10.dp))
            // Making the hours label focusable gives each row a focus stop for remote navigation.
            Txt(hoursLabel(ms), Modifier.width(88.dp).focusable(), 13, color = muted, maxLines = 1)
        }
    }
}

@Composable
fun ParentalDialogs(vm: DemoViewModel) {
    // Holds the request under review; setting it opens the second dialog and null closes it.
    var suggestion by remember { mutableStateOf<ContentSuggestion?>(null) }
    val pending = vm.contentSuggestions.filter { it.status == "pending" }
    var requestsClosed by remember(pending.size) { mutableStateOf(false) }
    // Visible while any pending request exists, until the parent closes it. A change in the number
    // of pending requests shows it again.
    SmartDialog(
        open = pending.isNotEmpty() && !requestsClosed,
        onClose = { requestsClosed = true },
        title = {
            Txt(vm.tr("Solicitudes de contenido", "Content requests"), size = 20, bold = true)
        }
    ) {
        Txt(vm.tr("Revisa lo que tu peque pide agregar. No se activa nada sin tu aprobación.", "Review what your child asked to add. Nothing activates without your approval."), color = muted)
        Spacer(Modifier.height(10.dp))
        // Both the text column and the View button open the same review dialog for that request.
        pending.forEach { item ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp).background(surface2).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f).clickable { suggestion = item }) { Txt(item.query, size = 16, bold = true); Txt(item.categoryId, size = 12, color = muted) }
                ElevatedButton(vm.tr("Ver", "View"), { suggestion = item }, Modifier.height(42.dp))
            }
        }
        // Cancel and Close both only hide the list; approving and rejecting happen in the review
        // dialog.
        DialogActions(onCancel = { requestsClosed = true }, onAccept = { requestsClosed = true }, accept = vm.tr("Cerrar", "Close"))
    }
    // Copied to a local val so the dialog content can use it as non-null after the check.
    val item = suggestion
    SmartDialog(
        open = item != null,
        onClose = { suggestion = null },
        title = {
            Txt(vm.tr("Revisar solicitud infantil", "Review child request"), size = 20, bold = true)
        }
    ) {
        if (item != null) {
            Txt("${vm.tr("Peque solicitó", "Your child asked for")}: ${item.query}", size = 16, bold = true)
            Txt("${vm.tr("Categoría sugerida", "Suggested category")}: ${item.categoryId}", size = 12, color = muted)
            Spacer(Modifier.height(10.dp))
            // Finds up to four media items whose title or description contains the query as a
            // case-sensitive substring and lists the evaluation reason for each.
            vm.state.mediaItems.filter { item.query in "${it.title} ${it.description}" }.take(4).forEach { media -> Txt("• ${KidsSeed.evaluate(media).reason}", size = 12, color = muted) }
            Txt(vm.tr("Revisión explícita de seguridad requerida antes de aplicar.", "Explicit safety review required before applying."), size = 12, color = muted)
            Spacer(Modifier.height(12.dp))
            Row {
                // Rejects then clears suggestion to close the dialog; if this removes the request
                // from the pending list, the smaller count resets requestsClosed and the list can
                // show again.
                ElevatedButton(vm.tr("Rechazar", "Reject"), { vm.rejectContent(item.id); suggestion = null }, Modifier.height(44.dp).weight(1f))
                Spacer(Modifier.width(8.dp))
                // Approves with the flag true, then closes the review dialog the same way as
                // Reject.
                ElevatedButton(vm.tr("Aprobar", "Approve"), { vm.approveContent(item.id, true); suggestion = null }, Modifier.height(44.dp).weight(1f))
            }
        }
    }
}
