/*
 * Builds the admin screens for a child profile's weekly viewing-time rules, plus the dialogs, the
 * usage panel and the on-screen remaining-time indicator. KidsScheduleScreen asks ParentalControls
 * to open a WeekEditor for the edited child, lists the seven days on the left and renders the
 * selected day's rule through kidsScheduleItems on the right. Edits flow into editor.draft, either
 * directly or via editor.update and parent actions such as changeMode, editWindow, save and reset.
 * ParentalDialogs shows a dialog for each of the state fields exitAsk, copyOpen, range and
 * grantOwner that is set. Times of day are minutes since midnight, from 0 to 1440, and durations
 * are turned into milliseconds before reaching hoursLabel.
 */
package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.KidsDay
import com.brirotix.player.domain.KidsDayMode
import com.brirotix.player.domain.KidsWindow
import com.brirotix.player.domain.WeeklyKidsTimes
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.min

/**
 * Days use ISO numbering, 1 for Monday through 7 for Sunday, so DayOfWeek.of throws outside 1..7.
 * Some locales return lowercase names, which replaceFirstChar capitalizes, e.g. Spanish "lunes"
 * becomes "Lunes".
 */
internal fun kidsDayName(vm: DemoViewModel, day: Int) =
    DayOfWeek.of(day).getDisplayName(TextStyle.FULL, Locale.forLanguageTag(vm.localeTag))
        .replaceFirstChar { it.uppercase() }

/**
 * The value is minutes since midnight. LocalTime cannot hold hour 24, so 1440 is special-cased to
 * "24:00" in both clock styles. Example: 570 is 9 h 30 min, shown as "09:30" in 24 h mode or "9:30
 * AM" in 12 h mode with an English locale.
 */
internal fun kidsTime(vm: DemoViewModel, value: Int) =
    if (value == 24 * 60) "24:00" else LocalTime.of(value / 60, value % 60)
        .format(DateTimeFormatter.ofPattern(if (vm.setting("hour", "24 h") == "12 h") "h:mm a" else "HH:mm", Locale.forLanguageTag(vm.localeTag)))

/**
 * Keeps the text of eventTime up to its last " · " separator and replaces the tail with the clock
 * time in the chosen 12/24 h style. If there is no separator, substringBeforeLast keeps the whole
 * string.
 */
internal fun kidsNextTime(vm: DemoViewModel, value: Instant) =
    "${eventTime(vm, value).substringBeforeLast(" · ")} · ${localTime(value, vm.setting("hour", "24 h") == "12 h")}"

/**
 * Each mode maps to a Spanish and an English label handed to vm.tr. The when is exhaustive, so a
 * new KidsDayMode entry will not compile until a label is added here and in the second branch.
 */
internal fun kidsMode(vm: DemoViewModel, mode: KidsDayMode) = vm.tr(when (mode) {
    KidsDayMode.FREE -> "Sin restricciones de tiempo"
    KidsDayMode.WINDOWS -> "Horarios"
    KidsDayMode.DAILY -> "Máximo diario"
    KidsDayMode.COMBINED -> "Combinado"
}, when (mode) {
    KidsDayMode.FREE -> "No time restrictions"
    KidsDayMode.WINDOWS -> "Time windows"
    KidsDayMode.DAILY -> "Daily maximum"
    KidsDayMode.COMBINED -> "Combined"
})

/**
 * Builds a one-line summary such as "Combined · <90 min label> · 2 time windows" for a COMBINED
 * day with 90 minutes and two windows. The quota is converted to milliseconds with a Long literal,
 * so large values do not overflow Int.
 */
internal fun kidsRuleSummary(vm: DemoViewModel, r: KidsDay) = buildString {
    append(kidsMode(vm, r.mode))
    if (r.usesQuota) append(" · ${hoursLabel(r.minutes * 60_000L)}")
    if (r.usesWindows) append(" · ${r.windows.size} ${vm.tr("horarios", "time windows")}")
}

/**
 * A stepper made of minus, value and plus controls that share an id prefix ("-minus", "-value",
 * "-plus"). The minus control never goes below 0 and the plus control never exceeds max. The
 * middle control opens a picker listing every value from 0 to max.
 */
@Composable
internal fun NumberChoice(vm: DemoViewModel, id: String, title: String, value: Int, max: Int, initial: Boolean = false, change: (Int) -> Unit) = Column(
    verticalArrangement = Arrangement.spacedBy(5.dp),
    horizontalAlignment = Alignment.Start,
) {
    Txt(title, 14, Muted)
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The click lambda captures value, so remember is keyed on it. Without that key, a press
        // would step from a stale number. At value 0 a press leaves the value at 0.
        TvBox(vm, "$id-minus", Modifier.size(35.dp, 42.dp), onClick = remember(change, value) { { change((value - 1).coerceAtLeast(0)) } }) {
            Icon(Icons.Filled.Remove, title, tint = ink, modifier = Modifier.size(17.dp).align(Alignment.Center))
        }
        // Picker options are the strings "0" to max. Labels are zero-padded, e.g. "05", and the
        // chosen string is parsed back with toInt before calling change.
        Action(vm, "$id-value", "%02d".format(value), initialFocus = initial, onClick = remember(vm, id, title, max, value, change) {
            { vm.choicePicker = ChoiceRequest("$id-value", title, (0..max).map(Int::toString), value.toString(), { "%02d".format(it.toInt()) }, { change(it.toInt()) }, vm.page) }
        })
        // Clamps at max, so with max 24 and value 24 a press reports 24 again.
        TvBox(vm, "$id-plus", Modifier.size(35.dp, 42.dp), onClick = remember(change, value, max) { { change((value + 1).coerceAtMost(max)) } }) {
            Icon(Icons.Filled.Add, title, tint = ink, modifier = Modifier.size(17.dp).align(Alignment.Center))
        }
    }
}

/**
 * Renders nothing for non-admins or when the edited profile is missing or not a child.
 */
@Composable
fun KidsScheduleScreen(vm: DemoViewModel) {
    if (!vm.isAdmin) return
    val profile = vm.editingProfile?.takeIf(FamilyProfile::child) ?: return
    val parent = vm.features.parental
    // Runs openEditor once per profile id, not on every recomposition.
    LaunchedEffect(profile.id) { parent.openEditor(profile.id) }
    // Until an editor exists whose owner is this profile, for example before openEditor has taken
    // effect, the screen returns without drawing.
    val editor = parent.editor?.takeIf { it.owner == profile.id } ?: return
    val rule = editor.rule
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Txt(vm.tr("Tiempo de visualización: ", "Viewing time: ") + profile.name, 24, bold = true)
        Row(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                Modifier.width(290.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // One row per ISO day 1..7. The row whose number equals editor.day is marked, and
                // a click only changes editor.day.
                for (day in 1..7) {
                    TvBox(
                        vm,
                        "week-day-$day",
                        Modifier.fillMaxWidth().height(52.dp),
                        editor.day == day,
                        day == 1,
                        onClick = { editor.day = day },
                    ) {
                        Column(
                            Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Txt(kidsDayName(vm, day), 15, bold = true, maxLines = 1)
                            Txt(
                                if (!editor.draft.enabled) {
                                    vm.tr("Desactivado", "Off")
                                } else {
                                    kidsRuleSummary(vm, editor.draft.days.getValue(day))
                                },
                                12,
                                muted,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
            LazyColumn(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(11.dp),
            ) {
                // The LazyColumn receiver is passed explicitly, so the private builder can add
                // items.
                kidsScheduleItems(rule, vm, editor, parent, profile, this)
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Action(
                vm,
                "week-save",
                vm.tr("Guardar cambios", "Save changes"),
                onClick = { parent.save() },
            )
            Action(
                vm,
                "week-cancel",
                vm.tr("Cancelar", "Cancel"),
                onClick = { leaveParental(parent, vm) },
            )
            Action(
                vm,
                "week-copy",
                vm.tr("Copiar a otros días", "Copy to other days"),
                onClick = {
                    editor.destinations = emptySet()
                    editor.copyOpen = true
                },
            )
            Action(
                vm,
                "week-reset",
                vm.tr("Restablecer", "Reset"),
                onClick = { parent.reset() },
            )
        }
    }
}

// Fills the lazy list for one day's schedule: the mode picker, hours and minutes, the
// quota text, the time windows, the mode description, the warnings and the footer.
private fun kidsScheduleItems(
    rule: KidsDay,
    vm: DemoViewModel,
    editor: WeekEditor,
    parent: ParentalControls,
    profile: FamilyProfile,
    lazyColumn: LazyListScope,
) {
    // Day title, plus an enable button while the draft is disabled.
    lazyColumn.item { dayHeaderItem(vm, editor) }
    lazyColumn.item {
        val modeLabel = kidsMode(vm, rule.mode)
        Action(
            vm,
            "week-mode",
            "${vm.tr("Modalidad", "Mode")}: $modeLabel ▾",
            Modifier.fillMaxWidth(),
            onClick = remember(vm, rule, parent) {{
                // Options are enum constant names. valueOf turns the chosen name back into a mode
                // for both the label and parent.changeMode, so the list and parser stay in step.
                vm.choicePicker = 
                    ChoiceRequest(
                        "week-mode",
                        vm.tr("Modalidad de este día", "Mode for this day"),
                        KidsDayMode.entries.map { it.name },
                        rule.mode.name,
                        { kidsMode(vm, KidsDayMode.valueOf(it)) },
                        { parent.changeMode(KidsDayMode.valueOf(it)) },
                        vm.page,
                    )
                
            }},
        )
    }

    // Quota controls appear only for modes whose rule uses a daily maximum.
    if (rule.usesQuota) {
        lazyColumn.item {
            Row(horizontalArrangement = Arrangement.spacedBy(25.dp), verticalAlignment = Alignment.Top) {
                // Hours are minutes / 60 with a limit of 24. Example: 90 minutes shows 01 hours
                // and 30 minutes.
                NumberChoice(vm, "week-hours", vm.tr("Horas", "Hours"), rule.minutes / 60, max = 24, change = remember(editor, rule) {{ value -> setRuleHour(editor, rule, value) }})
                // When the hours reach 24 the minutes limit drops to 0, so the picker cannot build
                // a value above 1440.
                NumberChoice(vm, "week-minutes", vm.tr("Minutos", "Minutes"), rule.minutes % 60, max = if (rule.minutes / 60 == 24) 0 else 59, change = remember(editor, rule) {{ value -> setRuleMinute(editor, rule, value) }})
            }
        }
        // Preset buttons replace the quota outright.
        lazyColumn.item { ruleItem(vm, editor, rule) }
        lazyColumn.item {
            Txt(
                if (rule.minutes == 0) {
                    vm.tr("0 minutos bloquea la reproducción de este día.", "0 minutes blocks playback for this day.")
                } else {
                    vm.tr("Máximo acumulado: ", "Accumulated maximum: ") + hoursLabel(rule.minutes * 60_000L)
                },
                15, accent,
            )
        }
    }

    if (rule.usesWindows) {
        // Rows are keyed by their position in the list.
        lazyColumn.itemsIndexed(rule.windows, key = { index: Int, _: KidsWindow -> index }) { index, schedule ->
            WindowRow(vm, index, schedule) { parent.editWindow(it) }
        }
        lazyColumn.item {
            // Called with null from the add button, unlike rows, which pass their own value.
            Action(vm, "week-add", vm.tr("+ Agregar horario", "+ Add time window"), onClick = remember(parent) {{ parent.editWindow(null) }})
        }
        lazyColumn.item {
            // Adds up the window lengths in minutes. Example: 16:00–18:00 and 20:00–21:00 give 120
            // + 60 = 180.
            val availableMinutes = rule.windows.sumOf { it.until - it.from }
            Txt(vm.tr("Disponible en horarios: ", "Available in time windows: ") + hoursLabel(availableMinutes * 60_000L), 15, accent)
            // The note appears only when a quota and windows both apply and the quota is larger.
            // Example: a 240 minute quota against 180 window minutes.
            if (rule.usesQuota && rule.minutes > availableMinutes) {
                Txt(vm.tr("El máximo supera los horarios disponibles. Se aplicará el menor tiempo.", "The maximum exceeds the available time windows. The shorter time applies."), 14, muted, maxLines = 3)
            }
        }
    }

    // Mode description. Both languages use exhaustive when blocks, so each mode needs text in
    // both.
    lazyColumn.item {
        Txt(
            vm.tr(
                when (rule.mode) {
                    KidsDayMode.FREE -> "Este día podrá reproducir a cualquier hora, sin límite de tiempo. Los demás controles se mantienen."
                    KidsDayMode.DAILY -> "Podrá ver a cualquier hora hasta completar el máximo diario."
                    KidsDayMode.WINDOWS -> "Solo podrá ver dentro de estos horarios, sin un máximo diario adicional."
                    KidsDayMode.COMBINED -> "Se aplican los horarios y el máximo diario. Se detiene al alcanzar cualquiera de los dos límites."
                },
                when (rule.mode) {
                    KidsDayMode.FREE -> "Playback is allowed all day without a time limit. Other parental controls stay active."
                    KidsDayMode.DAILY -> "Playback is allowed at any time until the daily maximum is used."
                    KidsDayMode.WINDOWS -> "Playback is allowed only in these time windows, without an additional daily maximum."
                    KidsDayMode.COMBINED -> "Both time windows and daily maximum apply. Playback stops when either limit is reached."
                },
            ),
            16, muted, maxLines = 4,
        )
    }

    lazyColumn.item {
        Txt(vm.tr("Avisos antes de finalizar", "Warnings before time ends"), size = 17, bold = true)
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // Fixed warning offsets in minutes. Each button shows a check mark while its value is
            // in draft.warnings.
            listOf(30, 15, 10, 5, 1).forEach { minutes ->
                val selected = minutes in editor.draft.warnings
                // Keyed on selected, so after a toggle the new lambda removes what the old one
                // added.
                Action(vm, "week-warning-$minutes", "${if (selected) "✓" else "○"} $minutes ${vm.tr("min", "min")}", selected = selected, onClick = remember(editor, selected, minutes) {{ toggleWarning(editor, selected, minutes) }})
            }
        }
    }

    // The selected profile's usage panel closes the list.
    lazyColumn.item { profileItem(vm, profile) }
}

// Parental control dialogs: exit confirmation, copy-to-days, time-window editing and temporary grant.
@Composable
fun ParentalDialogs(vm: DemoViewModel) {
    // The four dialogs check separate state fields, so more than one can be on screen at the same
    // time.
    val parent = vm.features.parental
    val e = parent.editor

    // Asked when leaving with unsaved edits. The confirm slot is empty because the three choices
    // are laid out in the body.
    if (parent.exitAsk) {
        AlertDialog(
            onDismissRequest = { parent.exitAsk = false },
            confirmButton = {},
            title = {
                Txt(vm.tr("Hay cambios sin guardar", "There are unsaved changes"), 23, bold = true)
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    // true asks resolveExit to save before leaving, and false to discard.
                    Action(vm, "week-exit-save", vm.tr("Guardar cambios", "Save changes"), initialFocus = true) {
                        parent.resolveExit(true)
                    }
                    Action(vm, "week-exit-discard", vm.tr("Descartar cambios", "Discard changes")) {
                        parent.resolveExit(false)
                    }
                    Action(vm, "week-exit-continue", vm.tr("Continuar editando", "Keep editing")) {
                        // Only closes the question, so the editor stays open.
                        parent.exitAsk = false
                    }
                }
            },
            containerColor = Panel
        )
    }

    // Requires an editor. Destinations hold ISO day numbers other than e.day.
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
                        Action(vm, "copy-all", vm.tr("Todos", "All"), initialFocus = true) {
                            // Every day except the source day. Example: when copying Wednesday
                            // (3), the set is {1, 2, 4, 5, 6, 7}.
                            e.destinations = (1..7).toSet() - e.day
                        }
                        Action(vm, "copy-work", vm.tr("Lun\u2013Vie", "Mon\u2013Fri")) {
                            // Monday to Friday are ISO 1..5. The source day is removed if it falls
                            // in that range.
                            e.destinations = (1..5).toSet() - e.day
                        }
                        Action(vm, "copy-weekend", vm.tr("S\u00e1b\u2013Dom", "Sat\u2013Sun")) {
                            // Example: copying from Saturday (6) leaves only {7}.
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
                            // Toggling rebuilds the set instead of mutating it, so assigning
                            // e.destinations records the change.
                            e.destinations = if (selected) e.destinations - day else e.destinations + day
                        }
                    }
                }
            },
            containerColor = Panel
        )
    }

    // Copied to a local because e.range is a mutable property. Kotlin cannot smart-cast it to
    // non-null across the dialog lambdas.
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
                        // Start hours go up to 23 and keep the current minutes. Example: 9:45
                        // (585) with hour 10 becomes 645.
                        NumberChoice(vm, "range-from-hour", vm.tr("Horas", "Hours"), range.from / 60, 23, true) {
                            range.from = it * 60 + range.from % 60
                        }
                        NumberChoice(vm, "range-from-minute", vm.tr("Minutos", "Minutes"), range.from % 60, 59) {
                            // Keeps the hour and replaces the minutes, e.g. 585 with 10 becomes
                            // 550.
                            range.from = range.from / 60 * 60 + it
                        }
                    }
                    Txt(vm.tr("Fin", "End"), 18, bold = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                        // End hours go up to 24. The result is capped, so 23:30 (1410) with hour
                        // 24 gives 1470, which becomes 1440.
                        NumberChoice(vm, "range-until-hour", vm.tr("Horas", "Hours"), range.until / 60, 24) {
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
                            // With the hour at 24 the minutes limit is 0, so this only rewrites
                            // 1440 to itself.
                            range.until = range.until / 60 * 60 + it
                        }
                    }
                    // Any error text stored on range is shown under the pickers. The text is
                    // cleared or set outside this function.
                    if (range.error.isNotEmpty()) {
                        Txt(range.error, 15, Accent, maxLines = 4)
                    }
                }
            },
            containerColor = Panel
        )
    }

    // Shown while grantOwner is set. That owner's id is passed to the settings column.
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
            text = { GrantsColumn(parent, vm, owner) },
            containerColor = Panel
        )
    }
}

// Removes the day when it is already selected, otherwise adds it.
private fun toggleDay(editor: WeekEditor, selected: Boolean, day: Int) {
    // Same rebuild-and-assign toggle as the copy dialog's day buttons.
    editor.destinations = if (selected) editor.destinations - day else editor.destinations + day
}
// Grant settings: clock confirmation, grant type, quick durations and an hours/minutes picker capped at 1440 minutes.
@Composable
private fun GrantsColumn(parent: ParentalControls, vm: DemoViewModel, owner: String) { Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) { if (parent.clock.suspect) { Txt(vm.tr("La hora del televisor cambió. Un adulto debe revisarla antes de permitir la reproducción.", "The TV time changed. An adult must review it before playback is allowed."), 16, muted, maxLines = 4); Action(vm, "grant-clock", vm.tr("Confirmar la hora con PIN", "Confirm time with PIN"), onClick = { parent.confirmClock() }) }; parent.grantTypes(owner).forEachIndexed { index, type -> Action(vm, "grant-type-$type", grantDescription(vm, type), Modifier.fillMaxWidth(), selected = parent.grantType == type, initialFocus = index == 0, onClick = { parent.grantType = type }) }; if (parent.grantType != "today") Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { listOf(15, 30, 60).forEach { minutes -> Action(vm, "grant-quick-$minutes", hoursLabel(minutes * 60_000L), onClick = { parent.grantMinutes = minutes }) } }; if (parent.grantType != "today") Row(horizontalArrangement = Arrangement.spacedBy(15.dp), verticalAlignment = Alignment.Top) { NumberChoice(vm, "grant-hours", vm.tr("Horas", "Hours"), parent.grantMinutes / 60, 24, change = { parent.grantMinutes = (it * 60 + parent.grantMinutes % 60).coerceIn(1, 1440) }); NumberChoice(vm, "grant-minutes", vm.tr("Minutos", "Minutes"), parent.grantMinutes % 60, if (parent.grantMinutes / 60 == 24) 0 else 59, change = { parent.grantMinutes = (parent.grantMinutes / 60 * 60 + it).coerceIn(1, 1440) }) } } }

/**
 * Header for the day pane, showing the selected day's name across the remaining width.
 */
@Composable
private fun LazyItemScope.dayHeaderItem(vm: DemoViewModel, editor: WeekEditor) {
    Row(horizontalArrangement = Arrangement.spacedBy(15.dp), verticalAlignment = Alignment.Top) {
        Txt(kidsDayName(vm, editor.day), 23, modifier = Modifier.weight(1f), bold = true)
        // There is no matching disable button here. Enabling copies the draft with enabled set to
        // true and leaves the days unchanged.
        if (!editor.draft.enabled) {
            val enableLabel = vm.tr("Activar reglas de tiempo", "Enable time rules")
            Action(vm, "week-enable", enableLabel, onClick = remember(editor) { {
                editor.draft = editor.draft.copy(enabled = true)
            } })
        }
    }
}

/**
 * Replaces the hour part and keeps the minutes, capped at 1440. Example: 1:30 (90) with hour 24
 * gives 1470, which becomes 1440.
 */
private fun setRuleHour(editor: WeekEditor, rule: KidsDay, it: Int) = editor.update(rule.copy(minutes = min(it * 60 + rule.minutes % 60, 1440)))

/**
 * Replaces the minutes and keeps the hour, capped at 1440. Example: 23:00 with 59 gives 1439.
 */
private fun setRuleMinute(editor: WeekEditor, rule: KidsDay, it: Int) = editor.update(rule.copy(minutes = min(rule.minutes / 60 * 60 + it, 1440)))

/**
 * Quick quota presets from 30 to 240 minutes, each replacing the whole quota.
 */
@Composable
private fun LazyItemScope.ruleItem(vm: DemoViewModel, editor: WeekEditor, rule: KidsDay) {
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
        listOf(30, 60, 90, 120, 180, 240).forEach { minutes ->
            Action(
                vm,
                "week-quick-$minutes",
                hoursLabel(minutes * 60000L),
                onClick = remember(editor, rule, minutes) { { editor.update(rule.copy(minutes = minutes)) } }
            )
        }
    }
}

/**
 * Builds a new warnings collection and a new draft instead of mutating them. Only the assignment
 * to editor.draft records the change.
 */
private fun toggleWarning(editor: WeekEditor, selected: Boolean, m: Int) {
    val draft = editor.draft
    val warnings = editor.draft.warnings
    editor.draft = draft.copy(warnings = if (selected) warnings - m else warnings + m)
}

@Composable
private fun LazyItemScope.profileItem(vm: DemoViewModel, profile: FamilyProfile) {
    // Delegates to the usage panel, using the profile id as owner.
    ParentalUsage(vm, profile.id)
}

/**
 * vm.back is handed over as a callback, so parent.leave chooses when to navigate.
 */
private fun leaveParental(parent: ParentalControls, vm: DemoViewModel) = parent.leave { vm.back() }

// The parental usage panel shows today's usage, the rule and grant state, and the last seven days.

@Composable
fun ParentalUsage(vm: DemoViewModel, owner: String) {
    if (!vm.isAdmin) return
    // These reads are not used directly. Reading them makes the panel recompose when the clock or
    // feature data changes.
    vm.features.clockRevision
    vm.features.revision
    val parent = vm.features.parental
    // Now is captured once, so the rule, usage, grant and evaluation all refer to the same
    // instant.
    val now = Instant.now()
    val zone = ZoneId.systemDefault()
    val week = vm.features.store.week(owner)
    // Today's rule comes from the stored week, not the editor draft, and is chosen by ISO day in
    // the system zone.
    val rule = week.days.getValue(now.atZone(zone).dayOfWeek.value)
    // Passed to hoursLabel unconverted below, in the same way as the daily totals from days.
    val minutes = vm.features.book(owner).today(now, zone)
    // A stored grant counts only if active reports it as active at this instant. Otherwise grant
    // stays null.
    val grant = vm.features.store.grant(owner)?.takeIf { it.active(now, zone) }
    val access = WeeklyKidsTimes.evaluate(week, now, zone, minutes, grant)
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Txt(vm.tr("Uso de hoy", "Today's usage"), 19, bold = true)
        Txt(kidsRuleSummary(vm, rule) + " · " + vm.tr("Consumido: ", "Used: ") + hoursLabel(minutes), 15, color = muted, maxLines = 3)
        // Shows "Unlimited" when access is allowed and either the day is FREE or remainingMs holds
        // the Long.MAX_VALUE sentinel. When access is not allowed it shows 0.
        Txt(
            vm.tr("Disponible ahora: ", "Available now: ") +
                if (access.allowed && (rule.mode == KidsDayMode.FREE || access.remainingMs == Long.MAX_VALUE)) vm.tr("Sin límite", "Unlimited")
                else hoursLabel(if (access.allowed) access.remainingMs else 0L),
            15,
            color = accent,
        )
        // Shown only when the evaluation returns a next window start.
        access.next?.let { Txt(vm.tr("Próximo horario: ", "Next time window: ") + kidsNextTime(vm, it), 14, color = muted) }
        if (grant != null) {
            Txt(vm.tr("Hay una autorización temporal para hoy.", "A temporary permission is active today."), 14, color = accent)
            Action(vm, "week-revoke", vm.tr("Cancelar autorización", "Cancel permission"), onClick = { parent.revoke(owner) })
        }
        // The authorize button appears only when the family repository finds this owner.
        if (vm.repo.family.get(owner) != null) Action(vm, "week-grant", vm.tr("Autorizar con PIN", "Authorize with PIN"), onClick = { parent.requestGrant(owner) })
        if (parent.clock.suspect) Action(vm, "week-clock", vm.tr("Revisar hora del televisor con PIN", "Review TV time with PIN"), onClick = { parent.confirmClock() })
        Txt(vm.tr("Últimos siete días", "Last seven days"), 16, bold = true)
        (0L..6L).forEach { back ->
            val date = now.atZone(zone).toLocalDate().minusDays(back)
            // Keys are ISO dates such as the output of LocalDate.toString. Days with no entry show
            // 0. The loop covers today and the six days before it.
            val used = vm.features.book(owner).days[date.toString()] ?: 0L
            Txt("$date · ${hoursLabel(used)}", 13, color = muted)
        }
        // Reported because all day and date calculations above use this zone.
        Txt(vm.tr("Zona horaria del televisor: ", "TV time zone: ") + zone.id, 12, color = muted)
    }
}

// Shows the remaining viewing time for a child profile on days that are not free.
@Composable
fun KidsTimeIndicator(vm: DemoViewModel) {
    // Only child profiles see the indicator.
    if (!vm.profile.child) return
    // Read so the indicator recomposes when the clock ticks.
    vm.features.clockRevision
    // Access is taken from features.access for the current profile, unlike ParentalUsage, which
    // evaluates the stored week itself.
    val access = vm.features.access()
    val schedule = vm.features.store.week(vm.profile.id)
    // Uses LocalDate.now() in the default zone to pick today's ISO day.
    val day = schedule.days.getValue(LocalDate.now().dayOfWeek.value)
    // Hidden when access is denied, when the day is FREE, or when remainingMs is the
    // Long.MAX_VALUE unlimited sentinel.
    if (access.allowed && day.mode != KidsDayMode.FREE && access.remainingMs != Long.MAX_VALUE) {
        Txt(vm.tr("Tiempo disponible ahora: ", "Viewing time available now: ") + hoursLabel(access.remainingMs), size = 14, color = muted)
    }
}
