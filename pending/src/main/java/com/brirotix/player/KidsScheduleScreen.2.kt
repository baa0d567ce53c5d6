package com.brirotix.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brirotix.player.domain.FamilyProfile

@Composable
fun KidsScheduleScreen(vm: DemoViewModel) {
    // Non-admins get an empty screen.
    if (!vm.isAdmin) return
    // Only child profiles have a schedule; for any other profile nothing is drawn.
    val profile = vm.editingProfile?.takeIf(FamilyProfile::child) ?: return
    val parent = vm.features.parental
    // Keyed on the profile id, so the editor opens once per child and again only when a different
    // child is selected.
    LaunchedEffect(profile.id) { parent.openEditor(profile.id) }
    // Until openEditor has run for this profile, the editor may be null or still belong to the
    // previously shown child, so nothing renders rather than that child's rules.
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
                // Days are numbered 1 to 7, and these numbers are also the keys into draft.days.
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
                                    // getValue throws when a day is missing, so draft.days must
                                    // hold every key from 1 to 7.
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
                buildWeekEditorList(rule, vm, editor, parent, profile, this)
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
                onClick = { cancelWeekEdit(parent, vm) },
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
