package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Removes the day when it is already selected, otherwise adds it.
private fun toggleDay(editor: WeekEditor, selected: Boolean, day: Int) {
    // The branch follows the caller's flag rather than checking destinations, so the flag must
    // match the current contents. Plus and minus build a new collection that is assigned back as a
    // whole instead of being changed in place.
    editor.destinations = if (selected) editor.destinations - day else editor.destinations + day
}
// Grant settings: clock confirmation, grant type, quick durations and an hours/minutes picker capped at 1440 minutes.
@Composable
private fun GrantsColumn(parent: ParentalControls, vm: DemoViewModel, owner: String) { Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) { if (parent.clock.suspect) { Txt(vm.tr("La hora del televisor cambió. Un adulto debe revisarla antes de permitir la reproducción.", "The TV time changed. An adult must review it before playback is allowed."), 16, muted, maxLines = 4); Action(vm, "grant-clock", vm.tr("Confirmar la hora con PIN", "Confirm time with PIN"), onSelect = { parent.confirmClock() }) }; parent.grantTypes(owner).forEachIndexed { index, type -> Action(vm, "grant-type-$type", grantDescription(vm, type), Modifier.fillMaxWidth(), selected = parent.grantType == type, initial = index == 0, onSelect = { parent.grantType = type }) }; if (parent.grantType != "today") Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { listOf(15, 30, 60).forEach { minutes -> Action(vm, "grant-quick-$minutes", hoursLabel(minutes * 60_000L), onSelect = { parent.grantMinutes = minutes }) } }; if (parent.grantType != "today") Row(horizontalArrangement = Arrangement.spacedBy(15.dp), verticalAlignment = Alignment.Top) { NumberChoice(vm, "grant-hours", vm.tr("Horas", "Hours"), parent.grantMinutes / 60, 24, change = { parent.grantMinutes = (it * 60 + parent.grantMinutes % 60).coerceIn(1, 1440) }); NumberChoice(vm, "grant-minutes", vm.tr("Minutos", "Minutes"), parent.grantMinutes % 60, if (parent.grantMinutes / 60 == 24) 0 else 59, change = { parent.grantMinutes = (parent.grantMinutes / 60 * 60 + it).coerceIn(1, 1440) }) } } }
