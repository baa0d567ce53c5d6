package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Parental control dialogs: exit confirmation, copy-to-days, time-window editing and temporary grant.
@Composable
fun ParentalDialogs(vm: DemoViewModel) {
    val parent = vm.features.parental
    val e = parent.editor

    if (parent.exitAsk) {
        AlertDialog(
            onDismissRequest = { parent.exitAsk = false },
            confirmButton = {},
            title = {
                Txt(vm.tr("Hay cambios sin guardar", "There are unsaved changes"), 23, bold = true)
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    Action(vm, "week-exit-save", vm.tr("Guardar cambios", "Save changes"), initial = true) {
                        parent.resolveExit(true)
                    }
                    Action(vm, "week-exit-discard", vm.tr("Descartar cambios", "Discard changes")) {
                        parent.resolveExit(false)
                    }
                    Action(vm, "week-exit-continue", vm.tr("Continuar editando", "Keep editing")) {
                        // Only closes the prompt; the exit is left unresolved and the edits stay
                        // pending.
                        parent.exitAsk = false
                    }
                }
            },
            containerColor = Panel
        )
    }

    // With no editor open there is no day to copy from, so the dialog stays hidden.
    if (e != null && e.copyOpen) {
        AlertDialog(
            onDismissRequest = { e.copyOpen = false },
            confirmButton = {
                Action(vm, "copy-confirm", vm.tr("Copiar", "Copy")) { parent.copy() }
            },
            dismissButton = {
                Action(vm, "copy-cancel", vm.tr("Cancelar", "Cancel")) { e.copyOpen = false }
            },
            title = {
                Txt(vm.tr("Copiar a otros d\u00edas", "Copy to other days"), 23, bold = true)
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Action(vm, "copy-all", vm.tr("Todos", "All"), initial = true) {
                            // Days are numbered 1 to 7, and the source day is always removed so it
                            // never copies onto itself.
                            e.destinations = (1..7).toSet() - e.day
                        }
                        Action(vm, "copy-work", vm.tr("Lun\u2013Vie", "Mon\u2013Fri")) {
                            // 1 to 5 are the weekdays, matching the Mon–Fri label; 6 and 7 below
                            // are the weekend.
                            e.destinations = (1..5).toSet() - e.day
                        }
                        Action(vm, "copy-weekend", vm.tr("S\u00e1b\u2013Dom", "Sat\u2013Sun")) {
                            e.destinations = setOf(6, 7) - e.day
                        }
                    }
                    // One toggle per day other than the one being copied from
                    (1..7).filter { it != e.day }.forEach { day ->
                        val selected = e.destinations.contains(day)
                        Action(
                            vm,
                            "copy-day-$day",
                            (if (selected) "\u2713 " else "\u25cb ") + kidsDayName(vm, day),
                            Modifier.fillMaxWidth(),
                            selected
                        ) {
                            // Toggles this day using the selection read during this composition.
                            e.destinations = if (selected) e.destinations - day else e.destinations + day
                        }
                    }
                }
            },
            containerColor = Panel
        )
    }

    // range is copied to a local because e.range is reassigned, and Kotlin only smart-casts a
    // local to non-null.
    val range = e?.range
    if (e != null && range != null) {
        AlertDialog(
            onDismissRequest = { e.range = null },
            confirmButton = {
                Action(vm, "range-save", vm.tr("Aceptar", "OK")) { parent.saveWindow() }
            },
            dismissButton = {
                Action(vm, "range-cancel", vm.tr("Cancelar", "Cancel")) { e.range = null }
            },
            title = {
                Txt(vm.tr("Editar horario", "Edit time window"), 23, bold = true)
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Txt(vm.tr("Inicio", "Start"), 18, bold = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                        NumberChoice(vm, "range-from-hour", vm.tr("Horas", "Hours"), range.from / 60, 23, true) {
                            // range.from counts minutes since midnight; changing the hour keeps
                            // the minutes, e.g. 08:30 is 510 and picking hour 9 gives 9 * 60 + 30
                            // = 570.
                            range.from = it * 60 + range.from % 60
                        }
                        NumberChoice(vm, "range-from-minute", vm.tr("Minutos", "Minutes"), range.from % 60, 59) {
                            // Keeps the hour and replaces only the minutes, e.g. 510 with minute
                            // 15 becomes 8 * 60 + 15 = 495.
                            range.from = range.from / 60 * 60 + it
                        }
                    }
                    Txt(vm.tr("Fin", "End"), 18, bold = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                        NumberChoice(vm, "range-until-hour", vm.tr("Horas", "Hours"), range.until / 60, 24) {
                            // The end hour may be 24, so leftover minutes are clamped away: 23:45
                            // is 1425, and picking hour 24 gives 1485, which is clamped to 1440
                            // (24:00).
                            range.until = (it * 60 + range.until % 60).coerceAtMost(1440)
                        }
                        // At 24:00 no minutes can be added
                        NumberChoice(
                            vm,
                            "range-until-minute",
                            vm.tr("Minutos", "Minutes"),
                            range.until % 60,
                            if (range.until / 60 == 24) 0 else 59
                        ) {
                            // At hour 24 the minute choice is capped at 0, so this never pushes
                            // until past 1440.
                            range.until = range.until / 60 * 60 + it
                        }
                    }
                    // An empty error means there is nothing to show.
                    if (range.error.isNotEmpty()) {
                        Txt(range.error, 15, Accent, maxLines = 4)
                    }
                }
            },
            containerColor = Panel
        )
    }

    parent.grantOwner?.let { owner ->
        AlertDialog(
            onDismissRequest = { parent.grantOwner = null },
            confirmButton = {
                Action(vm, "grant-apply", vm.tr("Autorizar", "Authorize")) { parent.applyGrant() }
            },
            dismissButton = {
                Action(vm, "grant-cancel", vm.tr("Cancelar", "Cancel")) { parent.grantOwner = null }
            },
            title = {
                Txt(vm.tr("Autorizaci\u00f3n temporal", "Temporary permission"), 23, bold = true)
            },
            text = { GrantDialogText(parent, vm, owner) },
            containerColor = Panel
        )
    }
}
