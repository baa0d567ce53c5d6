package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.FamilyProfile
import com.brirotix.player.domain.KidsDay
import com.brirotix.player.domain.KidsDayMode
import com.brirotix.player.domain.KidsWindow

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
    lazyColumn.item { kidsScheduleEditorItem(vm, editor, this) }
    lazyColumn.item {
        val modeLabel = kidsMode(vm, rule.mode)
        Action(
            vm,
            "week-mode",
            "${vm.tr("Modalidad", "Mode")}: $modeLabel ▾",
            Modifier.fillMaxWidth(),
            onClick = remember(vm, rule, parent) {{
                // Options travel as enum names and are turned back with valueOf, so each label and
                // change comes from the same KidsDayMode entry.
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

    if (rule.usesQuota) {
        lazyColumn.item {
            Row(horizontalArrangement = Arrangement.spacedBy(25.dp), verticalAlignment = Alignment.Top) {
                // Hours and minutes are split from one total. For example, 150 becomes 2 h and 30
                // min.
                NumberChoice(vm, "week-hours", vm.tr("Horas", "Hours"), rule.minutes / 60, maxValue = 24, onChange = remember(editor, rule) {{ value -> setHours(editor, rule, value) }})
                // Capping minutes at 0 when the hours read 24 keeps the total at 1440 or less. For
                // example, 24 h allows only 0 min, while 23 h allows 0 to 59.
                NumberChoice(vm, "week-minutes", vm.tr("Minutos", "Minutes"), rule.minutes % 60, maxValue = if (rule.minutes / 60 == 24) 0 else 59, onChange = remember(editor, rule) {{ value -> setMinutes(editor, rule, value) }})
            }
        }
        lazyColumn.item { kidsScheduleQuotaItem(vm, editor, rule, this) }
        lazyColumn.item {
            Txt(
                if (rule.minutes == 0) {
                    vm.tr("0 minutos bloquea la reproducción de este día.", "0 minutes blocks playback for this day.")
                } else {
                    // Minutes become milliseconds as a Long. For example, 90 × 60_000 = 5,400,000.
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
            Action(vm, "week-add", vm.tr("+ Agregar horario", "+ Add time window"), onClick = remember(parent) {{ parent.editWindow(null) }})
        }
        lazyColumn.item {
            // The window spans are summed in minutes, because the result is compared with
            // rule.minutes below. For example, windows 480–600 and 900–960 give 120 + 60 = 180. No
            // windows give 0.
            val availableMinutes = rule.windows.sumOf { it.until - it.from }
            Txt(vm.tr("Disponible en horarios: ", "Available in time windows: ") + hoursLabel(availableMinutes * 60_000L), 15, accent)
            // This note appears only when both limits apply and the daily maximum exceeds the
            // total window time.
            if (rule.usesQuota && rule.minutes > availableMinutes) {
                Txt(vm.tr("El máximo supera los horarios disponibles. Se aplicará el menor tiempo.", "The maximum exceeds the available time windows. The shorter time applies."), 14, muted, max = 3)
            }
        }
    }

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
            16, muted, max = 4,
        )
    }

    lazyColumn.item {
        Txt(vm.tr("Avisos antes de finalizar", "Warnings before time ends"), size = 17, bold = true)
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            listOf(30, 15, 10, 5, 1).forEach { minutes ->
                val selected = minutes in editor.draft.warnings
                // The lambda is keyed on selected so that a tap passes the current state. A lambda
                // kept from before the last toggle would pass the old value.
                Action(vm, "week-warning-$minutes", "${if (selected) "✓" else "○"} $minutes ${vm.tr("min", "min")}", active = selected, onClick = remember(editor, selected, minutes) {{ toggleWarning(editor, selected, minutes) }})
            }
        }
    }

    lazyColumn.item { kidsScheduleFooterItem(vm, profile, this) }
}
